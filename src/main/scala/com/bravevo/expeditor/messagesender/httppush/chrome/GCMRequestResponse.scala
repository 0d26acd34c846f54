/*
 * Models the JSON exchanged with the Chrome (GCM) push endpoint: a browser subscription with its
 * keys, the outgoing request and notification body, and the response with one result per
 * recipient. The subscription classes check their fields with require, so a bad value throws
 * IllegalArgumentException when the object is built, including by the JSON reader.
 * GCMJsonProtocol's implicit formats must be in scope for spray-json to read or write any of these
 * classes. A result's error code is turned into either a finalized failure or a retryable message.
 */
package com.bravevo.expeditor.messagesender.httppush.chrome

import com.bravevo.expeditor.messagesender.httppush.common.StringUtils.isPresent
import spray.json.{DefaultJsonProtocol, RootJsonFormat}

case class GCMKeys(p256dh: String, auth: String) {
  require(isPresent(p256dh), "GCMKeys.p256dh must be present")
  require(isPresent(auth), "GCMKeys.auth must be present")
}

case class GCMSubscription(endpoint: String, keys: GCMKeys) {
  require(keys != null, "GCMSubscription.keys must be present")
  require(isPresent(endpoint), "GCMSubscription.endpoint must be present")
}

case class GCMRequestPayload(registration_ids: List[String], raw_data: String, priority: String,
                             time_to_live: Int = 2419200 /* 4 weeks */)

case class GCMNotification(title: String, message: String, url: String, icon_url: String, ri_flag: Boolean,
                           tag: String, subscriber_id: String)

case class GCMResponseResult(message_id: Option[String], registration_id: Option[String],
                             error: Option[String]) {
  import com.bravevo.expeditor.messagesender.{HttpPushServerInternalServerError, HttpPushServerUnavailable, MessageWithTimeoutAndRetryMetadata, RetryableMessage}
  import com.bravevo.expeditor.models.thrift._
  import com.bravevo.expeditor.models.thrift.ThriftPimps._
  import scalaz._
  import scalaz.Scalaz._

  /**
   * Returns None when error is None, meaning the send succeeded. Otherwise a left is a finalized
   * failure that will not be retried, and a right is retryable. Only Unavailable and
   * InternalServerError give a right, so "Unavailable" yields
   * Some(\/-(HttpPushServerUnavailable(mwtrm))).
   */
  def toUnsuccessfulReason(mwtrm: MessageWithTimeoutAndRetryMetadata): Option[FinalizedMessage \/ RetryableMessage] = {
    val message = mwtrm.mwt.message
    error map {
      case "MissingRegistration" =>
        new UnsuccessfulHttppushMissingRegistrationToken(message).finalized.left[RetryableMessage]
      case "InvalidRegistration" =>
        new UnsuccessfulHttppushInvalidRegistrationToken(message).finalized.left[RetryableMessage]
      case "NotRegistered" => new UnsuccessfulHttppushUnregisteredDevice(message).finalized.left[RetryableMessage]
      case "MismatchSenderId" => new UnsuccessfulHttppushMismatchSenderId(message).finalized.left[RetryableMessage]
      case "DeviceMessageRateExceeded" =>
        new UnsuccessfulHttppushDeviceMessageRateLimited(message).finalized.left[RetryableMessage]
      // Retryable results take the whole mwtrm, not just the message, so its timeout and retry
      // metadata go with it.
      case "Unavailable" => HttpPushServerUnavailable(mwtrm).right[FinalizedMessage]
      case "InternalServerError" => HttpPushServerInternalServerError(mwtrm).right[FinalizedMessage]
      // Any unlisted error code is finalized, not retried.
      case _ => new UnsuccessfulHttppushUnknownError(message).finalized.left[RetryableMessage]
    }
  }
}

case class GCMResponsePayload(multicast_id: Long, success: Int, failure: Int, canonical_ids: Int,
                              results: Array[GCMResponseResult])

object GCMJsonProtocol extends DefaultJsonProtocol {
  implicit val gCMKeysFormat: RootJsonFormat[GCMKeys] = jsonFormat2(GCMKeys)
  implicit val gCMSubscriptionFormat: RootJsonFormat[GCMSubscription] = jsonFormat2(GCMSubscription)
  implicit val gCMRequestPayloadFormat: RootJsonFormat[GCMRequestPayload] = jsonFormat4(GCMRequestPayload)
  implicit val gCMNotificationFormat: RootJsonFormat[GCMNotification] = jsonFormat7(GCMNotification)
  implicit val gCMResponseResultFormat: RootJsonFormat[GCMResponseResult] = jsonFormat3(GCMResponseResult)
  implicit val gCMResponsePayloadFormat: RootJsonFormat[GCMResponsePayload] = jsonFormat5(GCMResponsePayload)
}
