/*
 * Wraps two Kafka writers, one for commands and one for messages, both built once from the
 * "router" config section, and turns their callback-style sends into Futures. Each write makes a
 * Promise that the writer's callback completes with the sent value and its record metadata. The
 * returned Future finishes only when that callback fires.
 */
package com.bravevo.expeditor.client

import com.bravevo.expeditor.models.thrift.{Command, Message}
import com.bravevo.expeditor.kafkaClient.{ExpeditorKafkaCommandWriter, ExpeditorKafkaMessageWriter}
import org.apache.kafka.clients.producer.RecordMetadata
import com.typesafe.config.ConfigFactory

import scala.concurrent.{Future, Promise}

object ExpeditorClient {
  /**
   * Config is read when the object is first used, so a missing key throws there and not on a later
   * write.
   */
  private val config = ConfigFactory.load().getConfig("router")
  private val messagesConfig = config.getConfig("messages")
  private val commandWriter = new ExpeditorKafkaCommandWriter(config.getString("command_kafka_topic"), config.getString("command_bootstrap_kafka_servers"))
  private val messageWriter = new ExpeditorKafkaMessageWriter(messagesConfig.getString("messages_kafka_topic"), messagesConfig.getString("messages_bootstrap_kafka_servers"))

  def writeCommand(command: Command): Future[(Command, RecordMetadata)] = {
    val result = Promise[(Command, RecordMetadata)]
    // The callback completes the Promise with success; a second call to it would throw, because a
    // Promise can be completed only once.
    commandWriter.sendMessage(command, Some((c: Command, r: RecordMetadata) => result.success((c, r))))
    result.future
  }

  def writeMessage(message: Message): Future[(Message, RecordMetadata)] = {
    val result = Promise[(Message, RecordMetadata)]
    messageWriter.sendMessage(message, Some((c: Message, r: RecordMetadata) => result.success((c, r))))
    result.future
  }
}
