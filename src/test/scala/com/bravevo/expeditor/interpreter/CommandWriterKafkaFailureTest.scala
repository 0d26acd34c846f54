/*
 * Starts CommandWriter on port 9190 against a new topic with max.message.bytes of 1, so the broker
 * rejects the written command. runCommand must then report KAFKA_WRITE_FAILED, and the server must
 * still answer ping.
 */
package com.bravevo.expeditor.interpreter

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class CommandWriterKafkaFailureTest {

  @Test def anUnacknowledgedCommandIsRejectedAndTheServerGoesOn(): Unit = {
    System.setProperty("interpreter.kafka_queues.commands.kafka_topic", newTopic(configs = Map("max.message.bytes" -> "1")))
    System.setProperty("interpreter.command_writer.thrift_port", "9190")
    // Makes the next ConfigFactory.load pick up the two system properties set just above.
    ConfigFactory.invalidateCaches()
    start(CommandWriter.main)
    waitForPort(9190)
    val client = new CommandInterpreter.Client(thriftProtocol(9190))
    val command = CommandConstructors.sendMessage(new Customer("c"))(MessageConstructors.smsLikeBody("hi").toBody)

    val response = client.runCommand(command)
    assertFalse(response.success)
    assertEquals(CommandWriterRejectedReason.KAFKA_WRITE_FAILED, response.rejectedReason)
    // ping after the failure shows the server kept running.
    assertTrue(client.ping())
  }
}
