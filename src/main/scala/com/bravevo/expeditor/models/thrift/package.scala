package com.bravevo.expeditor.models

package thrift {

  /* Provides the thrift funnels, some of them implicit */
  object `package` extends ProvidesThriftFunnels {
    sealed trait MessageB[M] {
      val message: Message
      def messageId: TUUID = message.messageId
      def body: M
    }

    // Only accepts messages whose simple body holds a push notification
    case class PushNotificationB(message: Message) extends MessageB[PushNotification] {
      // Throws IllegalArgumentException at construction otherwise, so body reads a field already
      // checked to be set.
      require(message.body.isSetSimpleBody && message.body.getSimpleBody.isSetPushNotification)
      def body = message.body.getSimpleBody.getPushNotification
    }

    // Only accepts messages whose simple body holds an SMS-like payload
    case class SMSLikeB(message: Message) extends MessageB[SMSLike] {
      // Same guard as above: a wrapper can only be built around a matching body.
      require(message.body.isSetSimpleBody && message.body.getSimpleBody.isSetSmsLike)
      def body = message.body.getSimpleBody.getSmsLike
    }
  }

}
