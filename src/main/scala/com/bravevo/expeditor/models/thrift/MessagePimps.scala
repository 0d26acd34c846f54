/*
 * Adds extension methods, through implicit classes, to the message types of this thrift package:
 * wrapping push and SMS payloads into message bodies, unwrapping bodies and finalized outcomes
 * into Options, computing a push time-to-live, and stamping messages with deadlines or completion
 * times. A Message becomes a FinalizedMessage through MessagePimp.finalizeSuccess or a per-outcome
 * finalized method. FinalizedMessagePimp.fold then dispatches it to one outcome handler to recover
 * the Message, its ids, subscriber, send time and a status string. Times are stored as epoch
 * milliseconds and rebuilt as Joda DateTime values in the default time zone. The wrappers hold no
 * shared state.
 */
package com.bravevo.expeditor.models.thrift

import java.util.UUID

import org.joda.time.DateTime

/**
 * The implicit classes below only apply where members of an instance of this trait are in scope,
 * for example through an import. Call sites can then write push.getTTL(now) or
 * finalized.toStatusString directly on the generated values.
 */
trait MessagePimps {
  // The self-type means this trait can only be mixed in alongside SimplePimps, and its members
  // (toOption, HttpURLToURL, TUUIDToUUID) are called here unqualified.
  this : SimplePimps =>

  /**
   * Turns the priority enum into a lowercase word. For example, PushNotificationPriority.HIGH
   * gives "high" and NORMAL gives "normal".
   */
  implicit class PushNotificationPriorityPimp(p: PushNotificationPriority) {
    /**
     * Any PushNotificationPriority value other than NORMAL or HIGH is not matched and throws a
     * MatchError at runtime, so a new enum value needs a case here.
     */
    def toGCMPriorityString: String = {
      p match {
        case PushNotificationPriority.NORMAL => "normal"
        case PushNotificationPriority.HIGH => "high"
      }
    }
  }

  /**
   * Each implicit use builds a fresh wrapper, so MAX_TTL_SECONDS is evaluated again for every
   * wrapped push.
   */
  implicit class PushNotificationPimp(push: PushNotification) {
    /**
     * 28 days, which is 2,419,200 seconds. The Long suffix matters because getTTL multiplies this
     * by 1000, and 2,419,200,000 does not fit in an Int.
     */
    val MAX_TTL_SECONDS = 28 * 24 * 60 * 60L

    /**
     * The push becomes the pushNotification case of SimpleMessageBody, and toMessageBody nests
     * that inside the simpleBody case of MessageBody. MessageBodyPimp.toSimple followed by
     * SimpleMessageBodyPimp.toPushNotification reads it back out.
     */
    def toSimpleBody: SimpleMessageBody = SimpleMessageBody.pushNotification(push)
    def toMessageBody: MessageBody = MessageBody.simpleBody(toSimpleBody)

    /**
     * Returns None when the expiry is at or before now. When no expiry is set, it returns the full
     * 28-day cap.
     */
    def getTTL(now: DateTime): Option[Int] = {
      // The isSet check separates an absent expiry from a stored one. A set expiry of 0 still goes
      // through the comparison and gives None for any positive now.
      if (push.isSetExpiresAtMillis) {
        // Worked cap example: with 30 days left the difference is 2,592,000,000 ms, min picks
        // 2,419,200,000, and dividing by 1000 gives Some(2419200), the same value as the unset
        // case.
        val expiresAt = push.getExpiresAtMillis
        // The remaining time is capped at 28 days and then truncated to whole seconds. For
        // example, 90,500 ms left gives Some(90), and 999 ms left gives Some(0), not None. The cap
        // keeps the result within Int range before toInt.
        if(expiresAt <= now.getMillis) None else Some((Math.min(expiresAt - now.getMillis, MAX_TTL_SECONDS * 1000) / 1000).toInt)
      } else Some(MAX_TTL_SECONDS.toInt)
    }
  }

