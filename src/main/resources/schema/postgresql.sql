-- PostgreSQL schema of ProductionDataStore and GlobalEncryption (database "expeditor").

CREATE TYPE command_status AS ENUM ('success', 'no_such_segment', 'no_such_customer', 'duplicate_command');

CREATE TYPE message_status AS ENUM (
  'Successful', 'RejectedDuplicateMessage', 'RejectedRateLimited', 'NoValidHandler',
  'UnsuccessfulHttppushGetParamFailed', 'UnsuccessfulHttppushPayloadEncryptionFailed',
  'UnsuccessfulHttppushInternalError', 'UnsuccessfulHttppushMissingRegistrationToken',
  'UnsuccessfulHttppushInvalidRegistrationToken', 'UnsuccessfulHttppushUnregisteredDevice',
  'UnsuccessfulHttppushAuthenticationError', 'UnsuccessfulHttppushMismatchSenderId',
  'UnsuccessfulHttppushInternalServerError', 'UnsuccessfulHttppushDeviceMessageRateLimited',
  'UnsuccessfulHttppushUnknownError', 'Expired', 'UnsuccessfulExpiredURLEndpoint',
  'UnsuccessfulBadRequest', 'UnsuccessfulMaxRetriesExceeded');

CREATE TABLE customers (
  id               SERIAL PRIMARY KEY,
  customer_hash    TEXT NOT NULL CONSTRAINT customers_customer_hash_key UNIQUE,
  subscriber_quota BIGINT NOT NULL,
  is_active        BOOLEAN NOT NULL
);

CREATE TABLE subscribers (
  id            SERIAL PRIMARY KEY,
  subscriber_id TEXT NOT NULL CONSTRAINT subscribers_subscriber_id_key UNIQUE,
  customer_id   INTEGER NOT NULL REFERENCES customers (id)
);

CREATE TABLE segments (
  id          SERIAL PRIMARY KEY,
  name        TEXT NOT NULL,
  customer_id INTEGER NOT NULL REFERENCES customers (id),
  CONSTRAINT segments_customer_id_name_key UNIQUE (customer_id, name)
);

CREATE TABLE subscriber_segments (
  subscriber_id INTEGER NOT NULL REFERENCES subscribers (id),
  segment_id    INTEGER NOT NULL REFERENCES segments (id),
  CONSTRAINT subscriber_segments_segment_id_subscriber_id_key UNIQUE (segment_id, subscriber_id)
);

CREATE TABLE subscriber_handlers (
  subscriber_id INTEGER NOT NULL REFERENCES subscribers (id),
  handler_id    INTEGER NOT NULL,
  CONSTRAINT subscriber_handlers_subscriber_id_handler_id_key UNIQUE (subscriber_id, handler_id)
);

CREATE TABLE commands (
  uuid             UUID PRIMARY KEY,
  customer_id      INTEGER NOT NULL REFERENCES customers (id),
  status           command_status NOT NULL,
  created_at       TIMESTAMPTZ NOT NULL,
  completed_at     TIMESTAMPTZ NOT NULL,
  command          BYTEA NOT NULL,
  messages_to_send BIGINT NOT NULL
);

CREATE TABLE messages (
  uuid          UUID CONSTRAINT messages_pkey PRIMARY KEY,
  command_uuid  UUID,
  subscriber_id INTEGER NOT NULL REFERENCES subscribers (id),
  status        message_status NOT NULL,
  created_at    TIMESTAMPTZ NOT NULL,
  completed_at  TIMESTAMPTZ NOT NULL,
  message       BYTEA NOT NULL
);
CREATE INDEX messages_command_uuid_idx ON messages (command_uuid);

CREATE TABLE drip_campaigns (
  campaign_id UUID CONSTRAINT drip_campaigns_pkey PRIMARY KEY,
  created_at  TIMESTAMPTZ NOT NULL,
  customer_id INTEGER NOT NULL REFERENCES customers (id),
  deleted_at  TIMESTAMPTZ
);

CREATE TABLE drip_campaign_messages (
  drip_message_id  UUID NOT NULL,
  campaign_id      UUID NOT NULL REFERENCES drip_campaigns (campaign_id),
  delay_in_seconds INTEGER NOT NULL,
  message_body     BYTEA NOT NULL,
  is_active        BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE drip_campaign_scheduled_messages (
  message_id      UUID PRIMARY KEY,
  drip_message_id UUID NOT NULL,
  subscriber_id   INTEGER NOT NULL REFERENCES subscribers (id),
  time_scheduled  TIMESTAMPTZ NOT NULL,
  time_sent       TIMESTAMPTZ
);

CREATE TABLE subscriber_drip_campaign_change (
  campaign_id      UUID NOT NULL,
  subscriber_id    INTEGER NOT NULL REFERENCES subscribers (id),
  change_time      TIMESTAMPTZ NOT NULL,
  entered_campaign BOOLEAN NOT NULL,
  latest_change    BOOLEAN NOT NULL
);
-- One latest entry and one latest exit at most, per subscriber and campaign.
CREATE UNIQUE INDEX subscriber_drip_campaign_latest_is_unique
  ON subscriber_drip_campaign_change (campaign_id, subscriber_id, entered_campaign) WHERE latest_change;

CREATE TABLE customer_keys (
  customer_id        TEXT CONSTRAINT customer_keys_pkey PRIMARY KEY,
  aes_encryption_key TEXT NOT NULL
);
