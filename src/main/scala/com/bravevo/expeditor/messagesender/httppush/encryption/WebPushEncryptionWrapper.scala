/*
 * Encrypts web push payloads in batches behind one trait, with three implementations: one
 * returning a fixed result, one that encrypts each request in-process with EllipticCurveKeyUtil
 * and PushApiUtil, and one that sends the whole batch over a Thrift socket to a remote encrypter.
 * Each returns two levels of disjunction: a Left when the batch as a whole fails, otherwise an
 * array holding a Left or Right per item. A result carries the ciphertext both as Base64 and as
 * raw bytes, with the header values to send alongside it. The Thrift implementation keeps one
 * connection as mutable state, opened on first use and dropped after transport errors.
 */
package com.bravevo.expeditor.messagesender.httppush.encryption

import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.security.interfaces.ECPublicKey
import java.util.{ArrayList, Base64, UUID}

import com.ameyakarve.browserpushjava.{EllipticCurveKeyUtil, PushApiUtil}
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.{TSocket, TTransportException}
import com.bravevo.expeditor.messagesender.httppush.common.StringUtils
import com.bravevo.expeditor.webpushencryption.{BatchRequest, SingleRequest, WebPushPayloadEncrypter}

import scala.collection.JavaConversions._
import scalaz.Scalaz._
import scalaz._

/**
 * Checked on construction: each require throws IllegalArgumentException when a header or
 * ciphertext string fails StringUtils.isPresent, the byte array is null or empty, or uuid is null.
 * So a Right never holds a partly built result, and an implementation that builds one inside a try
 * turns the throw into a Left.
 */
case class HttpPushPayloadEncryptionResult(uuid: UUID,
                                           ciphertext: String,
                                           ciphertextByteArray: Array[Byte],
                                           encryptionHeader: String,
                                           cryptoKeyHeaderName: String,
                                           cryptoKeyHeader: String,
                                           encodingHeader: String) {

  require(StringUtils.isPresent(this.ciphertext), "HttpPushPayloadEncryptionResult.ciphertext should be present")
  require(StringUtils.isPresent(this.encryptionHeader), "HttpPushPayloadEncryptionResult.encryptionHeader should be present")
  require(StringUtils.isPresent(this.cryptoKeyHeaderName), "HttpPushPayloadEncryptionResult.cryptoKeyHeaderName should be present")
  require(StringUtils.isPresent(this.cryptoKeyHeader), "HttpPushPayloadEncryptionResult.cryptoKeyHeader should be present")
  require(StringUtils.isPresent(this.encodingHeader), "HttpPushPayloadEncryptionResult.encodingHeader should be present")
  require(this.ciphertextByteArray != null && this.ciphertextByteArray.length > 0, "HttpPushPayloadEncryptionResult.ciphertextByteArray should be present")
  require(this.uuid != null, "HttpPushPayloadEncryptionResult.uuid should be present")

  /**
   * Leaves out ciphertextByteArray and encodingHeader; an Array would print only as its type and
   * hash code anyway.
   */
  override def toString: String = "uuid:%s ciphertext:%s encryptionHeader:%s cryptoKeyHeaderName:%s cryptoKeyHeader:%s"
    .format(this.uuid.toString, this.ciphertext, this.encryptionHeader, this.cryptoKeyHeaderName, this.cryptoKeyHeader)
}

case class HttpPushPayloadEncryptionRequest(uuid: UUID,
                                            userPublicKey: String,
                                            userAuth: String,
                                            payload: String,
                                            salt: String,
                                            localPublicKey: String)

/**
 * The message alone serves as toString, so logs show, for example, InvalidRequest or an
 * exception's own toString.
 */
case class HttpPushPayloadEncryptionError(message: String) {
  override def toString: String = message
}

/**
 * An outer Left means nothing could be processed, such as empty input or a lost connection.
 * Otherwise each array slot holds its own item's outcome, so one bad item does not fail the
 * others.
 */
trait HttpPushPayloadEncrypter {
  def encrypt(requests: Array[HttpPushPayloadEncryptionRequest]): HttpPushPayloadEncryptionError \/ Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult]
}

