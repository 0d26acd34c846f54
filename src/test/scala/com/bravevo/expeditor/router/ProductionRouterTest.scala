/*
 * Runs ProductionRouter and drives it the way a sender would, through the RouterToSenderService
 * Thrift client on port 9091. Messages of several shapes are put on the messages topic and then
 * requested per handler with handedOut. The test checks which body each handler gets and that a
 * message put twice is handed out once. It also checks the stored statuses for no handler,
 * duplicate content and an already finalized message, that an unacknowledged message is handed out
 * again, and that a subscription added later routes the next message.
 */
package com.bravevo.expeditor.router

import java.net.URL
import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.kafkaClient.ExpeditorKafkaMessageWriter
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class ProductionRouterTest {
  import SpecificMessageHandler._

  private val writer = new ExpeditorKafkaMessageWriter("messages", "127.0.0.1:9092")
  private def put(m: Message) = Await.result(writer.sendMessage(m), 30.seconds)
  /**
   * push and sms are defs, so each call puts a fresh UUID in the text and gives different content.
   */
  private def push = MessageConstructors.pushNotificationBody("News " + UUID.randomUUID(), "Read", new URL("https://example.com/n"), None)
  private def sms = MessageConstructors.smsLikeBody("Code " + UUID.randomUUID())
  private def message(s: Subscriber, body: MessageBody) = MessageConstructors.constructMessage(s, None, None, body)
  /**
   * An empty list means no status has been stored yet.
   */
  private def status(m: Message) = rows("SELECT status FROM messages WHERE uuid = ?::uuid", (m.messageId: UUID).toString).flatten

  /**
   * The client is lazy so it connects only on first use, after the router has been started.
   */
  private lazy val client = new RouterToSenderService.Client(thriftProtocol(9091))

  /** Asks for messages of a handler until those of the given ids have come, n at a time. */
  private def handedOut(handler: SpecificMessageHandler, ids: Set[UUID], n: Int = 50): Seq[MessageWithTimeout] = {
    // got collects matching messages across batches, because one batch may hold only some of the
    // ids.
    var got = Seq.empty[MessageWithTimeout]
    eventually(60) {
      val batch = client.requestMessages(n, handler).asScala
      // The router never hands out more messages than were asked for.
      assertTrue(batch.size <= n)
      // Messages with other ids, left over from other tests or runs, are dropped.
      got ++= batch.filter(m => ids((m.message.messageId: UUID)))
      if (ids.forall(id => got.exists(m => (m.message.messageId: UUID) == id))) Some(got) else None
    }
  }

  @Test def messagesReachTheSendersAndTheirResultsAreStored(): Unit = {
    val customer = newCustomer()
    val chrome = newSubscriber(customer)
    val telegram = newSubscriber(customer, TELEGRAM)
    val both = newSubscriber(customer)
    // both also gets a TELEGRAM subscription, so a sendToAll to it is expected to reach CHROME and
    // TELEGRAM.
    ProductionDataStore.addSubscription(both, TELEGRAM)
    val finalizedBefore = message(chrome, push.toBody)
    // finalizedBefore is stored as Successful before the router starts, and putting it later must
    // leave that status in place.
    ProductionDataStore.writeFinalizedMessage(finalizedBefore.finalizeSuccess(DateTime.now))

    // The durations are set and the caches cleared before start, so the router's config load sees
    // 4 and 2 seconds.
    System.setProperty("router.router_to_sender_service.router_duration_seconds", "4")
    System.setProperty("router.router_to_sender_service.sender_duration_seconds", "2")
    ConfigFactory.invalidateCaches()
    start(ProductionRouter.main)
    waitForPort(9091)

    val toChrome = message(chrome, push.toBody)
    val toTelegram = message(telegram, sms.toBody)
    // A push body sent to a TELEGRAM-only subscriber has no handler that can take it.
    val noHandler = message(telegram, push.toBody)
    val first = push
    // With sms listed first, the chrome subscriber is handed the push part, so the first body its
    // handler can take is chosen.
    val toFirst = message(chrome, MessageBody.sendToFirst(new SendToFirst(Seq(sms, first).asJava)))
    val (allPush, allSms) = (push, sms)
    // CHROME should get the push part and TELEGRAM the sms part of this sendToAll.
    val toAll = message(both, MessageBody.sendToAll(new SendToAll(Seq(allPush, allSms).asJava)))
    // This has the same body as toChrome under a new id, so it is expected to be rejected as a
    // duplicate.
    val sameContent = message(chrome, toChrome.body)
    // toChrome is put twice but must be handed out only once.
    Seq(toChrome, toTelegram, noHandler, toFirst, toAll, toChrome, sameContent, finalizedBefore).foreach(put)

    val chromeOut = handedOut(CHROME, Set(toChrome, toFirst, toAll).map(m => m.messageId: UUID))
    // n = 1 makes TELEGRAM fetch one message per request, so its two messages take at least two
    // requests.
    val telegramOut = handedOut(TELEGRAM, Set(toTelegram, toAll).map(m => m.messageId: UUID), n = 1)
    // Each message handed out to CHROME carries a send-before time still in the future.
    assertTrue(chromeOut.forall(_.sendBeforeMillis > DateTime.now.getMillis))
    assertEquals(first.toBody, chromeOut.find(m => (m.message.messageId: UUID) == (toFirst.messageId: UUID)).get.message.body)
    assertEquals(allPush.toBody, chromeOut.find(m => (m.message.messageId: UUID) == (toAll.messageId: UUID)).get.message.body)
    assertEquals(allSms.toBody, telegramOut.find(m => (m.message.messageId: UUID) == (toAll.messageId: UUID)).get.message.body)
    assertEquals(1, chromeOut.count(m => (m.message.messageId: UUID) == (toChrome.messageId: UUID)))

    // The result of one is stored; the other, not acknowledged, is handed out again.
    assertTrue(client.messageResponse(toChrome.finalizeSuccess(DateTime.now)))
    // This waits for the status row before comparing it.
    eventually(30)(status(toChrome).headOption)
    assertEquals(List("Successful"), status(toChrome))
    // toFirst was never acknowledged, so it must be handed out again.
    handedOut(CHROME, Set(toFirst.messageId: UUID))

    // These statuses were stored by the router itself, with no sender involved.
    assertEquals(List("NoValidHandler"), status(noHandler))
    assertEquals(List("RejectedDuplicateMessage"), status(sameContent))
    assertEquals(List("Successful"), status(finalizedBefore))

    // A subscription added after the subscriber's messages were routed serves its next message.
    ProductionDataStore.addSubscription(chrome, TELEGRAM)
    val toNewHandler = message(chrome, sms.toBody)
    put(toNewHandler)
    handedOut(TELEGRAM, Set(toNewHandler.messageId: UUID), n = 1)
  }
}
