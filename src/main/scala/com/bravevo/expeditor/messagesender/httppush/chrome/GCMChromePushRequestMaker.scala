/*
 * Builds Chrome web-push requests for a GCM-style endpoint and turns its replies into delivery
 * outcomes. The public makeRequest chains three steps: it looks up the subscriber's push
 * parameters, encrypts a JSON notification with the subscriber's keys, and builds the signed POST
 * with the ciphertext, TTL and priority. Each step returns a nested disjunction in which left-left
 * is a finalized message that ends delivery, right-left is a retryable message, and right carries
 * the value on to the next step. processResponse and parseResponse map the HTTP status and JSON
 * body to a finalized or retryable outcome. Every branch increments a named metrics counter.
 */
package com.bravevo.expeditor.messagesender.httppush.chrome

import akka.http.javadsl.model.headers.ContentEncoding
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.HttpEncoding
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.bravevo.expeditor.messagesender._
import com.bravevo.expeditor.messagesender.data_store.GCMChromeHttpPushParamsDataStore
import com.bravevo.expeditor.messagesender.data_store.HttpPushParamsDataStore.{GCMChromeHttpPushParams, QueryFailure}
import com.bravevo.expeditor.messagesender.httppush.common.HttpPushHeader
import com.bravevo.expeditor.messagesender.httppush.encryption.{HttpPushPayloadEncrypter, HttpPushPayloadEncryptionRequest, HttpPushPayloadEncryptionResult}
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.utils.Metrics
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime
import spray.json._

import scala.concurrent.{ExecutionContext, Future}
import scalaz.Scalaz._
import scalaz.{NonEmptyList, \/}

/**
 * The constructor arguments are copied into the sender fields below. By default the pool holds one
 * connection and sending is disabled.
 */
