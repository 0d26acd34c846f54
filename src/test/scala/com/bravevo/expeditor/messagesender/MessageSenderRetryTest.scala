/*
 * Points the chrome push URL at a local HTTPS server on port 8444 that answers every request with
 * 503 and records when each request arrived. It then sends one notification and checks three
 * things: the sender ends with UnsuccessfulMaxRetriesExceeded, six requests arrived, and each gap
 * between requests is longer than the one before.
 */
package com.bravevo.expeditor.messagesender

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.{ConnectionContext, Http}
import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.messagesender.Senders._
import org.junit.Assert._
import org.junit.Test

class MessageSenderRetryTest {

  /** A GCM that is always failing, on the stand-in's certificate; it notes when each request came. */
  private def failingGcm(port: Int): collection.mutable.Buffer[Long] = {
    // The buffer is synchronized because the server's handler appends to it from its own threads
    // while the test reads it.
    val arrivals = new collection.mutable.ArrayBuffer[Long] with collection.mutable.SynchronizedBuffer[Long]
    val store = KeyStore.getInstance("PKCS12")
    store.load(new FileInputStream("target/push-service-stand-in/keystore.p12"), "stand-in".toCharArray)
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keys.init(store, "stand-in".toCharArray)
    val context = SSLContext.getInstance("TLS")
    // Only key managers are given; passing null for the trust managers and the random source makes
    // JSSE use its defaults.
    context.init(keys.getKeyManagers, null, null)
    // Every request gets 503 Service Unavailable, so no attempt can succeed.
    Http().bindAndHandleSync({ _ => arrivals += System.currentTimeMillis; HttpResponse(StatusCodes.ServiceUnavailable) },
      "localhost", port, ConnectionContext.https(context))
    arrivals
  }

  @Test def aFailingPushServiceIsRetriedWithGrowingWaitsUntilTheLastRetry(): Unit = {
    Senders.start("messagesender.chrome.push_url" -> "https://localhost:8444/gcm/send")
    val arrivals = failingGcm(8444)
    val subscriber = newSubscriber(newCustomer())
    store(subscriber, "gcm", subscribe("gcm"))

    // The long wait leaves room for all the retries and their growing pauses.
    assertEquals("UnsuccessfulMaxRetriesExceeded", status(send(subscriber, "Retried"), 120))
    assertEquals(6, arrivals.size)
    // For example, arrivals at 0, 100, 300 and 700 ms give waits of 100, 200 and 400 ms, and each
    // wait must exceed the one before; the list of waits is the failure message.
    val waits = arrivals.sliding(2).map { case Seq(a, b) => b - a }.toList
    assertTrue(waits.toString, waits.sliding(2).forall { case Seq(a, b) => b > a })
  }
}
