#!/usr/bin/env bash
# Installs and starts the services the programs need on Debian 12, as root: thrift, PostgreSQL, MariaDB, Kafka.
# Safe to run again: what is installed and running is left as it is.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
KAFKA_DIR=/var/lib/expeditor-kafka
export DEBIAN_FRONTEND=noninteractive
cd "$ROOT"

installed() { dpkg-query -W -f='${Status}' "$1" 2>/dev/null | grep -q 'ok installed'; }
missing=()
command -v thrift >/dev/null || missing+=(thrift-compiler)
installed postgresql || missing+=(postgresql)
installed mariadb-server || missing+=(mariadb-server)
command -v mvn >/dev/null || missing+=(maven)
command -v jq >/dev/null || missing+=(jq)
command -v curl >/dev/null || missing+=(curl)
if ((${#missing[@]})); then
  apt-get update -q
  apt-get install -y -q --no-install-recommends "${missing[@]}"
fi

# PostgreSQL: cluster 15/main, role and database expeditor, schema loaded over TCP with password auth.
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
as_postgres() { runuser -u postgres -- psql -qtAX -v ON_ERROR_STOP=1 -c "$1"; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'expeditor'")" = 1 ] ||
  as_postgres "CREATE ROLE expeditor LOGIN PASSWORD 'expeditor'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'expeditor'")" = 1 ] ||
  as_postgres "CREATE DATABASE expeditor OWNER expeditor"
as_expeditor() { PGPASSWORD=expeditor psql -qtAX -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U expeditor expeditor "$@"; }
[ "$(as_expeditor -c "SELECT to_regclass('customers') IS NOT NULL")" = t ] ||
  as_expeditor -f src/main/resources/schema/postgresql.sql

# MariaDB: database httppush and user expeditor, schema loaded once.
mysqladmin ping >/dev/null 2>&1 || service mariadb start
for _ in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
mysqladmin ping >/dev/null
mysql -e "CREATE DATABASE IF NOT EXISTS httppush;
  CREATE USER IF NOT EXISTS 'expeditor'@'localhost' IDENTIFIED BY 'expeditor';
  CREATE USER IF NOT EXISTS 'expeditor'@'127.0.0.1' IDENTIFIED BY 'expeditor';
  GRANT ALL PRIVILEGES ON httppush.* TO 'expeditor'@'localhost', 'expeditor'@'127.0.0.1';"
[ "$(mysql -NBe "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'httppush' AND table_name = 'customers'")" = 1 ] ||
  mysql httppush < src/main/resources/schema/mysql.sql

# Kafka: one KRaft node (broker and controller) from the classpath of scripts/kafka/pom.xml.
kafka_up() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
if ! kafka_up; then
  mkdir -p "$KAFKA_DIR"
  mvn -q -B -f scripts/kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$KAFKA_DIR/cp"
  cat > "$KAFKA_DIR/server.properties" <<PROPERTIES
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$KAFKA_DIR/data
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPERTIES
  cat > "$KAFKA_DIR/log4j.properties" <<PROPERTIES
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPERTIES
  log4j="-Dlog4j.configuration=file:$KAFKA_DIR/log4j.properties"
  [ -e "$KAFKA_DIR/data/meta.properties" ] ||
    java "$log4j" -cp "$(cat "$KAFKA_DIR/cp")" kafka.tools.StorageTool format -c "$KAFKA_DIR/server.properties" \
      -t "$(java -cp "$(cat "$KAFKA_DIR/cp")" kafka.tools.StorageTool random-uuid 2>/dev/null)" > "$KAFKA_DIR/format.log" 2>&1
  nohup java -Xmx512m "$log4j" -cp "$(cat "$KAFKA_DIR/cp")" kafka.Kafka "$KAFKA_DIR/server.properties" > "$KAFKA_DIR/kafka.log" 2>&1 &
  echo $! > "$KAFKA_DIR/pid"
  for _ in $(seq 90); do
    kafka_up && grep -q 'Kafka Server started' "$KAFKA_DIR/kafka.log" && break
    kill -0 "$(cat "$KAFKA_DIR/pid")" 2>/dev/null || break
    sleep 1
  done
  kafka_up && grep -q 'Kafka Server started' "$KAFKA_DIR/kafka.log" ||
    { echo "kafka: did not start, see $KAFKA_DIR/kafka.log" >&2; exit 1; }
fi

echo "thrift: $(thrift --version)"
echo "postgresql: up on 127.0.0.1:5432, database expeditor, user expeditor"
echo "mariadb: up on 127.0.0.1:3306, database httppush, user expeditor"
echo "kafka: up on 127.0.0.1:9092, state in $KAFKA_DIR"