  implicit class HttpURLPimp(httpURL: HttpURL) {
    /**
     * Converts through SimplePimps.HttpURLToURL and returns that result's toString. The text
     * format is therefore decided by the converted type, not by HttpURL.
     */
    def toSimpleString: String = HttpURLToURL(httpURL).toString
  }

  /**
   * Same two-step wrapping as PushNotificationPimp, but into the smsLike case of
   * SimpleMessageBody. SimpleMessageBodyPimp.toSMSLike reads it back.
   */
  implicit class SMSLikePimp(push: SMSLike) {
    def toSimpleBody: SimpleMessageBody = SimpleMessageBody.smsLike(push)
    def toMessageBody: MessageBody = MessageBody.simpleBody(toSimpleBody)
  }

  /**
   * Unwraps the three body shapes handled here: a single simple body, a SendToFirst group and a
   * SendToAll group. Each accessor checks only its own isSet flag, so a caller can try them in
   * turn.
   */
  implicit class MessageBodyPimp(body: MessageBody) {
    /**
     * Only the simpleBody flag is read, so a body holding SendToFirst or SendToAll gives false.
     */
    def isSimple: Boolean = body.isSetSimpleBody
    /**
     * Each Option accessor here and in the later pimps hands its isSet flag and getter to
     * SimplePimps.toOption. A new accessor should use the same pairing.
     */
    def toSimple: Option[SimpleMessageBody] =
      toOption(isSimple, body.getSimpleBody)

    def toSendToFirst: Option[SendToFirst] =
      toOption(body.isSetSendToFirst, body.getSendToFirst)

    def toSendToAll: Option[SendToAll] =
      toOption(body.isSetSendToAll, body.getSendToAll)
  }

  implicit class SimpleMessageBodyPimp(body: SimpleMessageBody) {
    def toPushNotification: Option[PushNotification] =
      toOption(body.isSetPushNotification, body.getPushNotification)

    def toSMSLike: Option[SMSLike] =
      toOption(body.isSetSmsLike, body.getSmsLike)

    /**
     * This is the inverse of MessageBodyPimp.toSimple: it builds a MessageBody whose simpleBody
     * case holds this body.
     */
    def toBody: MessageBody = MessageBody.simpleBody(body)
  }

  /**
   * The group's Java bodies list becomes a Scala Seq through the JavaConversions wrapper, with the
   * list's order kept. SendToFirstPimp does the same for its own type.
   */
  implicit class SendToAllPimp(body: SendToAll) {
    def toSeq: Seq[SimpleMessageBody] =
      scala.collection.JavaConversions.asScalaBuffer(body.bodies).toSeq
  }

  implicit class SendToFirstPimp(body: SendToFirst) {
    def toSeq: Seq[SimpleMessageBody] =
      scala.collection.JavaConversions.asScalaBuffer(body.bodies).toSeq
  }

  /**
   * Builds the wrappers that carry a Message onward: a deadline-stamped MessageWithTimeout, or a
   * finalized success.
   */
  implicit class MessagePimp(message: Message) {
    /**
     * Only the instant is kept, and the DateTime's zone is dropped. For example, a deadline of
     * 12:00 UTC read back through sendBefore on a host at UTC+2 shows 14:00, which is the same
     * instant.
     */
    def withTimeout(time: DateTime): MessageWithTimeout =
      new MessageWithTimeout(message, time.getMillis)

    /**
     * Two steps are chained. The Successful constructor records the message and the completion
     * millis, then SuccessfulPimp.finalized wraps it with FinalizedMessage.successful, so fold on
     * the result takes its first branch.
     */
    def finalizeSuccess(time: DateTime) =
      // The completion time is stored as epoch milliseconds. SuccessfulPimp.timeCompleted turns it
      // back into a DateTime in the default time zone.
      new Successful(message, time.getMillis).finalized

    /**
     * Gives None when the command id flag is unset instead of converting an absent TUUID.
     * FinalizedMessagePimp.commandId relies on this method.
     */
    def commandId: Option[UUID] =
      if(message.isSetCommandId)
        Some(TUUIDToUUID(message.getCommandId))
      else None

    /**
     * Only the new Message gets the body set. The receiver's own body field is not reassigned by
     * this call.
     */
    def changeBody(body: MessageBody) : Message = {
      val result = new Message(message)
      result.setBody(body)
      result
    }
  }

