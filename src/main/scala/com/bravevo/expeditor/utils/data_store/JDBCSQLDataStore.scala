package com.bravevo.expeditor.utils.data_store

import java.sql.ResultSet

import com.jolbox.bonecp.BoneCPConfig
import com.jolbox.bonecp.BoneCP
import com.typesafe.config.Config
import org.postgresql.util.PSQLException
import org.slf4j.Logger
import scala.collection.mutable
import scalaz.{-\/, \/, \/-}

object JDBCSQLDataStore {

  sealed trait Database {
    def name: String
    def driver: String
  }

  case object MySql extends Database {
    def name = "mysql"
    def driver = "com.mysql.jdbc.Driver"
  }

  case object Postgresql extends Database {
    def name = "postgresql"
    def driver = "org.postgresql.Driver"
  }

}

/**
  * This is a utility which is used to abstract out the internal implementation of running a particular query.
  * It should be mixed in by every data access class.
  *
  * It provides the following functionality:
  *
  * - Connections are created by the BoneCP package. This mixin abstracts out the configuration and ensure that a single instance of BoneCP is shared for every query inside an object.
  * - Every query can either be a read or a write. Reads and write run with READ ONLY and a normal connection respectively. This is just to specify the behaviour of the query expected and to ensure sanity of code.
  *
  */
trait JDBCSQLDataStore {

  protected def database: JDBCSQLDataStore.Database
  protected def databaseConfig: Config
  protected val log: Logger

  /**
   * Lazy, so the pool is built on the first query rather than at construction. Each config key
   * read here must be present, or that first query fails.
   */
  private lazy val bonecp = {
    // load the database driver (make sure it's in the classpath!)
    Class.forName(database.driver)
    // setup the connection pool
    val cfg = new BoneCPConfig()
    val databaseString = "jdbc:%s://%s:%s/%s".format(database.name, databaseConfig.getString("host"), databaseConfig.getString("port"), databaseConfig.getString("database"))
    cfg.setJdbcUrl(databaseString)
    cfg.setUsername(databaseConfig.getString("username"))
    cfg.setPassword(databaseConfig.getString("password"))
    cfg.setMinConnectionsPerPartition(databaseConfig.getInt("min_connections_per_partition"))
    cfg.setMaxConnectionsPerPartition(databaseConfig.getInt("max_connections_per_partition"))
    cfg.setAcquireRetryDelayInMs(databaseConfig.getInt("retry_delay_ms"))
    cfg.setAcquireRetryAttempts(databaseConfig.getInt("retry_number"))
    cfg.setPartitionCount(databaseConfig.getInt("partition_count"))
    cfg.setMaxConnectionAgeInSeconds(databaseConfig.getLong("max_connection_age"))
    val bonecp = new BoneCP(cfg)
    log.info("Connected to database at {}", Array[AnyRef](databaseString): _*)
    bonecp
  }

  protected def getReadOnlyConnection: TransactionalConnectionWithCommitHooks = {
    val conn = new TransactionalConnectionWithCommitHooks(bonecp.getConnection)
    // A pooled connection may come back with a transaction still open. Rolling it back discards
    // leftover work before the connection is marked read-only.
    if (!conn.getAutoCommit) {
      conn.rollback()
    }
    conn.setReadOnly(true)
    conn
  }

  protected def runRead[A](query: (TransactionalConnectionWithCommitHooks) => A): Exception \/ A = {
    val conn = getReadOnlyConnection
    try {
      val result = query(conn)
      \/-(result)
    } catch {
      case ex: Exception =>
        log.error("An unexpected exception occurred", ex)
        -\/(ex)
    } finally {
      // Closing hands the connection back to the BoneCP pool. It does not tear down the socket.
      conn.close()
    }
  }

  protected def runWrite[A](query: (TransactionalConnectionWithCommitHooks) => A): Exception \/ A = {
    val conn = new TransactionalConnectionWithCommitHooks(bonecp.getConnection)
    try {
      // Autocommit is turned off so that the work in query commits or rolls back as one unit.
      if (conn.getAutoCommit) {
        conn.setAutoCommit(false)
      } else {
        // If autocommit was already off, earlier uncommitted work may still be pending, so it is
        // dropped before this write starts.
        conn.rollback()
      }
      conn.setReadOnly(false)

      val result = query(conn)
      conn.commit()
      \/-(result)
    } catch {
      case ex: Exception =>
        conn.rollback()
        log.error("An unexpected exception occurred", ex)
        -\/(ex)
    } finally {
      conn.close()
    }
  }

  /**
    * Utility to iterate a result set and apply a parser on each iterated value
    *
    * @param rs - result set to iterate
    * @param parser - parser which will create a type A out of every row in the result set
    * @tparam A - Scala type of iterated results
    * @return - Buffer of all iterated and parsed results
    */
  protected def iterateResultSet[A](rs: ResultSet, parser: ResultSet => A): mutable.Buffer[A] = {
    val buffer = new mutable.ArrayBuffer[A]()

    while (rs.next()) {
      buffer.append(parser(rs))
    }
    // The result set is closed here, so the caller must not read from it afterwards.
    rs.close()

    buffer
  }

  /**
    * Utility method which ignores a constraint error in case it occurs while running this query
    *
    * This only works with databases (like Postgresql) which do not kill a transaction on a failed statement
    *
    * @param insert - a query (or queries) to be run
    * @param constraintName - the name of the constraint being checked
    * @param conn - the connection to run the query on
    * @return None if constraint is violated. Some(output) otherwise
    */
  def executeInsertIgnoreConstraintError[T](insert: TransactionalConnectionWithCommitHooks => T, constraintName: String)(implicit conn: TransactionalConnectionWithCommitHooks): Option[T] = {
    // Wrapping the result in Some means None can only mean the constraint was violated.
    executeInsertHandleConstraintError(c => Some(insert(c)), c => None, constraintName)
  }

  /**
    * Utility method which handles a constraint error with failHandler in case it occurs while running this query
    *
    * This only works with databases (like Postgresql) which do not kill a transaction on a failed statement.
    *
    * @param insert - a query (or queries) to be run
    * @param failHandler failHandler which runs in case of an error
    * @param constraintName - the name of the constraint being checked
    * @param conn - the connection to run the query on
    * @return the output of failHandler if constraint is violated, the output of insert otherwise
    */
  def executeInsertHandleConstraintError[T](insert: TransactionalConnectionWithCommitHooks => T, failHandler: TransactionalConnectionWithCommitHooks => T, constraintName: String)(implicit conn: TransactionalConnectionWithCommitHooks): T = {
    // Savepoints exist only inside a transaction, so conn should come from runWrite. The UUID
    // keeps the name unique when calls nest or repeat.
    val sp = conn.setSavepoint("ignoring-error-" + constraintName + "-" + java.util.UUID.randomUUID().toString)
    try {
      val result = insert(conn)
      conn.releaseSavepoint(sp)
      result
    } catch {
      // Any other exception propagates without rolling back to the savepoint. The enclosing
      // runWrite then rolls back the whole transaction.
      case e: PSQLException if e.getServerErrorMessage.getConstraint == constraintName =>
        // This undoes only the work done since the savepoint, and failHandler then runs in the
        // same transaction.
        conn.rollback(sp)
        failHandler(conn)
    }
  }

}
