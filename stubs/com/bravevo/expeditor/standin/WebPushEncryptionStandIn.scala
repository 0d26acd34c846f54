// Stand-in for the remote Web Push payload-encryption service that WebPushNodeJsEncrypter calls.
package com.bravevo.expeditor.standin

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.interfaces.ECPublicKey
import java.util.Base64

import com.ameyakarve.browserpushjava.{EllipticCurveKeyUtil, PushApiUtil}
import com.bravevo.expeditor.webpushencryption._
import org.apache.thrift.server.TThreadPoolServer.Args
import org.apache.thrift.server.{TServer, TThreadPoolServer}
import org.apache.thrift.transport.TServerSocket
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Encrypts as GCMChromePushEncrypterAmeyaKarve.encryptSingle does; salt and key in URL-safe base64.
 */
object WebPushEncryptionStandIn extends App {
  private lazy val log = LoggerFactory.getLogger(getClass)
  private val ecku = new EllipticCurveKeyUtil()
  private val base64 = Base64.getUrlEncoder.withoutPadding

  private def encryptSingle(request: SingleRequest): BatchResponseItem = {
    try {
      val serverKeys = ecku.generateServerKeyPair
      val clientPublicKey = ecku.loadP256Dh(request.userPublicKey)
      val salt = PushApiUtil.generateSalt
      val clientAuth = Base64.getUrlDecoder.decode(request.userAuth)
      val sharedSecret = ecku.generateSharedSecret(serverKeys, clientPublicKey)
      val serverPublicKeyBytes = ecku.publicKeyToBytes(serverKeys.getPublic.asInstanceOf[ECPublicKey])
      val clientPublicKeyBytes = ecku.publicKeyToBytes(clientPublicKey)
      val nonceInfo = PushApiUtil.generateInfo(serverPublicKeyBytes, clientPublicKeyBytes, "nonce".getBytes(StandardCharsets.UTF_8))
      val contentEncryptionKeyInfo = PushApiUtil.generateInfo(serverPublicKeyBytes, clientPublicKeyBytes, "aesgcm".getBytes(StandardCharsets.UTF_8))
      val cipherText = PushApiUtil.encryptPayloadToByteArray(request.payload, sharedSecret, salt, contentEncryptionKeyInfo, nonceInfo, clientAuth)
      new BatchResponseItem().setResponse(new EncryptionResponse(request.uuid, ByteBuffer.wrap(cipherText),
        base64.encodeToString(salt), base64.encodeToString(serverPublicKeyBytes), "Crypto-Key", "aesgcm"))
    }
    catch {
      case e: Exception => new BatchResponseItem().setFailure(new EncryptionFailure(e.toString))
    }
  }

  private val thriftInterface = new WebPushPayloadEncrypter.Iface {
    override def encryptBatchRequest(request: BatchRequest): BatchResponse = {
      val items = request.requests.asScala.map(encryptSingle)
      log.info("Batch %s: %d requests, %d failed".format(request.uuid, items.size, items.count(_.isSetFailure)))
      new BatchResponse(items.asJava)
    }
  }

  val port = if (args.nonEmpty) args(0).toInt else 9099
  val processor = new WebPushPayloadEncrypter.Processor[WebPushPayloadEncrypter.Iface](thriftInterface)
  val server: TServer = new TThreadPoolServer(new Args(new TServerSocket(port)).processor(processor))
  log.info("Listening on port {}", port: Any)
  server.serve()
}
