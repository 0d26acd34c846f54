/*
 * Feeds Thrift model objects into Guava PrimitiveSinks so that equal values always write the same
 * bytes for hashing. Small funnels for ids, UTF-8 strings and customers are composed into
 * subscriber and message-body funnels. Those in turn back the Message, SendMessage and Command
 * funnels. Each funnel writes its fields in a fixed order, so reordering any step changes every
 * resulting hash.
 */
package com.bravevo.expeditor.models.thrift

import java.nio.charset.StandardCharsets

import com.vwo.oldmonk.datastructures._
import com.google.common.hash.{Funnel, PrimitiveSink}

trait ProvidesThriftFunnels {
  import ThriftPimps._

  /**
   * Writes the least-significant half before the most-significant half; swapping them would change
   * the hash of every message and command id.
   */
  implicit object TUUIDFunnel extends ComposableFunnel[TUUID] {
    def apply(tuuid: TUUID, sink: PrimitiveSink): PrimitiveSink = {
      sink
        .putLong(tuuid.leastSignificantBits)
        .putLong(tuuid.mostSignificantBits)
    }
  }

  /**
   * Private, so only this trait's funnels pick it up as the implicit String funnel.
   */
  private implicit object UTF8Funnel extends ComposableFunnel[String] {
    def apply(s: String, sink: PrimitiveSink): PrimitiveSink =
      sink.putString(s, StandardCharsets.UTF_8)
  }

  /**
   * Only the customerHash string is written, so Customer values with equal hashes funnel
   * identically.
   */
  implicit val CustomerFunnel: ComposableFunnel[Customer] =
    ProvidesToFunnel[Customer, String](_.customerHash)
      .toFunnel(UTF8Funnel)

  /**
   * Built from the customer funnel applied to the subscriber's customer, combined with the
   * subscriberId.
   */
  implicit val SubscriberFunnel: ComposableFunnel[Subscriber] =
    CustomerFunnel
      .imap[Subscriber](_.customer)
      .>\>(_.subscriberId)

  implicit object PushNotificationFunnel extends ComposableFunnel[PushNotification] {
    def apply(pushNotification: PushNotification, sink: PrimitiveSink): PrimitiveSink = {
      // The leading type tag keeps a notification from writing the same bytes as an SMS carrying
      // equal text.
      sink
        .putString("PushNotification", StandardCharsets.UTF_8)
        .putString(pushNotification.title, StandardCharsets.UTF_8)
        .putString(pushNotification.message, StandardCharsets.UTF_8)
        .putString(pushNotification.url.toString, StandardCharsets.UTF_8)
        .putString(String.valueOf(pushNotification.imageUrl), StandardCharsets.UTF_8)
        .putBoolean(pushNotification.requireInteractionFlag)
    }
  }

  implicit object SMSLikeFunnel extends ComposableFunnel[SMSLike] {
    def apply(sms: SMSLike, sink: PrimitiveSink): PrimitiveSink = {
      sink
        .putString("SMSLike", StandardCharsets.UTF_8)
        .putString(sms.message, StandardCharsets.UTF_8)
    }
  }

  implicit val SimpleMessageBodyFunnel: ComposableFunnel[SimpleMessageBody] =
    OptionFunnel(PushNotificationFunnel)
      .imap[SimpleMessageBody](_.toPushNotification)
      .>\>(_.toSMSLike)

  implicit object MessageBodyFunnel extends ComposableFunnel[MessageBody] {
    def apply(body: MessageBody, sink: PrimitiveSink): PrimitiveSink = {
      // Only one union branch is written. The "SendToAll" and "SendToFirst" tags keep a
      // one-element list apart from a plain simple body. Lists fold in order, so the same bodies
      // in another order hash differently, and an empty list writes just its tag. A body with no
      // branch set throws.
      if (body.isSetSimpleBody) {
        SimpleMessageBodyFunnel(body.getSimpleBody, sink)
      } else if (body.isSetSendToAll) {
        val staSink = sink.putString("SendToAll", StandardCharsets.UTF_8)
        val sta = body.getSendToAll
        sta.toSeq.foldLeft(staSink)((sink, body) => SimpleMessageBodyFunnel(body, sink))
      } else if (body.isSetSendToFirst) {
        val stfSink = sink.putString("SendToFirst", StandardCharsets.UTF_8)
        val stf = body.getSendToFirst
        stf.toSeq.foldLeft(stfSink)((sink, body) => SimpleMessageBodyFunnel(body, sink))
      } else {
        throw new IllegalArgumentException("cannot funnel a MessageBody with nothing set.")
      }
    }
  }

  implicit object MessageFunnel extends Funnel[Message] {
    def funnel(message: Message, sink: PrimitiveSink): Unit = {
      MessageBodyFunnel.funnel(message.body, sink)
      SubscriberFunnel.funnel(message.subscriber, sink)
      TUUIDFunnel.funnel(message.messageId, sink)
      // The command id is optional and is appended last, only when set.
      if (message.isSetCommandId) {
        TUUIDFunnel.funnel(message.getCommandId, sink)
      }
    }
  }

  implicit object SendMessageFunnel extends Funnel[SendMessage] {
    def funnel(sendMessage: SendMessage, sink: PrimitiveSink): Unit = {
      MessageBodyFunnel.funnel(sendMessage.body, sink)
      // The segment name is appended only when set, after the body.
      if (sendMessage.isSetSegmentName) {
        sink.putString(sendMessage.getSegmentName, StandardCharsets.UTF_8)
      }
    }
  }

  implicit object CommandBodyFunnel extends Funnel[CommandBody] {
    def funnel(body: CommandBody, sink: PrimitiveSink): Unit = {
      // A command body without a sendMessage writes nothing.
      if (body.isSetSendMessage) {
        SendMessageFunnel.funnel(body.getSendMessage, sink)
      }
    }
  }

  implicit object CommandFunnel extends Funnel[Command] {
    def funnel(command: Command, sink: PrimitiveSink): Unit = {
      // Fixed order: command id, then customer, then body.
      TUUIDFunnel.funnel(command.commandId, sink)
      CustomerFunnel.funnel(command.customer, sink)
      CommandBodyFunnel.funnel(command.body, sink)
    }
  }
}
