/*
 * End-to-end test of ProductionInterpreter: subscriber actions and commands are written straight
 * to their Kafka topics, and the results are read from database rows and the messages topic. Part
 * (a) subscribes, resubscribes, adds and removes segments and subscriptions. It expects one
 * handler and one segment for chrome, none for firefox, and one more invalid-customer count for
 * the unknown customer. Part (b) sends commands to all subscribers, to a segment and to a list,
 * for inactive and unknown customers, plus a replay of a finalized command, a repeat and a copy
 * under a new id. It checks which subscribers get messages and the status stored for each command.
 */
package com.bravevo.expeditor.interpreter

import java.net.URL
import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.interpreter.data_store.CommandFinalizationDataStore
import com.bravevo.expeditor.kafkaClient.{ExpeditorKafkaCommandWriter, ExpeditorKafkaReaders, ExpeditorKafkaSubscriberActionWriter}
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class ProductionInterpreterTest {
  private val kafka = "127.0.0.1:9092"
  private val commands = new ExpeditorKafkaCommandWriter("commands", kafka)
  private val actions = new ExpeditorKafkaSubscriberActionWriter("subscriber_actions", kafka)

  /**
   * Waits for the broker's acknowledgement, so commands are on the topic in the order sent.
   */
  private def send(command: Command) = Await.result(commands.sendMessage(command), 30.seconds)
  private def act(body: SubscriberActionBody) = Await.result(actions.sendMessage(new SubscriberAction(UUID.randomUUID(), body)), 30.seconds)

  /**
   * With no subscribers and no segment the command targets the customer's whole audience, as the
   * checks on all show.
   */
  private def sendMessage(customer: Customer, subscribers: Seq[Subscriber] = Nil, segment: Option[String] = None) = {
    val body = MessageConstructors.pushNotificationBody("Sale " + UUID.randomUUID(), "Today", new URL("https://example.com/sale"), None).toBody
    val command = CommandConstructors.sendMessage(customer)(body, segment)
    if (subscribers.nonEmpty) command.body.getSendMessage.setSubscriberList(subscribers.asJava)
    command
  }

  private def commandId(m: Message) = MessagePimp(m).commandId

  private def handlers(s: Subscriber) =
    rows("SELECT h.handler_id FROM subscriber_handlers h JOIN subscribers s ON s.id = h.subscriber_id WHERE s.subscriber_id = ?", s.subscriberId).flatten

  private def segments(s: Subscriber) =
    rows("SELECT g.name FROM subscriber_segments ss JOIN segments g ON g.id = ss.segment_id JOIN subscribers s ON s.id = ss.subscriber_id WHERE s.subscriber_id = ?", s.subscriberId).flatten

  /**
   * Rows of status and messages_to_send for the command, or Nil if none was stored.
   */
  private def status(c: Command) = rows("SELECT status, messages_to_send FROM commands WHERE uuid = ?::uuid", (c.commandId: UUID).toString)

  private def subscription(s: Subscriber, details: SubscriptionDetails) =
    SubscriberActionBody.subscription(new Subscription(s, details))

  @Test def subscriberActionsAndCommandsBecomeSubscriptionsAndMessages(): Unit = {
    // Quota 2, while the customer ends up with five subscribers, and the test expects the all
    // command to reach only 2 of them.
    val customer = newCustomer(quota = 2)
    val Seq(a1, a2, a3) = Seq.fill(3)(newSubscriber(customer))
    ProductionDataStore.addSubscriberToSegment(a1, "vip")
    val inactive = newCustomer(active = false)
    newSubscriber(inactive)
    val replayed = sendMessage(customer)
    // Stored as already finalized before the interpreter starts, so sending it again must yield no
    // messages.
    ProductionDataStore.writeCommandStatus(CommandFinalizationDataStore.Success(replayed, 0))

    start(ProductionInterpreter.main)

    // (a) subscriber actions
    val Seq(chrome, firefox, last) = Seq.fill(3)(new Subscriber("subscriber-" + UUID.randomUUID(), customer))
    val chromeDetails = SubscriptionDetails.chromeSubscriptionDetails(new ChromeSubscriptionDetails())
    act(subscription(chrome, chromeDetails))
    // Actions left on the topic by an earlier run come first; count from after them.
    eventually(90)(handlers(chrome).headOption)
    val unknownBefore = ProductionDataStore.counter("addSubscriber.invalid_customer_error").getCount
    // The same subscription again must not add a second handler for chrome.
    act(subscription(chrome, chromeDetails))
    act(subscription(firefox, SubscriptionDetails.firefoxSubscriptionDetails(new FirefoxSubscriptionDetails())))
    // A subscriber of an unknown customer must raise the invalid-customer counter by exactly one.
    act(subscription(new Subscriber("subscriber-" + UUID.randomUUID(), new Customer("unknown-" + UUID.randomUUID())), chromeDetails))
    act(SubscriberActionBody.addSubscriberToSegment(new AddSubscriberToSegment(chrome, "news")))
    // A repeated segment add must still leave a single segment row.
    act(SubscriberActionBody.addSubscriberToSegment(new AddSubscriberToSegment(chrome, "news")))
    act(SubscriberActionBody.addSubscriberToSegment(new AddSubscriberToSegment(firefox, "news")))
    act(SubscriberActionBody.removeSubscriberFromSegment(new RemoveSubscriberFromSegment(firefox, "news")))
    act(SubscriberActionBody.removeSubscription(new RemoveSubscription(firefox, SpecificMessageHandler.FIREFOX)))
    act(subscription(last, chromeDetails))
    // last is written after all the other actions, so once its handler exists the test takes the
    // earlier ones as applied.
    eventually(90)(handlers(last).headOption)

    assertEquals(List("0"), handlers(chrome))
    assertEquals(Nil, handlers(firefox))
    assertEquals(List("news"), segments(chrome))
    assertEquals(Nil, segments(firefox))
    assertEquals(unknownBefore + 1, ProductionDataStore.counter("addSubscriber.invalid_customer_error").getCount)

    // (b) commands
    val all = sendMessage(customer)
    val segment = sendMessage(customer, segment = Some("vip"))
    val list = sendMessage(customer, subscribers = Seq(a3))
    val ofInactive = sendMessage(inactive)
    val ofUnknown = sendMessage(new Customer("unknown-" + UUID.randomUUID()))
    // Same body as all under a new command id; its expected status is duplicate_command.
    val sameContent = CommandConstructors.constructCommand(customer, None, all.body)
    // Sent last and to a2 only, so takeWhile below stops at its first message and only earlier
    // commands' messages are kept.
    val marker = sendMessage(customer, subscribers = Seq(a2))
    // all is sent twice; the second copy must add no messages, as the count of 4 below shows.
    Seq(all, segment, list, ofInactive, ofUnknown, replayed, all, sameContent, marker).foreach(send)

    val ids = Set(all, segment, list, ofInactive, ofUnknown, replayed, sameContent, marker).map(c => c.commandId: UUID)
    // The filter on ids drops messages of other runs that share the topic, before the marker check
    // ends the stream.
    val messages = Await.result(ExpeditorKafkaReaders.messageSource(kafka, "messages", groupId)
      .filter(m => commandId(m).exists(ids))
      .takeWhile(m => commandId(m) != Some(marker.commandId: UUID))
      .runWith(akka.stream.scaladsl.Sink.seq), 120.seconds)
    def to(c: Command) = messages.filter(m => commandId(m) == Some(c.commandId: UUID)).map(_.subscriber.subscriberId).toSet

    assertEquals(2, to(all).size)
    assertEquals(Set(a1.subscriberId), to(segment))
    assertEquals(Set(a3.subscriberId), to(list))
    // 2 from all, 1 from segment, 1 from list; the inactive, unknown, replayed and duplicate
    // commands add none.
    assertEquals(4, messages.size)
    assertTrue(to(all).nonEmpty && messages.forall(m => commandId(m) != Some(all.commandId: UUID) || m.body == all.body.getSendMessage.body))

    // all is recorded as success with 2 messages to send, matching the quota.
    assertEquals(List(List("success", "2")), status(all))
    assertEquals(List(List("no_such_customer", "0")), status(ofInactive))
    // An unknown customer leaves no commands row at all, while an inactive one is recorded as
    // no_such_customer.
    assertEquals(Nil, status(ofUnknown))
    assertEquals(List(List("duplicate_command", "0")), status(sameContent))
  }
}
