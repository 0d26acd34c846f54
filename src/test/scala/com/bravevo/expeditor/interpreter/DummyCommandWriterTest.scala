/*
 * Checks DummyCommandWriter on port 9090. runCommand must succeed, and getStatistics for that
 * command id must then give status success, a success count of 100 and the command's body.
 * Subscriber and customer actions must succeed, and an unknown id must throw NoSuchCommand.
 */
package com.bravevo.expeditor.interpreter

import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import org.junit.Assert._
import org.junit.Test

class DummyCommandWriterTest {

  @Test def runCommandStoresCannedStatisticsUnderTheCommandId(): Unit = {
    start(DummyCommandWriter.main)
    waitForPort(9090)
    val client = new CommandInterpreter.Client(thriftProtocol(9090))
    val command = CommandConstructors.sendMessage(new Customer("c"))(MessageConstructors.smsLikeBody("hi").toBody)

    assertTrue(client.runCommand(command).success)
    val statistics = client.getStatistics(command.commandId)
    assertEquals("success", statistics.status)
    // The count is the same fixed 100 whatever the command holds.
    assertEquals(100L, statistics.messageStatusCount.get("success").longValue)
    assertEquals(command.body, statistics.body)
    assertTrue(client.subscriberAction(new SubscriberAction(UUID.randomUUID(), SubscriberActionBody.removeSubscription(
      new RemoveSubscription(new Subscriber("s", new Customer("c")), SpecificMessageHandler.CHROME)))).success)
    assertTrue(client.customerAction(new CustomerAction(UUID.randomUUID())).success)
    // fail runs only if no exception is thrown, and catching just NoSuchCommand lets any other
    // exception fail the test.
    try {
      client.getStatistics(UUID.randomUUID())
      fail("an unknown command has statistics")
    } catch {
      case _: NoSuchCommand =>
    }
  }
}