  implicit class MessageWithTimeoutPimp(message: MessageWithTimeout) {
    /**
     * Reads the millis stored by MessagePimp.withTimeout and rebuilds them in the default zone.
     */
    def sendBefore: DateTime = new DateTime(message.sendBeforeMillis)
  }

  /**
   * Every outcome pimp from here down has the same two members. finalized wraps the outcome with
   * the matching FinalizedMessage factory, and toStatusString returns a fixed string that, for
   * each class here, equals the outcome's type name.
   */
  implicit class SuccessfulPimp(s: Successful) {
    def finalized = FinalizedMessage.successful(s)
    def timeCompleted: DateTime = new DateTime(s.timeCompletedMillis)

    /**
     * These status strings are what FinalizedMessagePimp.toStatusString returns for each outcome.
     * Renaming one changes that output.
     */
    def toStatusString: String = "Successful"
  }

  /**
   * If two outcomes shared a status string, FinalizedMessagePimp.toStatusString could not tell
   * them apart, so a new outcome needs a string of its own.
   */
  implicit class RejectedDuplicateMessagePimp(r: RejectedDuplicateMessage) {
    def finalized = FinalizedMessage.rejectedDuplicateMessage(r)

    def toStatusString: String = "RejectedDuplicateMessage"
  }

  implicit class RejectedRateLimitedPimp(r: RejectedRateLimited) {
    def finalized = FinalizedMessage.rejectedRateLimited(r)

    def toStatusString: String = "RejectedRateLimited"
  }

  /**
   * Eleven Httppush outcome pimps follow, ending with UnsuccessfulHttppushUnknownError. fold
   * checks them in this same order, between NoValidHandler and Expired.
   */
  implicit class UnsuccessfulHttppushGetParamFailedPimp(r: UnsuccessfulHttppushGetParamFailed) {
    def finalized = FinalizedMessage.unsuccessfulHttppushGetParamFailed(r)

    def toStatusString: String = "UnsuccessfulHttppushGetParamFailed"
  }

  implicit class UnsuccessfulHttppushPayloadEncryptionFailedPimp(r: UnsuccessfulHttppushPayloadEncryptionFailed) {
    def finalized = FinalizedMessage.unsuccessfulHttppushPayloadEncryptionFailed(r)

    def toStatusString: String = "UnsuccessfulHttppushPayloadEncryptionFailed"
  }

  implicit class UnsuccessfulHttppushInternalErrorPimp(r: UnsuccessfulHttppushInternalError) {
    def finalized = FinalizedMessage.unsuccessfulHttppushInternalError(r)

    def toStatusString: String = "UnsuccessfulHttppushInternalError"
  }

  implicit class UnsuccessfulHttppushMissingRegistrationTokenPimp(r: UnsuccessfulHttppushMissingRegistrationToken) {
    def finalized = FinalizedMessage.unsuccessfulHttppushMissingRegistrationToken(r)

    def toStatusString: String = "UnsuccessfulHttppushMissingRegistrationToken"
  }

  implicit class UnsuccessfulHttppushInvalidRegistrationTokenPimp(r: UnsuccessfulHttppushInvalidRegistrationToken) {
    def finalized = FinalizedMessage.unsuccessfulHttppushInvalidRegistrationToken(r)

    def toStatusString: String = "UnsuccessfulHttppushInvalidRegistrationToken"
  }