/**
 * Ignores its input and returns the same constant ciphertext and headers on every call, with only
 * the uuid random each time.
 */
object GCMChromePushEncrypterDummy extends HttpPushPayloadEncrypter {

  override def encrypt(requests: Array[HttpPushPayloadEncryptionRequest]): HttpPushPayloadEncryptionError \/ Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult] = {
    val result = HttpPushPayloadEncryptionResult(
      uuid = UUID.randomUUID(),
      ciphertext = "ihf26Eg8D+qJ78E/TGUoheguvfGMSZ5sueRkE5D247rN7pFw6H/9Hk4ajFx/51zaE4xcPBrYqU+JoojX0KNKzOm/FreKAjBUu/OawiVsp5PoiGACfzpWbU8Bi2wCzDw6zM0gwjA4WVv/WkA4VevSbUV7CrWpNNQiO8pGyZJWl7clFTFfYb/C/OejGVvsLWzT11si9OUPX63f5/aVLQANzdoPgxGGMAz6tEW+ncwuyw2dnv6G7cm6TXFySp/YLk6HNuYlj+eC8xXQ5iY2MqWxHwi/sx2kK9pH/6glH0fDhmcPMHwxrU6RYU/XlxEqE2Xov2Y6ayC6wQDJ6DZ/wnI3Agwb9jEaG4GYlb4/qW0C8nSboNIinCSKj9mrZ6G4xVMW8nVyKUMLh2LN9q03XJZCN1ZMobfUyJnu3QSXuZffadKSk7TEDy2U56k3MTmcXfs28+opoApoDE+EOdGCiud26mseUiW47mmfwgxmvSoPlLjKxcta38KDgIZ6u6jOF/Ll6xYDVQ/RJnZzCLhxchh+kAuucdHooPh/WA==",
      ciphertextByteArray = Array[Byte](0),
      encryptionHeader = "salt=g85Gskj5cIIG8KNv0DotZA==",
      cryptoKeyHeaderName = "Crypto-Key",
      cryptoKeyHeader = "dh=BKk8A2alJIUdWxLDVoDKAwbDbbTyrql_DJNIG4bH6jzluElfdMArcfptlTQ_CkzwA7WBo3OKuqrhS6Mng1XB5UA=",
      encodingHeader = "aesgcm"
    )

    // Length is one however many requests arrive, so results here cannot be matched to requests by
    // index.
    val results = new Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult](1)
    results(0) = result.right[HttpPushPayloadEncryptionError]
    results.right[HttpPushPayloadEncryptionError]
  }
}

object GCMChromePushEncrypterAmeyaKarve extends HttpPushPayloadEncrypter {

  /**
   * Lazy, so the key utility is built on first use and then shared by every call on this object.
   */
  private lazy val ecku: EllipticCurveKeyUtil = new EllipticCurveKeyUtil()

