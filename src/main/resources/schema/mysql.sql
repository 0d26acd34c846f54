-- MySQL schema of ProductionHttpPushParamsDataStore (database "httppush").

CREATE TABLE customers (
  id   INT AUTO_INCREMENT PRIMARY KEY,
  hash VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE customer_gcm (
  customer_id   INT NOT NULL,
  gcm_sender_id BIGINT NOT NULL,
  gcm_key       VARCHAR(512) NOT NULL,
  is_current    TINYINT NOT NULL DEFAULT 1
);

-- Chrome subscriptions: subscription is the browser's JSON {"endpoint": ..., "keys": {"p256dh": ..., "auth": ...}}.
CREATE TABLE subscriptions (
  customer_id           INT NOT NULL,
  subscriber_id         VARCHAR(255) NOT NULL,
  subscription          TEXT,
  subscription_id       VARCHAR(1024),
  subscription_endpoint VARCHAR(1024),
  gcm_sender_id         BIGINT,
  is_inactive           TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE subscriptions_firefox (
  customer_id           INT NOT NULL,
  subscriber_id         VARCHAR(255) NOT NULL,
  subscription          TEXT,
  subscription_id       VARCHAR(1024),
  subscription_endpoint VARCHAR(1024),
  encryption_key        VARCHAR(255),
  is_inactive           TINYINT NOT NULL DEFAULT 0
);