class GCMChromePushHttpRequestMaker(
                     gCMChromeHttpPushParamsDataStore: GCMChromeHttpPushParamsDataStore,
                     payloadEncrypter: HttpPushPayloadEncrypter,
                     clientSocketHostList: List[String],
                     maxConnections: Int = 1,
                     enableSendNotification: Boolean = false,
                     metricsObj: Metrics
                   )(implicit protected val executionContext: ExecutionContext)
  extends HttpMessageSender[PushNotification] {

  import ThriftPimps._
  import GCMJsonProtocol._

  // The GCM address comes from the settings, so that a run can point the sender at this machine.
  private val URL = ConfigFactory.load().getString("messagesender.chrome.push_url")

  /**
   * Host and port are derived from the configured URL. effectivePort falls back to the scheme
   * default when the URL has no explicit port, for example 443 for an https URL without a port.
   */
  val host = Uri(URL).authority.host.address
  val port = Uri(URL).effectivePort
  val clientHostList = clientSocketHostList
  val maxConnectionsInPool = maxConnections
  val retryMechanism: RetryMechanism = ExponentialBackoffRetryMechanism
  val enableSend = enableSendNotification
  val metrics = metricsObj

  /**
   * The limit is compared with the character length of the whole serialized request JSON, not with
   * the raw notification text.
   */
  private val MAX_PAYLOAD_LENGTH = 4096

  /**
   * The second conversion runs only when the first one produces a value.
   */
  def extractor(mwt: MessageWithTimeout) = mwt.message.body.toSimple.flatMap(_.toPushNotification)

  private def makeRequest(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata,
                  body: PushNotification, gCMChromeHttpPushParams: GCMChromeHttpPushParams, encryptionResult: HttpPushPayloadEncryptionResult): FinalizedMessage \/ RetryableMessage \/ HttpRequest = {
    val message = messageWithTimeoutAndRetryMetadata.mwt.message
    // getTTL is evaluated against the current time. An empty result means the message has already
    // expired, so it is finalized as Expired and no request is built.
    val ttlOpt = body.getTTL(DateTime.now())
    ttlOpt.fold[FinalizedMessage \/ RetryableMessage \/ HttpRequest]{
      metrics.counter("makeRequest.Expired").inc()
      log.error("messageId:{} makeRequest Expired", TUUIDToUUID(message.messageId))
      new Expired(message).finalized.left.left
    } { ttl =>

      // Each call targets exactly one subscriber, so the id list always has a single element.
      val registrationIds = List(gCMChromeHttpPushParams.registrationId)
      val gcmPayloadRequest = GCMRequestPayload(registration_ids = registrationIds, raw_data = encryptionResult.ciphertext, priority = body.priority.toGCMPriorityString, time_to_live = ttl)
      // One counter exists per priority string, so a request with priority "high" increments
      // makeRequest.high.
      metrics.counter("makeRequest.%s".format(gcmPayloadRequest.priority)).inc()
      metrics.histogram("makeRequest.ttl_seconds").update(ttl)

      val gcmPayloadRequestJson = gcmPayloadRequest.toJson
      val gcmPayload = gcmPayloadRequestJson.toString
      // The size check runs after serialization. An oversized payload is finalized as an internal
      // error rather than retried, because resending the same body would fail again.
      if (gcmPayload.length > MAX_PAYLOAD_LENGTH) {
        metrics.counter("makeRequest.MessageTooBig").inc()
        log.error("messageId:{} makeRequest MessageTooBig", TUUIDToUUID(message.messageId))
        new UnsuccessfulHttppushInternalError(message).finalized.left.left
      } else {

        // Content-Encoding takes its value from the encrypter's result, so it always matches the
        // scheme that produced the ciphertext. The headers added below carry the server key as
        // "key=<serverGCMKey>", the encryption header, a key header whose name also comes from the
        // encrypter, and the length of the JSON body.
        val aesgcmEncoding = HttpEncoding(encryptionResult.encodingHeader)
        val request = HttpRequest(HttpMethods.POST, Uri(URL), entity = HttpEntity(ContentTypes.`application/json`, gcmPayload))
          .addHeader(ContentEncoding.create(aesgcmEncoding))
          .addHeader(new HttpPushHeader("Authorization", "key=%s".format(gCMChromeHttpPushParams.serverGCMKey)))
          .addHeader(new HttpPushHeader("Encryption", encryptionResult.encryptionHeader))
          .addHeader(new HttpPushHeader(encryptionResult.cryptoKeyHeaderName, encryptionResult.cryptoKeyHeader))
          .addHeader(new HttpPushHeader("Content-Length", "%d".format(gcmPayload.length)))

        // The id logged here is the one carried back in the encryption result.
        log.debug("makeRequest: messageId:{} request {}", Array[AnyRef](encryptionResult.uuid, request): _*)
        request.right
      }
    }
  }

  /**
   * Queries the data store for this message's single subscriber and records the time the lookup
   * takes. The outcome is classified into a retryable failure, a finalized failure or the
   * parameters.
   */
  def getGCMChromeHttpPushParams(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): FinalizedMessage \/ RetryableMessage \/ GCMChromeHttpPushParams = metrics.timeit("getGCMChromeHttpPushParams.time") {
    metrics.counter("getGCMChromeHttpPushParams.calls").inc()

    val message = messageWithTimeoutAndRetryMetadata.mwt.message
    val gCMChromeHttpPushParamsResult = gCMChromeHttpPushParamsDataStore.getGCMChromeHttpPushParams(NonEmptyList(new Subscriber(message.subscriber.subscriberId, message.subscriber.customer)))
    gCMChromeHttpPushParamsResult.fold(
      error => {
        metrics.counter("getGCMChromeHttpPushParams.failed").inc()
        log.error("messageId:{} failure in getGCMChromeHttpPushParams error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), error): _*)
        error match {
          // Only query failures whose text mentions a connect or socket exception are treated as
          // transient and retried. Inside this guard, message is the failure text, not the outer
          // message.
          case QueryFailure(message) if message.contains("java.net.ConnectException") || message.contains("java.net.SocketException") =>
            HttpPushDataStoreConnectFailure(messageWithTimeoutAndRetryMetadata).right.left
          // Any other store error is finalized. The outer message is in scope here because this
          // case binds no name.
          case _ => new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
        }

      },
      results => {
        // A successful query that returns no rows cannot be retried usefully, so it is finalized.
        if (results.length == 0) {
          metrics.counter("getGCMChromeHttpPushParams.emptyResult").inc()
          log.error("messageId:{} empty result in getGCMChromeHttpPushParams", TUUIDToUUID(message.messageId))
          new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
        } else {
          // Only the first row is used; any further rows are ignored.
          results(0).fold(
            parseError => {
              metrics.counter("getGCMChromeHttpPushParams.parseFailure").inc()
              log.error("messageId:{} failure in result parsing in getGCMChromeHttpPushParams error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), parseError): _*)
              new UnsuccessfulHttppushGetParamFailed(message).finalized.left.left
            },
            gCMChromeHttpPushParams => {
              metrics.counter("getGCMChromeHttpPushParams.success").inc()
              log.debug("messageId:{} gCMChromeHttpPushParams:{}", Array[AnyRef](TUUIDToUUID(message.messageId), gCMChromeHttpPushParams): _*)
              gCMChromeHttpPushParams.right
            }
          )
        }
      }
    )
  }

  /**
   * Serializes the notification to JSON and encrypts it with the subscriber's p256dh and auth
   * keys. Connect failures become retryable, and all other failures are finalized.
   */
  def encryptPayload(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata, body: PushNotification, gCMChromeHttpPushParams: GCMChromeHttpPushParams): FinalizedMessage \/ RetryableMessage \/ HttpPushPayloadEncryptionResult = metrics.timeit("encryptPayload.time") {
    metrics.counter("encryptPayload.calls").inc()

    val message = messageWithTimeoutAndRetryMetadata.mwt.message
    // icon_url becomes an empty string when no image URL is set. The tag is the message id in UUID
    // string form.
    val notification = GCMNotification(title = body.title, message = body.message, url = body.url.toSimpleString,
      icon_url = if (body.isSetImageUrl) body.imageUrl.toSimpleString else "", ri_flag = body.requireInteractionFlag,
      tag = TUUIDToUUID(message.messageId).toString, subscriber_id = message.subscriber.subscriberId)
    val notificationJson = notification.toJson
    val payload = notificationJson.toString
    val request = new HttpPushPayloadEncryptionRequest(message.messageId, gCMChromeHttpPushParams.subscription.keys.p256dh, gCMChromeHttpPushParams.subscription.keys.auth, payload, "", "")
    val requests = Array(request)
    val encryptionResultEither = payloadEncrypter.encrypt(requests)

    encryptionResultEither.fold(
      error => {
        metrics.counter("encryptPayload.failed").inc()
        log.error("messageId:{} failure in encryptPayload error:{}", Array[AnyRef](TUUIDToUUID(message.messageId), error): _*)
        // Only a connect exception is retried here. A socket exception from the encrypter is
        // finalized, unlike in the data-store lookup.
        if (error.message.contains("java.net.ConnectException")) {
          HttpPushEncryptionServerConnectFailure(messageWithTimeoutAndRetryMetadata).right.left
        } else
          new UnsuccessfulHttppushPayloadEncryptionFailed(message).finalized.left.left
      },
      results => {
        // An empty batch result is finalized, because exactly one request was sent.
        if (results.length == 0) {
          metrics.counter("encryptPayload.emptyResult").inc()
          log.error("messageId:{} empty result in encryptPayload", TUUIDToUUID(message.messageId))
          new UnsuccessfulHttppushPayloadEncryptionFailed(message).finalized.left.left
        } else {
          // Only the result for the single submitted request is read.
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

  /**
   * Runs lookup, then encryption, then request building, and stops at the first step that fails.
   * The original metadata is always paired with the outcome. Any exception thrown along the chain
   * is caught below and mapped to a retryable or finalized outcome.
   */
  override def makeRequest(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata, body: PushNotification): (MessageWithTimeoutAndRetryMetadata, FinalizedMessage \/ RetryableMessage \/ HttpRequest) = {
    val message = messageWithTimeoutAndRetryMetadata.mwt.message
    try {
      metrics.counter("makeRequest.calls").inc()

      val gCMChromeHttpPushParamsResult = getGCMChromeHttpPushParams(messageWithTimeoutAndRetryMetadata)
      gCMChromeHttpPushParamsResult.fold( failedMessage => {
        metrics.counter("makeRequest.GetHttpPushParamFailed").inc()
        (messageWithTimeoutAndRetryMetadata, failedMessage.left)
      }, gCMChromeHttpPushParams => {
        val encryptionResult = encryptPayload(messageWithTimeoutAndRetryMetadata, body, gCMChromeHttpPushParams)
        encryptionResult.fold( failedMessage => {
            metrics.counter("makeRequest.PayloadEncryptionFailed").inc()
            (messageWithTimeoutAndRetryMetadata, failedMessage.left)
        }, encrypted => {
            (messageWithTimeoutAndRetryMetadata, makeRequest(messageWithTimeoutAndRetryMetadata, body, gCMChromeHttpPushParams, encrypted).map(res => {
              // map touches only the right side, so this counter increments only when an
              // HttpRequest is actually produced.
              metrics.counter("makeRequest.success").inc()
              res
            }))
          }
        )
      })

    } catch {
      case e: Exception =>
        log.error("messageId:{} makeRequest failure {}", Array[AnyRef](TUUIDToUUID(message.messageId), e): _*)
        metrics.counter("makeRequest.failure").inc()
        // Option guards against a null exception message. Only socket exceptions are retried, and
        // everything else is finalized as an internal error.
        if (Option(e.getMessage()).exists(_.contains("java.net.SocketException"))) {
          (messageWithTimeoutAndRetryMetadata, HttpPushMakeRequestConnectFailure(messageWithTimeoutAndRetryMetadata).right.left)
        } else
          (messageWithTimeoutAndRetryMetadata, new UnsuccessfulHttppushInternalError(message).finalized.left.left)
    }
  }

  /**
   * Reads the GCM JSON reply. A success count above zero finalizes the message as Successful.
   * Otherwise the first result's error decides the outcome, and a reply with no results is an
   * internal error. Parse and conversion exceptions are also finalized as internal errors.
   */
  private def parseResponse(response: String, messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): FinalizedMessage \/ RetryableMessage = {
    val message = messageWithTimeoutAndRetryMetadata.mwt.message
    log.debug("parseResponse: messageId:{} response {}", Array[AnyRef](TUUIDToUUID(message.messageId), response): _*)
    try {
      metrics.counter("parseResponse.calls").inc()
      val gCMResponsePayloadJson = response.parseJson
      val gCMResponsePayload = gCMResponsePayloadJson.convertTo[GCMResponsePayload]
      if (gCMResponsePayload.success > 0) {
        metrics.counter("parseResponse.success").inc()
        // Measures end-to-end latency from the message's send time to now, only for successful
        // deliveries.
        metrics.histogram("messageSuccessfulETAInMillis").update(DateTime.now().getMillis() - message.timeSentMillis)
        new Successful(message, DateTime.now.getMillis).finalized.left
      } else if (gCMResponsePayload.results.length > 0) {
        // The error field is optional. map is used here only to increment a counter such as
        // parseResponse.NotRegistered.
        gCMResponsePayload.results(0).error.map { errorString =>
          metrics.counter("parseResponse.%s".format(errorString)).inc()
        }
        // toUnsuccessfulReason may yield either a finalized or a retryable outcome. When it yields
        // nothing, the message is finalized as an unknown error.
        gCMResponsePayload.results(0).toUnsuccessfulReason(messageWithTimeoutAndRetryMetadata).getOrElse(new UnsuccessfulHttppushUnknownError(message).finalized.left)
      } else {
        metrics.counter("parseResponse.emptyResponseResults").inc()
        new UnsuccessfulHttppushInternalError(message).finalized.left
      }
    } catch {
      case e: Exception =>
        log.error("messageId:{} parseResponse failure {}", Array[AnyRef](TUUIDToUUID(message.messageId), e): _*)
        metrics.counter("parseResponse.failure").inc()
        new UnsuccessfulHttppushInternalError(message).finalized.left
    }
  }

  /**
   * Records latency for every response, whatever its status. A 200 response is unmarshalled
   * asynchronously and parsed. For other statuses, 500–599 (e.g. 503) become a retryable server
   * error, while anything else (e.g. 401 or 404) is finalized as an internal error.
   */
  override def processResponse(httpResponse: HttpResponse, messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata): Future[FinalizedMessage \/ RetryableMessage] = {
    val message = messageWithTimeoutAndRetryMetadata.mwt.message
    try {
      metrics.histogram("messageETAInMillis").update(DateTime.now().getMillis() - message.timeSentMillis)
      metrics.counter("processResponse.calls").inc()
      httpResponse match {
        case HttpResponse(StatusCodes.OK, headers, entity, _) =>
          val gCMResponsePayloadFuture: Future[String] = Unmarshal(httpResponse).to[String]
          metrics.counter("processResponse.OK").inc()
          // parseResponse catches its own exceptions, so a body that fails to parse still yields
          // an outcome rather than a failed Future.
          gCMResponsePayloadFuture.map { response => parseResponse(response, messageWithTimeoutAndRetryMetadata)}

        case resp@HttpResponse(code, _, _, _) =>
          log.error("messageId:{} processResponse HttpResponseCode {}", Array[AnyRef](TUUIDToUUID(message.messageId), code): _*)
          // Counters are named after the status, for example processResponse.503 Service
          // Unavailable, as produced by the status code's toString.
          metrics.counter("processResponse.%s".format(code.toString())).inc()
          val failedMessage: FinalizedMessage \/ RetryableMessage =
            if (code.intValue() >= 500 && code.intValue() < 600)
              HttpPushServerInternalServerError(messageWithTimeoutAndRetryMetadata).right
            else
              new UnsuccessfulHttppushInternalError(message).finalized.left
          // Future(...) runs the already computed outcome on the implicit execution context.
          Future(failedMessage)
      }
    } catch {
      case e: Exception =>
        log.error("messageId:{} processResponse failure {}", Array[AnyRef](TUUIDToUUID(message.messageId), e): _*)
        metrics.counter("processResponse.failure").inc()
        // Exceptions thrown synchronously while matching are finalized as internal errors and
        // returned inside a Future.
        Future(new UnsuccessfulHttppushInternalError(message).finalized.left)
    }
  }
}
