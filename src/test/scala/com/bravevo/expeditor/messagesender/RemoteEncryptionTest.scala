/*
 * Runs the senders with the remote payload encrypter and sends to a CHROME subscriber before
 * WebPushEncryptionStandIn is started. It waits until the encryptPayload.failed counter rises,
 * then starts the encrypter. The chrome message must still end Successful, so the failed
 * encryption was retried. A FIREFOX message then succeeds, while a subscription with a malformed
 * p256dh key ends UnsuccessfulHttppushPayloadEncryptionFailed.
 */
package com.bravevo.expeditor.messagesender

import java.util.UUID

import com.bravevo.expeditor.Programs
import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.messagesender.Senders._
import com.bravevo.expeditor.models.thrift.SpecificMessageHandler._
import com.bravevo.expeditor.standin.WebPushEncryptionStandIn
import org.junit.Assert._
import org.junit.Test

class RemoteEncryptionTest {

  @Test def theRemoteEncrypterIsRetriedWhileDownAndThenEncryptsForBothBrowsers(): Unit = {
    Senders.start("messagesender.payload_encrypter.kind" -> "remote")
    val customer = newCustomer()
    val Seq(chrome, malformed) = Seq.fill(2)(newSubscriber(customer))
    val firefox = newSubscriber(customer, FIREFOX)
    store(chrome, "gcm", subscribe("gcm"))
    store(firefox, "mozilla", subscribe("mozilla"))
    // The subscription JSON is replaced with one whose p256dh is "not-a-key", so encryption fails
    // for this subscriber alone.
    store(malformed, "gcm", subscribe("gcm") + ("subscription" -> """{"endpoint":"https://localhost:8443/gcm/send/x","keys":{"p256dh":"not-a-key","auth":"AAAAAAAAAAAAAAAAAAAAAA"}}"""))

    val title = "Remote-" + UUID.randomUUID()
    val toChrome = send(chrome, title + "-chrome")
    // This proves at least one encryption attempt failed while no encrypter was running, so the
    // chrome Successful below can only come from a later attempt.
    eventually(60)(Some(ProductionMessageSender.chromeMetrics.counter("encryptPayload.failed").getCount).filter(_ > 0))
    Programs.start(WebPushEncryptionStandIn.main)
    waitForPort(9099)
    val toFirefox = send(firefox, title + "-firefox")
    val toMalformed = send(malformed, title)

    assertEquals("Successful", status(toChrome))
    assertEquals("Successful", status(toFirefox))
    assertEquals("UnsuccessfulHttppushPayloadEncryptionFailed", status(toMalformed))
    val standInLog = log.toString("UTF-8")
    assertTrue(standInLog.contains(title + "-chrome") && standInLog.contains(title + "-firefox"))
  }
}
