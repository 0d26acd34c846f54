/*
 * Runs the whole send path started by Senders.start. CHROME and FIREFOX subscribers are given
 * valid parameters, unknown parameters or none, and each is sent a notification; the test then
 * checks the status each message gets in the messages table. Valid subscriptions end Successful,
 * and their title and URL appear in the captured log. An unknown subscription_id, a subscriber
 * with no stored row, and an expiry already in the past each produce a status of their own.
 */
package com.bravevo.expeditor.messagesender

import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.messagesender.Senders._
import com.bravevo.expeditor.models.thrift.SpecificMessageHandler._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class ProductionMessageSenderTest {

  @Test def pushNotificationsReachChromeAndFirefoxThroughTheSendersStart(): Unit = {
    Senders.start()
    val customer = newCustomer()
    // chromeNoParams is never stored, so the sender finds no push parameters for it.
    val Seq(chrome, chromeUnknown, chromeNoParams) = Seq.fill(3)(newSubscriber(customer))
    val Seq(firefox, firefoxUnknown) = Seq.fill(2)(newSubscriber(customer, FIREFOX))
    store(chrome, "gcm", subscribe("gcm"))
    store(firefox, "mozilla", subscribe("mozilla"))
    // Replacing subscription_id with a random UUID gives a subscription that PushServiceStandIn
    // never issued.
    store(chromeUnknown, "gcm", subscribe("gcm") + ("subscription_id" -> UUID.randomUUID().toString))
    store(firefoxUnknown, "mozilla", subscribe("mozilla") + ("subscription_id" -> UUID.randomUUID().toString))

    val title = "Title-" + UUID.randomUUID()
    val toChrome = send(chrome, title + "-chrome")
    val toFirefox = send(firefox, title + "-firefox")
    val unknownChrome = send(chromeUnknown, title)
    val unknownFirefox = send(firefoxUnknown, title)
    val noParams = send(chromeNoParams, title)
    // The expiry is one second in the past, and the message goes to chrome, whose parameters are
    // valid, so only the expiry decides its status.
    val expired = send(chrome, title, Some(DateTime.now.minusSeconds(1)))

    assertEquals("Successful", status(toChrome))
    assertEquals("Successful", status(toFirefox))
    // The checks below rely on each title and its example.com URL showing up in the stderr
    // captured by Senders.log.
    val standInLog = log.toString("UTF-8")
    assertTrue(standInLog.contains(title + "-chrome") && standInLog.contains(s"https://example.com/$title-chrome"))
    assertTrue(standInLog.contains(title + "-firefox") && standInLog.contains(s"https://example.com/$title-firefox"))
    assertEquals("UnsuccessfulHttppushUnregisteredDevice", status(unknownChrome))
    assertEquals("UnsuccessfulExpiredURLEndpoint", status(unknownFirefox))
    assertEquals("UnsuccessfulHttppushGetParamFailed", status(noParams))
    assertEquals("Expired", status(expired))
  }
}
