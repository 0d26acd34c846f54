/*
 * Tests the CommandWriter Thrift server on port 9090, started once for the class. runCommand must
 * stamp the send time and put the command on the commands topic. subscriberAction, customerAction
 * and ping must succeed, with subscriber actions reaching their topic. getStatistics must report
 * the stored status, body and send time, plus a count per kind of finalized message, and throw
 * NoSuchCommand for an unknown id.
 */
package com.bravevo.expeditor.interpreter

import java.net.URL
import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.interpreter.data_store.CommandFinalizationDataStore
import com.bravevo.expeditor.kafkaClient.ExpeditorKafkaReaders
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object CommandWriterTest {
  @BeforeClass def startCommandWriter(): Unit = {
    start(CommandWriter.main)
    waitForPort(9090)
  }
}

class CommandWriterTest {
  /**
   * Each test instance opens its own connection, made after the class setup has the server
   * listening.
   */
  private val client = new CommandInterpreter.Client(thriftProtocol(9090))
  private val kafka = "127.0.0.1:9092"

  private def pushCommand(customer: Customer) = CommandConstructors.sendMessage(customer)(
    MessageConstructors.pushNotificationBody("Hello", "World", new URL("https://example.com/a"), None).toBody)

  @Test def runCommandStampsTheTimeAndWritesTheCommandsTopic(): Unit = {
    val command = pushCommand(new Customer("customer-" + UUID.randomUUID()))
    // Zeroed so that a later time read back can only come from the writer's stamp.
    command.timeSentMillis = 0
    val before = DateTime.now.getMillis
    assertTrue(client.runCommand(command).success)
    val read = first(ExpeditorKafkaReaders.commandSource(kafka, "commands", groupId))(_.commandId == command.commandId)
    assertTrue(read.timeSentMillis >= before)
    assertEquals(command.body, read.body)
  }

  @Test def subscriberAndCustomerActionsAreWritten(): Unit = {
    val subscriber = new Subscriber("subscriber-" + UUID.randomUUID(), new Customer("c"))
    val action = new SubscriberAction(UUID.randomUUID(), SubscriberActionBody.addSubscriberToSegment(new AddSubscriberToSegment(subscriber, "s")))
    assertTrue(client.subscriberAction(action).success)
    // first throws if no matching action arrives within 60 s, which fails the test.
    first(ExpeditorKafkaReaders.subscriberActionSource(kafka, "subscriber_actions", groupId))(_.uuid == action.uuid)
    assertTrue(client.customerAction(new CustomerAction(UUID.randomUUID())).success)
    assertTrue(client.ping())
  }

  @Test def getStatisticsCountsTheFinalizedMessagesOfACommand(): Unit = {
    val customer = newCustomer()
    val command = pushCommand(customer)
    // The status and message count are stored directly, with nothing sent through Kafka.
    ProductionDataStore.writeCommandStatus(CommandFinalizationDataStore.Success(command, 2))
    val messages = Seq.fill(2)(MessageConstructors.constructMessage(newSubscriber(customer), None, Some(command.commandId), command.body.getSendMessage.body))
    ProductionDataStore.writeFinalizedMessage(messages(0).finalizeSuccess(DateTime.now))
    // One message finalized as success and one as expired, so each kind counts 1 in the
    // statistics.
    ProductionDataStore.writeFinalizedMessage(new Expired(messages(1)).finalized)

    val statistics = client.getStatistics(command.commandId)
    assertEquals("success", statistics.status)
    assertEquals(command.body, statistics.body)
    assertEquals(command.timeSentMillis, statistics.timeSentMillis)
    assertEquals(Map("Successful" -> 1L, "Expired" -> 1L), statistics.messageStatusCount.asScala.mapValues(_.longValue).toMap)
  }

  @Test(expected = classOf[NoSuchCommand]) def getStatisticsOfAnUnknownCommand(): Unit =
    // A random id has no stored status, so the call must throw.
    client.getStatistics(UUID.randomUUID())
}
