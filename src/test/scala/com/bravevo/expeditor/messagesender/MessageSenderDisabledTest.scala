/*
 * Starts the senders with messagesender.enable_send set to false and sends one notification to a
 * subscribed subscriber. The test then checks that the message is held back: no status shows up
 * within 15 seconds, the disabled-notifications flow counts input but no output, and the captured
 * stderr never contains the title.
 */
package com.bravevo.expeditor.messagesender

import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.messagesender.Senders._
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class MessageSenderDisabledTest {

  @Test def withSendingDisabledNothingIsSent(): Unit = {
    Senders.start("messagesender.enable_send" -> "false")
    val subscriber = newSubscriber(newCustomer())
    store(subscriber, "gcm", subscribe("gcm"))
    val title = "Held-" + UUID.randomUUID()
    val message = send(subscriber, title)

    // A failed status call means no status row was found for the message within 15 seconds.
    assertTrue(Try(status(message, 15)).isFailure)
    def count(name: String) = ProductionMessageSender.chromeMetrics.counter("MessageFlow.filterDisabledNotificationsFlow." + name).getCount
    assertTrue(count("input") > 0)
    assertEquals(0, count("output"))
    assertFalse(log.toString("UTF-8").contains(title))
  }
}
