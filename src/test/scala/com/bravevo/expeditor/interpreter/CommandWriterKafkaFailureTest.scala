package com.bravevo.expeditor.interpreter

import java.util.{Collections, Properties, UUID}

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.typesafe.config.ConfigFactory
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class CommandWriterKafkaFailureTest {

  /** A topic whose broker takes no record. */
  private def unwritableTopic(): String = {
    val props = new Properties()
    props.put("bootstrap.servers", "127.0.0.1:9092")
    val admin = AdminClient.create(props)
    val name = "unwritable-" + UUID.randomUUID()
    admin.createTopics(Collections.singleton(new NewTopic(name, 1, 1.toShort).configs(Map("max.message.bytes" -> "1").asJava))).all().get()
    admin.close()
    name
  }

  @Test def anUnacknowledgedCommandIsRejectedAndTheServerGoesOn(): Unit = {
    System.setProperty("interpreter.kafka_queues.commands.kafka_topic", unwritableTopic())
    System.setProperty("interpreter.command_writer.thrift_port", "9190")
    ConfigFactory.invalidateCaches()
    start(CommandWriter.main)
    waitForPort(9190)
    val client = new CommandInterpreter.Client(thriftProtocol(9190))
    val command = CommandConstructors.sendMessage(new Customer("c"))(MessageConstructors.smsLikeBody("hi").toBody)

    val response = client.runCommand(command)
    assertFalse(response.success)
    assertEquals(CommandWriterRejectedReason.KAFKA_WRITE_FAILED, response.rejectedReason)
    assertTrue(client.ping())
  }
}
