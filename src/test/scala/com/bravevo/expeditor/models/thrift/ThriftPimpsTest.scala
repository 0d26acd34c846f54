/*
 * Checks the helpers that ThriftPimps adds: getTTL on push notifications, the folds on
 * CommandBody, SubscriberAction and FinalizedMessage, and toStatusString. Each fold is driven
 * through every branch the test builds for it, and a union with nothing set must throw
 * IllegalArgumentException.
 */
package com.bravevo.expeditor.models.thrift

import java.net.URL
import java.util.UUID

import org.apache.thrift.meta_data.StructMetaData
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class ThriftPimpsTest {
  import ThriftPimps._

  /**
   * A fixed instant makes every TTL a known offset from now.
   */
  private val now = new DateTime(2020, 1, 1, 0, 0)
  private val message = MessageConstructors.smsLike(AccountConstructors.subscriber("subscriber", "customer"))("Text")

  private def refused(fold: => Any): Unit =
    try { fold; fail("folded a body with nothing set") } catch { case _: IllegalArgumentException => }

  private def push(expiresAt: Option[DateTime]): PushNotification =
    MessageConstructors.pushNotificationBody("Title", "Text", new URL("https://example.com/"), None, expiresAt = expiresAt).getPushNotification

  @Test def getTTLIsCappedAt28DaysAndNoneOnceExpired(): Unit = {
    // The cap is 28 days in seconds: 28 × 24 × 60 × 60 = 2,419,200.
    val maximum = Some(28 * 24 * 60 * 60)
    // No expiry and an expiry 40 days away both give the cap.
    assertEquals(maximum, push(None).getTTL(now))
    assertEquals(maximum, push(Some(now.plusDays(40))).getTTL(now))
    // An expiry 90,500 ms away gives 90, so a part second is dropped rather than rounded up.
    assertEquals(Some(90), push(Some(now.plusMillis(90500))).getTTL(now))
    // An expiry equal to now already counts as expired.
    assertEquals(None, push(Some(now)).getTTL(now))
  }

  @Test def commandBodyFoldTakesTheSetBranch(): Unit = {
    def branch(body: CommandBody) = body.fold(_ => "sendMessage", _ => "controlDrip", _ => "addDropDripSubscriber")
    assertEquals("sendMessage", branch(CommandConstructors.sendMessageBody(message.body)))
    assertEquals("controlDrip", branch(CommandBody.controlDrip(new ControlDrip())))
    assertEquals("addDropDripSubscriber", branch(CommandBody.addDropDripSubscriber(new AddDropDripSubscriber())))
    refused(branch(new CommandBody()))
  }

  @Test def subscriberActionFoldTakesTheSetBranch(): Unit = {
    // The numbers 1 to 4 show which of the four functions ran, in the order subscription,
    // removeSubscription, addSubscriberToSegment, removeSubscriberFromSegment.
    def branch(body: SubscriberActionBody) = new SubscriberAction(UUID.randomUUID, body).fold(_ => 1, _ => 2, _ => 3, _ => 4)
    assertEquals(1, branch(SubscriberActionBody.subscription(new Subscription())))
    assertEquals(2, branch(SubscriberActionBody.removeSubscription(new RemoveSubscription())))
    assertEquals(3, branch(SubscriberActionBody.addSubscriberToSegment(new AddSubscriberToSegment())))
    assertEquals(4, branch(SubscriberActionBody.removeSubscriberFromSegment(new RemoveSubscriberFromSegment())))
    refused(branch(new SubscriberActionBody()))
  }

  @Test def finalizedMessageFoldReachesEveryOutcome(): Unit = {
    // The loop covers every field of the FinalizedMessage union, so an outcome added to the struct
    // is tested without changing this code.
    for (field <- FinalizedMessage._Fields.values) {
      // The struct class of each field is read from the Thrift metadata and an empty instance is
      // built by reflection; each outcome needs a public message field for the set below to work.
      val outcomeClass = FinalizedMessage.metaDataMap.get(field).valueMetaData.asInstanceOf[StructMetaData].structClass
      val outcome = outcomeClass.newInstance()
      outcomeClass.getField("message").set(outcome, message)
      val finalized = new FinalizedMessage(field, outcome)
      // The status string must equal the simple name of the outcome's class, and message must
      // reach the struct that was set.
      assertEquals(outcomeClass.getSimpleName, finalized.toStatusString)
      assertEquals(message, finalized.message)
    }
    refused(new FinalizedMessage().toStatusString)
  }
}
