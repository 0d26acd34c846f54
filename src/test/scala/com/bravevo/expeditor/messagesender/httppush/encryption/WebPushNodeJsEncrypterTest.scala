/*
 * Checks that WebPushNodeJsEncrypter recovers from a dropped connection. A socket on port 9099
 * that accepts one connection and closes it makes the first encrypt return Left. After
 * WebPushEncryptionStandIn takes the port, the same encrypter instance returns Right.
 */
package com.bravevo.expeditor.messagesender.httppush.encryption

import java.net.ServerSocket
import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.standin.WebPushEncryptionStandIn
import org.junit.Assert._
import org.junit.Test

class WebPushNodeJsEncrypterTest {

  @Test def aDroppedConnectionIsOpenedAgainByTheNextBatch(): Unit = {
    val dropping = new ServerSocket(9099)
    // accept blocks until the encrypter connects and then closes that one connection; the server
    // socket stays bound until it is closed below.
    start(_ => dropping.accept().close())
    val encrypter = new WebPushNodeJsEncrypter("127.0.0.1", 9099)
    val requests = Array(HttpPushPayloadEncryptionRequest(UUID.randomUUID, "not-a-key", "AAAAAAAAAAAAAAAAAAAAAA", "payload", "", ""))
    assertTrue(encrypter.encrypt(requests).isLeft)

    // Closing the socket frees port 9099 so WebPushEncryptionStandIn can bind it.
    dropping.close()
    start(WebPushEncryptionStandIn.main)
    waitForPort(9099)
    assertTrue(encrypter.encrypt(requests).isRight)
  }
}
