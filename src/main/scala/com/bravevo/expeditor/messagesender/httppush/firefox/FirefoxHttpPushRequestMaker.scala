/*
 * Turns queued push-notification messages into encrypted HTTP POST requests for a web push
 * service, and turns that service's replies into delivery outcomes. For each message, the public
 * makeRequest first looks up the subscriber's push parameters in the data store, then encrypts a
 * JSON notification with the subscriber's keys, and then builds the request with the encryption
 * headers and a TTL. Every step returns a nested scalaz disjunction: a finalized outcome, a
 * retryable outcome, or the value for the next step. The first failing step stops the chain.
 * processResponse later reads the reply status and body and maps them to success or to a specific
 * failure reason.
 */
package com.bravevo.expeditor.messagesender.httppush.firefox

import akka.http.javadsl.model.headers.ContentEncoding
import com.bravevo.expeditor.models.thrift._
import akka.http.scaladsl.model.HttpMethods.POST
import akka.http.scaladsl.model.headers.HttpEncoding
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpRequest, HttpResponse, StatusCodes, Uri}
import akka.http.scaladsl.unmarshalling.Unmarshal
import org.joda.time.DateTime

import scalaz.{NonEmptyList, \/}
import com.bravevo.expeditor.messagesender._
import com.bravevo.expeditor.messagesender.data_store.HttpPushParamsDataStore.{FirefoxHttpPushParams, QueryFailure}
import com.bravevo.expeditor.messagesender.data_store.FirefoxHttpPushParamsDataStore
import com.bravevo.expeditor.messagesender.httppush.common.HttpPushHeader
import com.bravevo.expeditor.messagesender.httppush.encryption.{HttpPushPayloadEncrypter, HttpPushPayloadEncryptionRequest, HttpPushPayloadEncryptionResult}
import com.bravevo.expeditor.utils.Metrics
import com.typesafe.config.ConfigFactory

import scala.concurrent.{ExecutionContext, Future}
import scalaz.Scalaz._
import spray.json._

/**
 * Supplies the hooks that HttpMessageSender calls: extractor, makeRequest and processResponse.
 * Connection settings come from the constructor, and the push endpoint comes from application
 * config.
 */