  implicit class UnsuccessfulHttppushUnregisteredDevicePimp(r: UnsuccessfulHttppushUnregisteredDevice) {
    def finalized = FinalizedMessage.unsuccessfulHttppushUnregisteredDevice(r)

    def toStatusString: String = "UnsuccessfulHttppushUnregisteredDevice"
  }

  implicit class UnsuccessfulHttppushAuthenticationErrorPimp(r: UnsuccessfulHttppushAuthenticationError) {
    def finalized = FinalizedMessage.unsuccessfulHttppushAuthenticationError(r)

    def toStatusString: String = "UnsuccessfulHttppushAuthenticationError"
  }

  implicit class UnsuccessfulHttppushMismatchSenderIdPimp(r: UnsuccessfulHttppushMismatchSenderId) {
    def finalized = FinalizedMessage.unsuccessfulHttppushMismatchSenderId(r)

    def toStatusString: String = "UnsuccessfulHttppushMismatchSenderId"
  }

  implicit class UnsuccessfulHttppushInternalServerErrorPimp(r: UnsuccessfulHttppushInternalServerError) {
    def finalized = FinalizedMessage.unsuccessfulHttppushInternalServerError(r)

    def toStatusString: String = "UnsuccessfulHttppushInternalServerError"
  }

  implicit class UnsuccessfulHttppushDeviceMessageRateLimitedPimp(r: UnsuccessfulHttppushDeviceMessageRateLimited) {
    def finalized = FinalizedMessage.unsuccessfulHttppushDeviceMessageRateLimited(r)

    def toStatusString: String = "UnsuccessfulHttppushDeviceMessageRateLimited"
  }

  implicit class UnsuccessfulHttppushUnknownErrorPimp(r: UnsuccessfulHttppushUnknownError) {
    def finalized = FinalizedMessage.unsuccessfulHttppushUnknownError(r)

    def toStatusString: String = "UnsuccessfulHttppushUnknownError"
  }

  /**
   * NoValidHandler is declared after the Httppush outcomes here, but fold tests it fourth, right
   * after the two rejections.
   */
  implicit class NoValidHandlerPimp(r: NoValidHandler) {
    def finalized = FinalizedMessage.noValidHandler(r)

    def toStatusString: String = "NoValidHandler"
  }

  /**
   * The last four outcomes, Expired through UnsuccessfulMaxRetriesExceeded, close fold's chain in
   * this declared order.
   */
  implicit class ExpiredPimp(r: Expired) {
    def finalized = FinalizedMessage.expired(r)

    def toStatusString: String = "Expired"
  }

  implicit class UnsuccessfulExpiredURLEndpointPimp(r: UnsuccessfulExpiredURLEndpoint) {
    def finalized = FinalizedMessage.unsuccessfulExpiredURLEndpoint(r)

    def toStatusString: String = "UnsuccessfulExpiredURLEndpoint"
  }

  implicit class UnsuccessfulBadRequestPimp(r: UnsuccessfulBadRequest) {
    def finalized = FinalizedMessage.unsuccessfulBadRequest(r)

    def toStatusString: String = "UnsuccessfulBadRequest"
  }

  implicit class UnsuccessfulMaxRetriesExceededPimp(r: UnsuccessfulMaxRetriesExceeded) {
    def finalized = FinalizedMessage.unsuccessfulMaxRetriesExceeded(r)

    def toStatusString: String = "UnsuccessfulMaxRetriesExceeded"
  }

