/*
 * Models Firefox web push subscriptions, notifications and push-service error bodies, with
 * spray-json formats for each. It also maps an error body's HTTP code onto a failure result,
 * either finalized or retryable. Subscription classes check their fields on construction, so a
 * JSON read with missing values fails instead of yielding an unusable object.
 */
package com.bravevo.expeditor.messagesender.httppush.firefox

import spray.json.DefaultJsonProtocol

import scalaz.Scalaz._
import scalaz._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.messagesender.httppush.common.StringUtils
import com.bravevo.expeditor.messagesender.{HttpPushServerInternalServerError, MessageWithTimeoutAndRetryMetadata, RetryableMessage}
import com.bravevo.expeditor.models.thrift._

/**
 * Each require throws IllegalArgumentException when StringUtils.isPresent rejects the value, so a
 * read with a bad key fails.
 */
case class SubscriptionKeys(p256dh: String, auth: String) {
  require(StringUtils.isPresent(p256dh), "SubscriptionKeys.p256dh must be present")
  require(StringUtils.isPresent(auth), "SubscriptionKeys.auth must be present")
}
/**
 * Keys may be absent, but the endpoint is always checked.
 */
case class FirefoxSubscription(endpoint: String, keys: Option[SubscriptionKeys]) {
  require(StringUtils.isPresent(endpoint), "FirefoxSubscription.endpoint must be present")
}

case class FirefoxNotification(title: String, msg: String, url: String, icon: String, tag: String, subscriptionId: String)

object FirefoxJsonProtocol extends DefaultJsonProtocol {
  /**
   * The derived formats take JSON field names straight from the case class parameters, which is
   * why more_info stays snake case.
   */
  implicit val subscriptionKeysFormat = jsonFormat2(SubscriptionKeys)
  implicit val firefoxSubscriptionFormat = jsonFormat2(FirefoxSubscription)
  implicit val firefoxNotificationFormat = jsonFormat6(FirefoxNotification)
  implicit val firefoxHttpPushResponseFormat = jsonFormat5(FirefoxHttpPushResponse)
}

case class FirefoxHttpPushResponse(errno: Int, message: String, code: Int, more_info: String, error: String) {
  // 5xx responses are retried; every other failure is finalized
  def toUnsuccessfulReason(mwtrm: MessageWithTimeoutAndRetryMetadata): FinalizedMessage \/ RetryableMessage = {
    val message = mwtrm.mwt.message
    code match {
      case 400 => new UnsuccessfulBadRequest(message).finalized.left
      case 401 => new UnsuccessfulHttppushAuthenticationError(message).finalized.left
      // For 410 the errno decides: 103 is an expired endpoint, 106 an invalid registration token,
      // and any other errno an unknown error.
      case 410 => errno match {
        case 103 => new UnsuccessfulExpiredURLEndpoint(message).finalized.left
        case 106 => new UnsuccessfulHttppushInvalidRegistrationToken(message).finalized.left
        case _ => new UnsuccessfulHttppushUnknownError(message).finalized.left
      }
      // For example, 503 goes right and keeps the whole metadata for the retry, while 600 falls
      // through to the unknown error.
      case someCode if someCode >= 500 && someCode < 600 => HttpPushServerInternalServerError(mwtrm).right
      case _ => new UnsuccessfulHttppushUnknownError(message).finalized.left
    }
  }

}
