package com.bravevo.expeditor.client

import java.net.URL
import java.util.UUID

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Sink
import com.bravevo.expeditor.kafkaClient.ExpeditorKafkaReaders
import com.bravevo.expeditor.models.thrift.{AccountConstructors, CommandConstructors, MessageConstructors}
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

object ExpeditorClientTest {
  implicit val system: ActorSystem = ActorSystem("ExpeditorClientTest")
  implicit val materializer: ActorMaterializer = ActorMaterializer()

  @AfterClass def shutdown(): Unit = system.terminate()
}

class ExpeditorClientTest {
  import ExpeditorClientTest._

  private val config = ConfigFactory.load()
  private val servers = config.getString("kafka.bootstrap_servers")
  private val customer = AccountConstructors.customer(UUID.randomUUID.toString)
  private val body = MessageConstructors.pushNotificationBody("Title", "Text", new URL("https://example.com/a"), None)

  @Test def writeCommandPutsTheCommandOnTheInterpreterTopic(): Unit = {
    val command = CommandConstructors.sendMessage(customer)(body.toBody)
    val (written, metadata) = Await.result(ExpeditorClient.writeCommand(command), 30.seconds)
    assertEquals(command, written)
    assertEquals(config.getString("interpreter.kafka_queues.commands.kafka_topic"), metadata.topic)
    val read = ExpeditorKafkaReaders.commandSource(servers, metadata.topic, UUID.randomUUID.toString)
      .filter(_.commandId == command.commandId).runWith(Sink.head)
    assertEquals(command, Await.result(read, 60.seconds))
  }

  @Test def writeMessagePutsTheMessageOnTheRouterTopic(): Unit = {
    val message = MessageConstructors.constructMessage(AccountConstructors.subscriber("subscriber", customer), None, None, body.toBody)
    val (written, metadata) = Await.result(ExpeditorClient.writeMessage(message), 30.seconds)
    assertEquals(message, written)
    assertEquals(config.getString("router.kafka_queues.messages.kafka_topic"), metadata.topic)
    val read = ExpeditorKafkaReaders.messageSource(servers, metadata.topic, UUID.randomUUID.toString)
      .filter(_.messageId == message.messageId).runWith(Sink.head)
    assertEquals(message, Await.result(read, 60.seconds))
  }
}
