/*
 * Builds outgoing Message envelopes for a subscriber around push-notification, SMS-like or
 * send-to-first content. Each builder first makes a body, then passes it to constructMessage,
 * which fills in the envelope defaults. Envelope and content arguments sit in separate parameter
 * lists, so the envelope can be fixed once and the content supplied later.
 */
package com.bravevo.expeditor.models.thrift

import java.net.URL
import java.util.UUID

import org.joda.time.DateTime

import scala.collection.JavaConversions._

object MessageConstructors {

  import ThriftPimps._

  def constructMessage(
    subscriber: Subscriber,
    messageId: Option[UUID] = None,
    commandId: Option[UUID],
    messageBody: MessageBody,
    timeSent: Option[DateTime] = None
  ): Message = {
    // A missing messageId becomes a fresh random UUID, so two calls with all defaults get
    // different ids. A missing timeSent becomes the current time, stored as epoch milliseconds.
    val msg = new Message(messageBody, subscriber, messageId.fold[TUUID](UUID.randomUUID)(u => u), timeSent.getOrElse(DateTime.now()).getMillis)
    // commandId is set only when present; the mutated msg is then returned.
    commandId foreach (id => msg.setCommandId(id)); msg
  }

  def pushNotificationBody(
    title: String,
    message: String,
    url: URL,
    imageUrl: Option[URL],
    isTransient: Boolean = false,
    priority: PushNotificationPriority = PushNotificationPriority.NORMAL,
    expiresAt: Option[DateTime] = None
  ): SimpleMessageBody = {
    val notification = new PushNotification(title, message, url, isTransient, priority)
    // The image URL and expiry are set only when given; expiry is stored as epoch milliseconds.
    imageUrl foreach (iu => notification.setImageUrl(iu))
    expiresAt foreach (ea => notification.setExpiresAtMillis(ea.getMillis))
    notification.toSimpleBody
  }

  def pushNotification(
    subscriber: Subscriber,
    messageId: Option[UUID] = None,
    commandId: Option[UUID] = None,
    timeSent: Option[DateTime] = None
  )( title: String,
    message: String,
    url: URL,
    imageUrl: Option[URL],
    isTransient: Boolean = false,
    priority: PushNotificationPriority = PushNotificationPriority.NORMAL,
    expiresAt: Option[DateTime] = None
  ): Message = {
    val body = pushNotificationBody(title, message, url, imageUrl, isTransient, priority, expiresAt)
    constructMessage(subscriber, messageId, commandId, body.toBody, timeSent)
  }

  def smsLikeBody(
    message: String
  ): SimpleMessageBody = new SMSLike(message).toSimpleBody

  def smsLike(
    subscriber: Subscriber,
    messageId: Option[UUID] = None,
    commandId: Option[UUID] = None,
    timeSent: Option[DateTime] = None
  )( message: String
  ): Message = {
    constructMessage(subscriber, messageId, commandId, smsLikeBody(message).toBody, timeSent)
  }

  def sendToFirst(subscriber: Subscriber,
    messageId: Option[UUID] = None,
    commandId: Option[UUID] = None,
    timeSent: Option[DateTime] = None
  )(messages: Seq[SimpleMessageBody]): Message = {
    // The messages are copied into a List for SendToFirst; an empty Seq is passed on without any
    // check here.
    val body = MessageBody.sendToFirst(new SendToFirst(messages.toList))
    constructMessage(subscriber, messageId, commandId, body, timeSent)
  }
}
