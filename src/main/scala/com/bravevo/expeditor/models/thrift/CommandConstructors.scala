/*
 * Builds Command values around command bodies, such as one that sends a message. A missing command
 * ID becomes a random UUID, and a missing send time becomes the current time, stored as epoch
 * milliseconds. sendMessage takes the customer and ID first, so a partly applied call can send
 * several bodies.
 */
package com.bravevo.expeditor.models.thrift

import java.util.UUID

import org.joda.time.DateTime
import ThriftPimps._

object CommandConstructors {
  def constructCommand(
    customer:    Customer,
    commandId:   Option[UUID] = None,
    commandBody: CommandBody,
    timeSent:    Option[DateTime] = None
  ): Command = new Command(
    commandId.fold(UUID.randomUUID)(identity),
    customer,
    commandBody,
    timeSent.getOrElse(DateTime.now).getMillis
  )

  def sendMessageBody(messageBody: MessageBody, segmentName: Option[String] = None): CommandBody = {
    val sendMessage = new SendMessage(messageBody)
    // setSegmentName is called only when a name is given.
    segmentName.foreach(sendMessage.setSegmentName)
    CommandBody.sendMessage(sendMessage)
  }

  def sendMessage(
    customer:     Customer,
    commandId:    Option[UUID] = None
  )(
    messageBody:  MessageBody,
    segmentName:  Option[String] = None,
    timeSent:     Option[DateTime] = None
  ): Command = constructCommand(
    customer,
    commandId,
    sendMessageBody(messageBody, segmentName),
    timeSent
  )
}
