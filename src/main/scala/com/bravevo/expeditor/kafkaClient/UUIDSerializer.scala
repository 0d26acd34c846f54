/*
 * Serializes Kafka record keys as the UTF-8 bytes of the UUID's text form; configure and close do
 * nothing.
 */
package com.bravevo.expeditor.kafkaClient

import java.nio.charset.StandardCharsets
import java.util
import java.util.UUID

import org.apache.kafka.common.serialization.Serializer

/**
 * Kafka record keys: a UUID in its text form.
 */
class UUIDSerializer extends Serializer[UUID] {
  override def configure(configs: util.Map[String, _], isKey: Boolean): Unit = ()

  override def serialize(topic: String, uuid: UUID): Array[Byte] =
    // A null key stays null, so the record is sent without a key.
    if (uuid == null) null else uuid.toString.getBytes(StandardCharsets.UTF_8)

  override def close(): Unit = ()
}
