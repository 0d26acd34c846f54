// Stand-in for the remote Web Push payload-encryption service that WebPushNodeJsEncrypter calls.
package com.bravevo.expeditor.standin

import java.nio.ByteBuffer
import java.util.UUID

import com.bravevo.expeditor.messagesender.httppush.encryption.{GCMChromePushEncrypterAmeyaKarve, HttpPushPayloadEncryptionRequest}
import com.bravevo.expeditor.webpushencryption._
import org.apache.thrift.server.TThreadPoolServer.Args
import org.apache.thrift.server.{TServer, TThreadPoolServer}
import org.apache.thrift.transport.TServerSocket
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Encrypts with GCMChromePushEncrypterAmeyaKarve; answers the salt and key in URL-safe base64.
 */
object WebPushEncryptionStandIn extends App {
  private lazy val log = LoggerFactory.getLogger(getClass)

  private def encryptSingle(request: SingleRequest): BatchResponseItem =
    GCMChromePushEncrypterAmeyaKarve.encryptSingle(HttpPushPayloadEncryptionRequest(UUID.fromString(request.uuid),
      request.userPublicKey, request.userAuth, request.payload, "", "")).fold(
      error => new BatchResponseItem().setFailure(new EncryptionFailure(error.message)),
      result => new BatchResponseItem().setResponse(new EncryptionResponse(request.uuid, ByteBuffer.wrap(result.ciphertextByteArray),
        result.encryptionHeader.stripPrefix("salt="), result.cryptoKeyHeader.stripPrefix("dh="),
        result.cryptoKeyHeaderName, result.encodingHeader)))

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