class FirefoxHttpPushRequestMaker(firefoxHttpPushParamsDataStore: FirefoxHttpPushParamsDataStore,
                                  payloadEncrypter: HttpPushPayloadEncrypter,
                                  clientSocketHostList: List[String],
                                  maxConnections: Int = 1,
                                  enableSendNotification: Boolean = false,
                                  metricsObj: Metrics)
                                 (implicit protected val executionContext: ExecutionContext) extends HttpMessageSender[PushNotification] {

  import FirefoxJsonProtocol._
  import com.bravevo.expeditor.models.thrift.ThriftPimps._

  // The push service's address comes from the settings, so that a run can point the sender at this machine.
  private val URL = ConfigFactory.load().getString("messagesender.firefox.push_url")

  override val host: String = Uri(URL).authority.host.address
  override val port: Int = Uri(URL).effectivePort
  override val clientHostList: List[String] = clientSocketHostList
  override val maxConnectionsInPool = maxConnections
  override val enableSend: Boolean = enableSendNotification
  override val metrics = metricsObj
  override val retryMechanism: RetryMechanism = ExponentialBackoffRetryMechanism

  private val MAX_PAYLOAD_LENGTH = 4096

  /**
   * Converts the message body to a simple body and then to a PushNotification. Either step failing
   * makes the whole extraction fail.
   */
  override def extractor(mwt: MessageWithTimeout) = {
    for {
      dmb <- mwt.message.body.toSimple
      m <- dmb.toPushNotification
    } yield m
  }

  // Builds the encrypted push request; a message without a remaining TTL is finalized as expired.
  private def makeRequest(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata,
                          body: PushNotification,
                          firefoxHttpPushParams: FirefoxHttpPushParams,
                          encryptionResult: HttpPushPayloadEncryptionResult): FinalizedMessage \/ RetryableMessage \/ HttpRequest = {

    import messageWithTimeoutAndRetryMetadata.mwt.message

    // getTTL measures the remaining lifetime from the current time. None means the message has no
    // time left to deliver, so no request is built.
    val ttlOpt = body.getTTL(DateTime.now())

    // The type reads as (FinalizedMessage \/ RetryableMessage) \/ HttpRequest, because \/
    // associates to the left. A finalized outcome is therefore .left.left, a retryable one is
    // .right.left, and a request is .right.
    ttlOpt.fold[FinalizedMessage \/ RetryableMessage \/ HttpRequest]{

      metrics.counter("makeRequest.Expired").inc()
      log.error("messageId:{} makeRequest Expired", encryptionResult.uuid)
      new Expired(message).finalized.left.left

    } { ttl =>

      // The content-encoding token is whatever the encrypter reports, so the header always matches
      // how the ciphertext was produced.
      val aesgcmEncoding = HttpEncoding(encryptionResult.encodingHeader)
      val request = HttpRequest(
        method  = POST,
        uri     = Uri("%s/%s".format(URL, firefoxHttpPushParams.subscriptionId)),
        entity  = HttpEntity(ContentTypes.`application/octet-stream`, encryptionResult.ciphertextByteArray)
      )
        .addHeader(ContentEncoding.create(aesgcmEncoding))
        .addHeader(HttpPushHeader("Encryption", encryptionResult.encryptionHeader))
        .addHeader(HttpPushHeader(encryptionResult.cryptoKeyHeaderName, encryptionResult.cryptoKeyHeader))
        .addHeader(HttpPushHeader("Content-Length", "%d".format(encryptionResult.ciphertextByteArray.length)))
        .addHeader(HttpPushHeader("TTL", "%d".format(ttl)))

      log.debug("makeRequest: messageId:{} request {}", Array[AnyRef](encryptionResult.uuid, request): _*)

      request.right
    }
  }

  /**
   * Looks up one subscriber's push parameters and sorts failures by whether another attempt could
   * help. Only a query failure whose text mentions a ConnectException becomes retryable; every
   * other error, an empty result, or a row that fails to parse is finalized as
   * UnsuccessfulHttppushGetParamFailed.
   */
  def getFirefoxHttpPushParams(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): FinalizedMessage \/ RetryableMessage \/ FirefoxHttpPushParams = {

    metrics.timeit("getFirefoxHttpPushParams.time") {

      val message = messageWithTimeoutAndRetryMetadata.mwt.message

      metrics.counter("getFirefoxHttpPushParams.calls").inc()
      // The data store takes a batch, so the single subscriber is wrapped in a NonEmptyList of
      // length one.
      val firefoxHttpPushParamsResult = firefoxHttpPushParamsDataStore.getFirefoxHttpPushParams(NonEmptyList(message.subscriber))

      firefoxHttpPushParamsResult.fold(
        error => {
          metrics.counter("getFirefoxHttpPushParams.failed").inc()
          log.error("messageId:{} failure in getFirefoxHttpPushParams error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), error): _*)
          error match {
            case queryFailure: QueryFailure ⇒ {
              // The decision rests on text in the failure message, so a connection error whose
              // message lacks this exact class name is finalized instead of retried.
              if (queryFailure.message.contains("java.net.ConnectException")) {
                HttpPushDataStoreConnectFailure(messageWithTimeoutAndRetryMetadata).right.left
              } else {
                new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
              }
            }
            case _ ⇒ new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
          }
        },
        results => {
          // since we have queried for exactly one subscriber (NonEmptyList(message.subscriber)) we will get exactly one result (results(0) below)
          if (results.length == 0) {
            metrics.counter("getFirefoxHttpPushParams.emptyResult").inc()
            log.error("messageId:{} empty result in getFirefoxHttpPushParams", TUUIDToUUID(message.messageId))
            new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
          } else {
            // Each result entry is itself a per-row success or failure. Only the first entry is
            // used, because exactly one subscriber was asked for.
            results(0).fold(
              error => {
                metrics.counter("getFirefoxHttpPushParams.parseFailure").inc()
                log.error("messageId:{} failure in result parsing in getFirefoxHttpPushParams error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), error): _*)
                new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
              },
              firefoxHttpPushParams => {
                metrics.counter("getFirefoxHttpPushParams.success").inc()
                log.debug("messageId:{} firefoxHttpPushParams:{}", Array[AnyRef](TUUIDToUUID(message.messageId), firefoxHttpPushParams.subscriberId): _*)
                firefoxHttpPushParams.right
              }
            )
          }
        }
      )
    }
  }

  /**
   * Builds the notification JSON and asks the encrypter for one ciphertext. A ConnectException
   * from the encrypter is retryable; any other error, an empty result, or a failed single
   * encryption is finalized as UnsuccessfulHttppushPayloadEncryptionFailed.
   */
  def encryptPayload(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata,
                     body: PushNotification,
                     firefoxHttpPushParams: FirefoxHttpPushParams): FinalizedMessage \/ RetryableMessage \/ HttpPushPayloadEncryptionResult = {

    import FirefoxJsonProtocol._

    metrics.timeit("encryptPayload.time") {

      val message = messageWithTimeoutAndRetryMetadata.mwt.message

      metrics.counter("encryptPayload.calls").inc()
      // The tag is the message id as a UUID string. The icon is an empty string when the
      // notification has no image URL.
      val notification = FirefoxNotification(
        title = body.title,
        msg = body.message,
        url = body.url.toSimpleString,
        icon = if (body.isSetImageUrl) body.imageUrl.toSimpleString else "",
        tag = TUUIDToUUID(message.messageId).toString,
        subscriptionId = firefoxHttpPushParams.subscriptionId
      )

      val notificationJson = notification.toJson
      val payload = notificationJson.toString

      // The subscription's p256dh and auth keys are preferred. When the subscription or its keys
      // are absent, the stored encryptionKey is used with an empty auth value.
      val userPublicKeyAuthKeyPair = firefoxHttpPushParams.subscription.fold((firefoxHttpPushParams.encryptionKey, ""))(
        subscription =>
          subscription.keys.fold((firefoxHttpPushParams.encryptionKey, ""))(
            keys => (keys.p256dh, keys.auth)
          )
      )

      val request = HttpPushPayloadEncryptionRequest(
        uuid = message.messageId,
        userPublicKey = userPublicKeyAuthKeyPair._1,
        userAuth = userPublicKeyAuthKeyPair._2,
        payload = payload,
        salt = "",
        localPublicKey = ""
      )

      // The encrypter works on arrays, so this single request becomes a batch of one, and
      // results(0) below is its answer.
      val requests = Array(request)

      val encryptionResultEither = payloadEncrypter.encrypt(requests)

      encryptionResultEither.fold(
        error => {
          metrics.counter("encryptPayload.failed").inc()
          log.error("messageId:{} failure in encryptPayload error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), error): _*)
          if(error.message.contains("java.net.ConnectException")) {
            HttpPushEncryptionServerConnectFailure(messageWithTimeoutAndRetryMetadata).right.left
          } else {
            new UnsuccessfulHttppushPayloadEncryptionFailed(message).finalized.left.left
          }
        },
        results => {
          // since we have queried for exactly one subscriber (requests array has exactly one entry) we will get exactly one result (results(0) below)
          if (results.length == 0) {
            metrics.counter("encryptPayload.emptyResult").inc()
            log.error("messageId:{} empty result in encryptPayload", TUUIDToUUID(message.messageId))
            new UnsuccessfulHttppushPayloadEncryptionFailed(message).finalized.left.left
          } else {
            results(0).fold(
              error => {
                metrics.counter("encryptPayload.singleEncFailure").inc()
                log.error("messageId:{} failure in single encryption in encryptPayload error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), error): _*)
                new UnsuccessfulHttppushPayloadEncryptionFailed(message).finalized.left.left
              },
              result => {
                metrics.counter("encryptPayload.success").inc()
                result.right
              }
            )
          }
        }
      )
    }
  }

  /**
   * Runs the three stages in order: look up the parameters, encrypt the payload, then build the
   * request. Each stage needs the previous stage's output. The first stage that fails returns its
   * outcome unchanged, paired with the original metadata. Any exception thrown along the way ends
   * in the catch below.
   */
  override def makeRequest(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata, body: PushNotification): (MessageWithTimeoutAndRetryMetadata, FinalizedMessage \/ RetryableMessage \/ HttpRequest) = {

    val message = messageWithTimeoutAndRetryMetadata.mwt.message

    try {

      metrics.counter("makeRequest.calls").inc()

      val firefoxHttpPushParamsResult = getFirefoxHttpPushParams(messageWithTimeoutAndRetryMetadata)

      // Both failure branches pass the left side through as is, so a retryable outcome from either
      // stage stays retryable.
      firefoxHttpPushParamsResult.fold(
        failedMessage => {
          metrics.counter("makeRequest.GetHttpPushParamFailed").inc()
          // failedMessage is already FinalizedMessage with specific failure message type
          (messageWithTimeoutAndRetryMetadata, failedMessage.left)
        },
        firefoxHttpPushParams => {
          val payloadEncryptionResult = encryptPayload(messageWithTimeoutAndRetryMetadata, body, firefoxHttpPushParams)
          payloadEncryptionResult.fold(
            failedMessage => {
              metrics.counter("makeRequest.PayloadEncryptionFailed").inc()
              // failedMessage is already FinalizedMessage with specific failure message type
              (messageWithTimeoutAndRetryMetadata, failedMessage.left)
            },
            encryptionResult => {
              (messageWithTimeoutAndRetryMetadata,
                makeRequest(messageWithTimeoutAndRetryMetadata, body, firefoxHttpPushParams, encryptionResult)
                  .map{
                    // map only touches the outer right side, so this success counter counts built
                    // requests and not expiries.
                    request => {
                      metrics.counter("makeRequest.success").inc()
                      request
                    }
                  })
            })
        }
      )

    }
    catch {
      // Only an exception whose message mentions java.net.SocketException becomes a retryable
      // HttpPushMakeRequestConnectFailure; any other exception is finalized as an internal error.
      // The null check lets exceptions without a message reach the else branch instead of throwing
      // here.
      case e: Exception => {
        log.error("messageId:{} makeRequest failure {}", Array[AnyRef](TUUIDToUUID(message.messageId), e): _*)
        metrics.counter("makeRequest.failure").inc()
        if (e.getMessage != null && e.getMessage.contains("java.net.SocketException")) {
          (messageWithTimeoutAndRetryMetadata, HttpPushMakeRequestConnectFailure(messageWithTimeoutAndRetryMetadata).right.left)
        } else {
          (messageWithTimeoutAndRetryMetadata, new UnsuccessfulHttppushInternalError(message).finalized.left.left)
        }
      }
    }
  }

  /**
   * Any 200 or 201 reply counts as delivered; the body is only logged, not inspected.
   */
  private def parseSuccessResponse(response: String, messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): FinalizedMessage \/ RetryableMessage = {
    import messageWithTimeoutAndRetryMetadata.mwt.message

    log.debug("parseSuccessResponse: messageId:{} response {}", Array[AnyRef](TUUIDToUUID(message.messageId), response): _*)

    metrics.counter("parseSuccessResponse.calls").inc()
    // The recorded latency is now minus the send time, so a message sent at 1000 ms and answered
    // at 1250 ms records 250.
    metrics.histogram("messageSuccessfulETAInMillis").update(DateTime.now.getMillis - message.timeSentMillis)

    new Successful(message, DateTime.now().getMillis).finalized.left
  }

  /**
   * Decodes a non-success reply body into FirefoxHttpPushResponse and lets toUnsuccessfulReason
   * choose the outcome, which may be finalized or retryable.
   */
  private def parseFailureResponse(response: String, messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): FinalizedMessage \/ RetryableMessage = {
    import messageWithTimeoutAndRetryMetadata.mwt.message

    log.error("parseFailureResponse: messageId:{} response {}", Array[AnyRef](TUUIDToUUID(message.messageId), response): _*)

    try {

      metrics.counter("parseFailureResponse.calls").inc()

      val firefoxHttpPushResponseJson = response.parseJson
      // following call can throw runtime exception DeserializationException if json response format doesn't adhere to expected format.
      val firefoxHttpPushResponse = firefoxHttpPushResponseJson.convertTo[FirefoxHttpPushResponse]

      // The counter names embed the reply's values, so each distinct errno, message and code gets
      // its own counter; for example, code 404 increments "parseFailureResponse.code=404".
      metrics.counter("parseFailureResponse.errno=%d".format(firefoxHttpPushResponse.errno)).inc()
      metrics.counter("parseFailureResponse.message=%s".format(firefoxHttpPushResponse.message)).inc()
      metrics.counter("parseFailureResponse.code=%d".format(firefoxHttpPushResponse.code)).inc()

      firefoxHttpPushResponse.toUnsuccessfulReason(messageWithTimeoutAndRetryMetadata)
    }
    catch {
      // This catches both malformed JSON from parseJson and a wrong shape from convertTo. Either
      // case is finalized as an internal error rather than retried.
      case e: Exception => {
        log.error("messageId:{} parseFailureResponse failure {}", Array[AnyRef](TUUIDToUUID(message.messageId), e): _*)
        metrics.counter("parseFailureResponse.failure").inc()
        new UnsuccessfulHttppushInternalError(message).finalized.left
      }
    }
  }

  /**
   * Sorts replies by status: 201 Created and 200 OK go to parseSuccessResponse, and every other
   * status goes to parseFailureResponse. In every branch the body is unmarshalled to a String, so
   * the response entity is always consumed, as akka-http expects.
   */
  override def processResponse(httpResponse: HttpResponse, messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): Future[FinalizedMessage \/ RetryableMessage] = {
    import messageWithTimeoutAndRetryMetadata.mwt.message

    try {

      // Recorded for every reply, whatever the outcome, unlike the success-only latency histogram
      // in parseSuccessResponse.
      metrics.histogram("messageETAInMillis").update(DateTime.now.getMillis - message.timeSentMillis)

      metrics.counter("processResponse.calls").inc()
      httpResponse match {
        // These cases are listed before the catch-all code case; moved after it, they would never
        // match, and successes would be parsed as failures.
        case r@HttpResponse(StatusCodes.Created, _, _, _) => {
          val firefoxResponsePayloadFuture = Unmarshal(r).to[String]
          metrics.counter("processResponse.Created").inc()
          firefoxResponsePayloadFuture.map(response => parseSuccessResponse(response, messageWithTimeoutAndRetryMetadata))
        }
        case r@HttpResponse(StatusCodes.OK, _, _, _) => {
          val firefoxResponsePayloadFuture = Unmarshal(r).to[String]
          metrics.counter("processResponse.OK").inc()
          firefoxResponsePayloadFuture.map(response => parseSuccessResponse(response, messageWithTimeoutAndRetryMetadata))
        }
        case resp@HttpResponse(code, _, _, _) => {
          log.error("messageId:{} processResponse HttpResponseCode {}", Array[AnyRef](TUUIDToUUID(message.messageId), code): _*)
          metrics.counter("processResponse.%s".format(code.toString)).inc()
          val firefoxResponsePayloadFuture = Unmarshal(resp).to[String]
          firefoxResponsePayloadFuture.map(response => parseFailureResponse(response, messageWithTimeoutAndRetryMetadata))
        }
      }
    }
    catch {
      // Only exceptions thrown while the branches are being set up land here. A failure inside an
      // unmarshal future comes back as a failed Future from the branch's map.
      case e: Exception => {
        log.error("messageId:{} processResponse failure {}", Array[AnyRef](TUUIDToUUID(message.messageId), e): _*)
        metrics.counter("processResponse.failure").inc()
        // The outcome is wrapped in a Future, run on the class's implicit ExecutionContext, to
        // match the method's asynchronous return type.
        Future{new UnsuccessfulHttppushInternalError(message).finalized.left}
      }
    }
  }
}