  def encryptSingle(request: HttpPushPayloadEncryptionRequest): HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult = {
    if (request == null) {
      HttpPushPayloadEncryptionError("InvalidRequest").left[HttpPushPayloadEncryptionResult]
    }
    else {
      try {
        // A fresh server key pair per message gives each payload its own ECDH shared secret and
        // its own public key in the Crypto-Key header.
        val serverKeys: KeyPair = this.ecku.generateServerKeyPair
        val clientPublicKey: ECPublicKey = this.ecku.loadP256Dh(request.userPublicKey)
        // Salt is random per message and travels to the receiver in the Encryption header built
        // below.
        val salt = PushApiUtil.generateSalt
        // userAuth must be URL-safe Base64; anything else makes the decoder throw, which the catch
        // turns into this item's Left.
        val clientAuth = Base64.getUrlDecoder.decode(request.userAuth)
        val sharedSecret = this.ecku.generateSharedSecret(serverKeys, clientPublicKey)
        val serverPublicKeyBytes = this.ecku.publicKeyToBytes(serverKeys.getPublic.asInstanceOf[ECPublicKey])
        val clientPublicKeyBytes = this.ecku.publicKeyToBytes(clientPublicKey)
        // Both info blocks bind the server and client public keys to a label: "nonce" feeds the
        // nonce derivation and "aesgcm" the content key, matching the aesgcm encoding header set
        // below.
        val nonceInfo = PushApiUtil.generateInfo(serverPublicKeyBytes, clientPublicKeyBytes, "nonce".getBytes(StandardCharsets.UTF_8))
        val contentEncryptionKeyInfo = PushApiUtil.generateInfo(serverPublicKeyBytes, clientPublicKeyBytes, "aesgcm".getBytes(StandardCharsets.UTF_8))
        val ciphertextByteArray = PushApiUtil.encryptPayloadToByteArray(request.payload, sharedSecret, salt, contentEncryptionKeyInfo, nonceInfo, clientAuth)
        // Standard Base64 with padding, unlike the URL-safe decoding used for userAuth.
        val ciphertext = Base64.getEncoder.encodeToString(ciphertextByteArray)
        val encryptionHeader = PushApiUtil.createEncryptionHeader(salt)
        val cryptoKeyHeader = PushApiUtil.createCryptoKeyHeader(serverPublicKeyBytes)

        // The uuid is copied from the request so the caller can match this result to its input.
        HttpPushPayloadEncryptionResult(
          uuid = request.uuid,
          ciphertext = ciphertext,
          ciphertextByteArray = ciphertextByteArray,
          encryptionHeader = encryptionHeader,
          cryptoKeyHeaderName = "Crypto-Key",
          cryptoKeyHeader = cryptoKeyHeader,
          encodingHeader = "aesgcm"
        ).right[HttpPushPayloadEncryptionError]
      }
      catch {
        // Any Exception from key loading, decoding, encryption or the result's own require checks
        // becomes this item's Left, not a failure of the batch.
        case e: Exception => HttpPushPayloadEncryptionError(e.toString).left[HttpPushPayloadEncryptionResult]
      }
    }
  }

  override def encrypt(requests: Array[HttpPushPayloadEncryptionRequest]): HttpPushPayloadEncryptionError \/ Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult] = {
    // Null or empty input fails the whole batch before any key work starts.
    if (requests == null || requests.length == 0) {
      HttpPushPayloadEncryptionError("InvalidEncryptionRequest").left[Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult]]
    }
    else {
      try {
        // Slots line up with requests, so results(i) is the outcome of requests(i); a null element
        // yields Left InvalidRequest in its slot.
        val results = new Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult](requests.length)
        (0 to requests.length - 1).foreach(index => {
          results(index) = encryptSingle(requests(index))
        })
        results.right[HttpPushPayloadEncryptionError]
      } catch {
        case e: Exception => HttpPushPayloadEncryptionError(e.toString).left[Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult]]
      }
    }
  }
}

/**
 * One Thrift client is kept across calls; host and port matter only when the socket is opened or
 * reopened.
 */
class WebPushNodeJsEncrypter(host: String, port: Int) extends HttpPushPayloadEncrypter {

  private var openClient: Option[WebPushPayloadEncrypter.Client] = None

  private def client: WebPushPayloadEncrypter.Client = openClient.getOrElse {
    // The socket is opened on the first encrypt call, not at construction, and again after a
    // transport failure has dropped it. If open throws, nothing is kept, so the next call tries to
    // connect again. Inside encrypt, that failure becomes a batch-level Left.
    val transport = new TSocket(host, port)
    transport.open()
    val protocol = new TBinaryProtocol(transport)
    val client = new WebPushPayloadEncrypter.Client(protocol)
    openClient = Some(client)
    client
  }

