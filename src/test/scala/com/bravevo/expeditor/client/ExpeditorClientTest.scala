/*
 * Checks that ExpeditorClient's writeCommand and writeMessage return the written object together
 * with Kafka metadata naming the configured topic. That is the interpreter's commands topic for
 * commands and the router's messages topic for messages. A reader on that topic must then give
 * back the same object. Each check reads with a fresh group id and picks its record by id, so
 * records left by earlier runs are passed over.
 */
package com.bravevo.expeditor.client

import java.net.URL
import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.kafkaClient.ExpeditorKafkaReaders
import com.bravevo.expeditor.models.thrift.{AccountConstructors, CommandConstructors, MessageConstructors}
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ExpeditorClientTest {

  private val config = ConfigFactory.load()
  private val servers = config.getString("kafka.bootstrap_servers")
  /**
   * A random customer id for each test instance.
   */
  private val customer = AccountConstructors.customer(UUID.randomUUID.toString)
  private val body = MessageConstructors.pushNotificationBody("Title", "Text", new URL("https://example.com/a"), None)

  @Test def writeCommandPutsTheCommandOnTheInterpreterTopic(): Unit = {
    val command = CommandConstructors.sendMessage(customer)(body.toBody)
    val (written, metadata) = Await.result(ExpeditorClient.writeCommand(command), 30.seconds)
    assertEquals(command, written)
    assertEquals(config.getString("interpreter.kafka_queues.commands.kafka_topic"), metadata.topic)
    // metadata.topic, already checked against the config, is the topic that is read back.
    assertEquals(command, first(ExpeditorKafkaReaders.commandSource(servers, metadata.topic, groupId))(_.commandId == command.commandId))
  }

  @Test def writeMessagePutsTheMessageOnTheRouterTopic(): Unit = {
    val message = MessageConstructors.constructMessage(AccountConstructors.subscriber("subscriber", customer), None, None, body.toBody)
    val (written, metadata) = Await.result(ExpeditorClient.writeMessage(message), 30.seconds)
    assertEquals(message, written)
    assertEquals(config.getString("router.kafka_queues.messages.kafka_topic"), metadata.topic)
    // Messages are matched by messageId, as commands are by commandId above.
    assertEquals(message, first(ExpeditorKafkaReaders.messageSource(servers, metadata.topic, groupId))(_.messageId == message.messageId))
  }
}