  /**
   * The toX accessors each unwrap one named case, while fold dispatches to whichever case it finds
   * first. message and toStatusString call fold directly. messageId, commandId, subscriber and
   * sentAt go through message, and timeCompleted goes through toSuccessful.
   */
  implicit class FinalizedMessagePimp(f: FinalizedMessage) {

    /**
     * There are 19 toX accessors, one per outcome type, matching fold's 19 handlers. They suit
     * code that cares about a single outcome without supplying every handler.
     */
    def toSuccessful: Option[Successful] =
      toOption(f.isSetSuccessful, f.getSuccessful)

    def toRejectedRateLimited: Option[RejectedRateLimited] =
      toOption(f.isSetRejectedRateLimited, f.getRejectedRateLimited)

    def toRejectedDuplicateMessage: Option[RejectedDuplicateMessage] =
      toOption(f.isSetRejectedDuplicateMessage, f.getRejectedDuplicateMessage)

    def toUnsuccessfulHttppushGetParamFailed: Option[UnsuccessfulHttppushGetParamFailed] =
      toOption(f.isSetUnsuccessfulHttppushGetParamFailed, f.getUnsuccessfulHttppushGetParamFailed)

    def toUnsuccessfulHttppushPayloadEncryptionFailed: Option[UnsuccessfulHttppushPayloadEncryptionFailed] =
      toOption(f.isSetUnsuccessfulHttppushPayloadEncryptionFailed, f.getUnsuccessfulHttppushPayloadEncryptionFailed)

    def toUnsuccessfulHttppushInternalError: Option[UnsuccessfulHttppushInternalError] =
      toOption(f.isSetUnsuccessfulHttppushInternalError, f.getUnsuccessfulHttppushInternalError)

    def toUnsuccessfulHttppushMissingRegistrationToken: Option[UnsuccessfulHttppushMissingRegistrationToken] =
      toOption(f.isSetUnsuccessfulHttppushMissingRegistrationToken, f.getUnsuccessfulHttppushMissingRegistrationToken)

    def toUnsuccessfulHttppushInvalidRegistrationToken: Option[UnsuccessfulHttppushInvalidRegistrationToken] =
      toOption(f.isSetUnsuccessfulHttppushInvalidRegistrationToken, f.getUnsuccessfulHttppushInvalidRegistrationToken)

    def toUnsuccessfulHttppushUnregisteredDevice: Option[UnsuccessfulHttppushUnregisteredDevice] =
      toOption(f.isSetUnsuccessfulHttppushUnregisteredDevice, f.getUnsuccessfulHttppushUnregisteredDevice)

    def toUnsuccessfulHttppushAuthenticationError: Option[UnsuccessfulHttppushAuthenticationError] =
      toOption(f.isSetUnsuccessfulHttppushAuthenticationError, f.getUnsuccessfulHttppushAuthenticationError)

    def toUnsuccessfulHttppushMismatchSenderId: Option[UnsuccessfulHttppushMismatchSenderId] =
      toOption(f.isSetUnsuccessfulHttppushMismatchSenderId, f.getUnsuccessfulHttppushMismatchSenderId)

    def toUnsuccessfulHttppushInternalServerError: Option[UnsuccessfulHttppushInternalServerError] =
      toOption(f.isSetUnsuccessfulHttppushInternalServerError, f.getUnsuccessfulHttppushInternalServerError)

    def toUnsuccessfulHttppushDeviceMessageRateLimited: Option[UnsuccessfulHttppushDeviceMessageRateLimited] =
      toOption(f.isSetUnsuccessfulHttppushDeviceMessageRateLimited, f.getUnsuccessfulHttppushDeviceMessageRateLimited)

    def toUnsuccessfulHttppushUnknownError: Option[UnsuccessfulHttppushUnknownError] =
      toOption(f.isSetUnsuccessfulHttppushUnknownError, f.getUnsuccessfulHttppushUnknownError)

    def toNoValidHandler: Option[NoValidHandler] =
      toOption(f.isSetNoValidHandler, f.getNoValidHandler)

    def toExpired: Option[Expired] =
      toOption(f.isSetExpired, f.getExpired)

    def toUnsuccessfulExpiredURLEndpoint: Option[UnsuccessfulExpiredURLEndpoint] =
      toOption(f.isSetUnsuccessfulExpiredURLEndpoint, f.getUnsuccessfulExpiredURLEndpoint)

    def toUnsuccessfulBadRequest: Option[UnsuccessfulBadRequest] =
      toOption(f.isSetUnsuccessfulBadRequest, f.getUnsuccessfulBadRequest)

    def toUnsuccessfulMaxRetriesExceeded: Option[UnsuccessfulMaxRetriesExceeded] =
      toOption(f.isSetUnsuccessfulMaxRetriesExceeded, f.getUnsuccessfulMaxRetriesExceeded)

    /**
     * To add an outcome, add a handler parameter, an isSet branch before the final else, and a
     * lambda at the same position in message and toStatusString, plus a pimp class and a toX
     * accessor. A FinalizedMessage with none of the checked cases set falls through to the
     * IllegalArgumentException, whose text includes f.toString.
     */
    def fold[T](
                 successfulHandler: Function[Successful, T],
                 rejectedDuplicateMessageHandler: Function[RejectedDuplicateMessage, T],
                 rejectedRateLimitedHandler: Function[RejectedRateLimited, T],
                 noValidHandlerHandler: Function[NoValidHandler, T],
                 unsuccessfulHttppushGetParamFailedHandler: Function[UnsuccessfulHttppushGetParamFailed, T],
                 unsuccessfulHttppushPayloadEncryptionFailedHandler: Function[UnsuccessfulHttppushPayloadEncryptionFailed, T],
                 unsuccessfulHttppushInternalErrorHandler: Function[UnsuccessfulHttppushInternalError, T],
                 unsuccessfulHttppushMissingRegistrationTokenHandler: Function[UnsuccessfulHttppushMissingRegistrationToken, T],
                 unsuccessfulHttppushInvalidRegistrationTokenHandler: Function[UnsuccessfulHttppushInvalidRegistrationToken, T],
                 unsuccessfulHttppushUnregisteredDeviceHandler: Function[UnsuccessfulHttppushUnregisteredDevice, T],
                 unsuccessfulHttppushAuthenticationErrorHandler: Function[UnsuccessfulHttppushAuthenticationError, T],
                 unsuccessfulHttppushMismatchSenderIdHandler: Function[UnsuccessfulHttppushMismatchSenderId, T],
                 unsuccessfulHttppushInternalServerErrorHandler: Function[UnsuccessfulHttppushInternalServerError, T],
                 unsuccessfulHttppushDeviceMessageRateLimitedHandler: Function[UnsuccessfulHttppushDeviceMessageRateLimited, T],
                 unsuccessfulHttppushUnknownErrorHandler: Function[UnsuccessfulHttppushUnknownError, T],
                 expiredHandler: Function[Expired, T],
                 unsuccessfulExpiredURLEndpointHandler: Function[UnsuccessfulExpiredURLEndpoint, T],
                 unsuccessfulBadRequestHandler: Function[UnsuccessfulBadRequest, T],
                 unsuccessfulMaxRetriesExceededHandler: Function[UnsuccessfulMaxRetriesExceeded, T]
               ): T = {
      // The checks run in a fixed order, and the first set field wins. If several fields were set,
      // the later handlers would never run. This order differs from the order of the toX accessors
      // above, but it must match the parameter order.
      if (f.isSetSuccessful) successfulHandler(f.getSuccessful)
      else if(f.isSetRejectedDuplicateMessage) rejectedDuplicateMessageHandler(f.getRejectedDuplicateMessage)
      else if(f.isSetRejectedRateLimited) rejectedRateLimitedHandler(f.getRejectedRateLimited)
      else if(f.isSetNoValidHandler) noValidHandlerHandler(f.getNoValidHandler)
      else if(f.isSetUnsuccessfulHttppushGetParamFailed) unsuccessfulHttppushGetParamFailedHandler(f.getUnsuccessfulHttppushGetParamFailed)
      else if(f.isSetUnsuccessfulHttppushPayloadEncryptionFailed) unsuccessfulHttppushPayloadEncryptionFailedHandler(f.getUnsuccessfulHttppushPayloadEncryptionFailed)
      else if(f.isSetUnsuccessfulHttppushInternalError) unsuccessfulHttppushInternalErrorHandler(f.getUnsuccessfulHttppushInternalError)
      else if(f.isSetUnsuccessfulHttppushMissingRegistrationToken) unsuccessfulHttppushMissingRegistrationTokenHandler(f.getUnsuccessfulHttppushMissingRegistrationToken)
      else if(f.isSetUnsuccessfulHttppushInvalidRegistrationToken) unsuccessfulHttppushInvalidRegistrationTokenHandler(f.getUnsuccessfulHttppushInvalidRegistrationToken)
      else if(f.isSetUnsuccessfulHttppushUnregisteredDevice) unsuccessfulHttppushUnregisteredDeviceHandler(f.getUnsuccessfulHttppushUnregisteredDevice)
      else if(f.isSetUnsuccessfulHttppushAuthenticationError) unsuccessfulHttppushAuthenticationErrorHandler(f.getUnsuccessfulHttppushAuthenticationError)
      else if(f.isSetUnsuccessfulHttppushMismatchSenderId) unsuccessfulHttppushMismatchSenderIdHandler(f.getUnsuccessfulHttppushMismatchSenderId)
      else if(f.isSetUnsuccessfulHttppushInternalServerError) unsuccessfulHttppushInternalServerErrorHandler(f.getUnsuccessfulHttppushInternalServerError)
      else if(f.isSetUnsuccessfulHttppushDeviceMessageRateLimited) unsuccessfulHttppushDeviceMessageRateLimitedHandler(f.getUnsuccessfulHttppushDeviceMessageRateLimited)
      else if(f.isSetUnsuccessfulHttppushUnknownError) unsuccessfulHttppushUnknownErrorHandler(f.getUnsuccessfulHttppushUnknownError)
      else if(f.isSetExpired) expiredHandler(f.getExpired)
      else if(f.isSetUnsuccessfulExpiredURLEndpoint) unsuccessfulExpiredURLEndpointHandler(f.getUnsuccessfulExpiredURLEndpoint)
      else if(f.isSetUnsuccessfulBadRequest) unsuccessfulBadRequestHandler(f.getUnsuccessfulBadRequest)
      else if(f.isSetUnsuccessfulMaxRetriesExceeded) unsuccessfulMaxRetriesExceededHandler(f.getUnsuccessfulMaxRetriesExceeded)
      else throw new IllegalArgumentException("This FinalizedMessage => %s is invalid".format(f.toString))
    }

    /**
     * Each lambda must sit in the same position as its type in fold's parameter list. A swapped
     * pair of lambdas with distinct types fails to compile rather than silently misrouting.
     */
    def message: Message = f.fold(
      successful => successful.message,
      rejectedDuplicateMessage => rejectedDuplicateMessage.message,
      rejectedRateLimited => rejectedRateLimited.message,
      noValidHandler => noValidHandler.message,
      unsuccessfulHttppushGetParamFailed => unsuccessfulHttppushGetParamFailed.message,
      unsuccessfulHttppushPayloadEncryptionFailed => unsuccessfulHttppushPayloadEncryptionFailed.message,
      unsuccessfulHttppushInternalError => unsuccessfulHttppushInternalError.message,
      unsuccessfulHttppushMissingRegistrationToken => unsuccessfulHttppushMissingRegistrationToken.message,
      unsuccessfulHttppushInvalidRegistrationToken => unsuccessfulHttppushInvalidRegistrationToken.message,
      unsuccessfulHttppushUnregisteredDevice => unsuccessfulHttppushUnregisteredDevice.message,
      unsuccessfulHttppushAuthenticationError => unsuccessfulHttppushAuthenticationError.message,
      unsuccessfulHttppushMismatchSenderId => unsuccessfulHttppushMismatchSenderId.message,
      unsuccessfulHttppushInternalServerError => unsuccessfulHttppushInternalServerError.message,
      unsuccessfulHttppushDeviceMessageRateLimited => unsuccessfulHttppushDeviceMessageRateLimited.message,
      unsuccessfulHttppushUnknownError => unsuccessfulHttppushUnknownError.message,
      expired => expired.message,
      unsuccessfulExpiredURLEndpoint => unsuccessfulExpiredURLEndpoint.message,
      unsuccessfulBadRequest => unsuccessfulBadRequest.message,
      unsuccessfulMaxRetriesExceeded => unsuccessfulMaxRetriesExceeded.message
    )

    /**
     * This delegates to the per-outcome pimps' toStatusString, so the strings come from those
     * classes.
     */
    def toStatusString: String = f.fold(
      successful => successful.toStatusString,
      rejectedDuplicateMessage => rejectedDuplicateMessage.toStatusString,
      rejectedRateLimited => rejectedRateLimited.toStatusString,
      noValidHandler => noValidHandler.toStatusString,
      unsuccessfulHttppushGetParamFailed => unsuccessfulHttppushGetParamFailed.toStatusString,
      unsuccessfulHttppushPayloadEncryptionFailed => unsuccessfulHttppushPayloadEncryptionFailed.toStatusString,
      unsuccessfulHttppushInternalError => unsuccessfulHttppushInternalError.toStatusString,
      unsuccessfulHttppushMissingRegistrationToken => unsuccessfulHttppushMissingRegistrationToken.toStatusString,
      unsuccessfulHttppushInvalidRegistrationToken => unsuccessfulHttppushInvalidRegistrationToken.toStatusString,
      unsuccessfulHttppushUnregisteredDevice => unsuccessfulHttppushUnregisteredDevice.toStatusString,
      unsuccessfulHttppushAuthenticationError => unsuccessfulHttppushAuthenticationError.toStatusString,
      unsuccessfulHttppushMismatchSenderId => unsuccessfulHttppushMismatchSenderId.toStatusString,
      unsuccessfulHttppushInternalServerError => unsuccessfulHttppushInternalServerError.toStatusString,
      unsuccessfulHttppushDeviceMessageRateLimited => unsuccessfulHttppushDeviceMessageRateLimited.toStatusString,
      unsuccessfulHttppushUnknownError => unsuccessfulHttppushUnknownError.toStatusString,
      expired => expired.toStatusString,
      unsuccessfulExpiredURLEndpoint => unsuccessfulExpiredURLEndpoint.toStatusString,
      unsuccessfulBadRequest => unsuccessfulBadRequest.toStatusString,
      unsuccessfulMaxRetriesExceeded => unsuccessfulMaxRetriesExceeded.toStatusString
    )

    /**
     * This runs the full fold once to reach the Message, and then converts its TUUID id.
     */
    def messageId: UUID = TUUIDToUUID(f.message.messageId)
    /**
     * MessagePimp is applied explicitly so that its Option[UUID] commandId is used. If Message had
     * its own member with that name, that member would take precedence over the implicit
     * conversion.
     */
    def commandId: Option[UUID] = MessagePimp(f.message).commandId

    /**
     * subscriber, like messageId, commandId and sentAt, calls message and so runs the fold again
     * on each call. On a FinalizedMessage with no checked case set, each of them throws fold's
     * IllegalArgumentException.
     */
    def subscriber: Subscriber = f.message.subscriber
    /**
     * The epoch milliseconds are read in the default time zone.
     */
    def sentAt: DateTime = new DateTime(f.message.timeSentMillis)

    /**
     * This is None for every outcome other than Successful, since only Successful records a
     * completion time.
     */
    def timeCompleted: Option[DateTime] = toSuccessful.map(s => s.timeCompleted)

  }

}