  override def encrypt(requests: Array[HttpPushPayloadEncryptionRequest]): HttpPushPayloadEncryptionError \/ Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult] = {
    if (requests == null || requests.length == 0) {
      HttpPushPayloadEncryptionError("InvalidEncryptionRequest").left[Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult]]
    }
    else {
      // Only uuid, keys and payload are sent; the uuid goes as a string so the reply can be parsed
      // back with UUID.fromString.
      val encryptionRequests = new ArrayList[SingleRequest](requests.length)
      (0 to requests.length - 1).foreach(index => {
        val request = new SingleRequest()
        request.uuid = requests(index).uuid.toString
        request.userPublicKey = requests(index).userPublicKey
        request.userAuth = requests(index).userAuth
        request.payload = requests(index).payload
        encryptionRequests.add(index, request)
      })

      val batchRequest = new BatchRequest()
      batchRequest.requests = encryptionRequests
      // Each batch gets its own random uuid, separate from the item uuids.
      batchRequest.uuid = UUID.randomUUID().toString

      try {
        // Reading client may open the socket here, inside the try, so a failed connect is caught
        // below.
        val batchResponse = this.client.encryptBatchRequest(batchRequest)
        // An empty response list is a batch failure even if requests were sent.
        if (batchResponse == null || batchResponse.responses == null || batchResponse.responses.size() == 0) {
          HttpPushPayloadEncryptionError("InvalidEncryptionResponse").left[Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult]]
        }
        else {
          // Sized by the responses, not the requests; slots follow response order, and each
          // response's own uuid names its request.
          val results  = new Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult](batchResponse.responses.size())
          var index: Int = 0
          batchResponse.responses.foreach( encryptionResponse => {
            // Three per-item failure cases come in order: a null entry, a reported failure with
            // its message, then a missing response body.
            if (encryptionResponse == null) {
              results(index) = HttpPushPayloadEncryptionError("NullEncryptionResponse").left[HttpPushPayloadEncryptionResult]
            }
            else if (encryptionResponse.failure != null) {
              results(index) = HttpPushPayloadEncryptionError(encryptionResponse.failure.message).left[HttpPushPayloadEncryptionResult]
            }
            else {
              val response = encryptionResponse.response
              if (response == null) {
                results(index) = HttpPushPayloadEncryptionError("NullResponse").left[HttpPushPayloadEncryptionResult]
              }
              else {
                val ciphertextByteArray = response.cipherText.array()
                response.cipherText.get(ciphertextByteArray)
                val ciphertext = Base64.getEncoder.encodeToString(ciphertextByteArray)
                // Both headers carry keyid=p256dh here, unlike the in-process encrypter; for
                // example, salt value s gives "keyid=p256dh;salt=s".
                val encryptionHeader = "keyid=p256dh;salt=%s".format(response.salt)
                val cryptoKeyHeader = "keyid=p256dh;dh=%s".format(response.localPublicKey)
                // Built inside the loop, so a malformed uuid string or a missing header field
                // throws out of the whole loop, and the catch below turns it into a batch Left,
                // discarding items already done.
                val result: HttpPushPayloadEncryptionResult = HttpPushPayloadEncryptionResult(
                  uuid = UUID.fromString(response.uuid),
                  ciphertext = ciphertext,
                  ciphertextByteArray = ciphertextByteArray,
                  encryptionHeader = encryptionHeader,
                  cryptoKeyHeaderName = response.cryptoKeyHeaderName,
                  cryptoKeyHeader = cryptoKeyHeader,
                  encodingHeader = response.encodingHeader
                )
                results(index) = result.right[HttpPushPayloadEncryptionError]
              }
            }
            // Advanced after every branch so each response fills exactly the next slot.
            index = index + 1
          })
          results.right[HttpPushPayloadEncryptionError]
        }
      }
      catch {
        case e: Exception =>
          // A broken or closed socket is dropped, so the next call opens a new one.
          if (e.isInstanceOf[TTransportException]) {
            // The transport is closed before the reference is cleared, so the old socket is not
            // left open when the next call connects.
            openClient.foreach(_.getInputProtocol.getTransport.close())
            openClient = None
          }
          // Other exceptions leave the connection in place and still fail the whole batch.
          HttpPushPayloadEncryptionError(e.toString).left[Array[HttpPushPayloadEncryptionError \/ HttpPushPayloadEncryptionResult]]
      }
    }
  }
}
