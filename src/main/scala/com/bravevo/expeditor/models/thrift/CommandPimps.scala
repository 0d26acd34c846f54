/*
 * Adds implicit extension methods to Thrift command types: dispatching on whichever variant a
 * command body holds, reading epoch-millisecond fields as Joda DateTimes, and routing a
 * SendMessage to all recipients, a named segment or an explicit subscriber list. Command.fold
 * hands the body to CommandBody.fold and passes along the command id, customer and send time. The
 * trait must be mixed into something that is also SimplePimps.
 */
package com.bravevo.expeditor.models.thrift

import java.util.UUID

import org.joda.time.DateTime
import scala.collection.JavaConversions._
import scalaz.NonEmptyList

trait CommandPimps {
  this: SimplePimps =>

  implicit class CommandPimp(command: Command) {

    def sentAt: DateTime = new DateTime(command.timeSentMillis)

    def fold[T](sendMessageHandler: (UUID, Customer, SendMessage, DateTime) => T,
                controlDripHandler: (UUID, Customer, ControlDrip, DateTime) => T,
                addDropDripSubscriberHandler: (UUID, Customer, AddDropDripSubscriber, DateTime) => T): T =
      command.body.fold(
        sendMessage => sendMessageHandler(command.commandId, command.customer, sendMessage, sentAt),
        controlDrip => controlDripHandler(command.commandId, command.customer, controlDrip, sentAt),
        addDrops    => addDropDripSubscriberHandler(command.commandId, command.customer, addDrops, sentAt)
      )
  }

  implicit class CommandBodyPimp(command: CommandBody) {

    def sendMessage: Option[SendMessage] =
      if (command.isSetSendMessage) Some(command.getSendMessage) else None

    def fold[T](sendMessageHandler: SendMessage => T,
                controlDripHandler: ControlDrip => T,
                addDropDripSubscriberHandler: AddDropDripSubscriber => T): T =
      // Variants are tested in a fixed order, so if several were set, the earliest one tested
      // wins; a body with none set throws instead of returning a value.
      if (command.isSetSendMessage) {
        sendMessageHandler(command.getSendMessage)
      } else if (command.isSetControlDrip) {
        controlDripHandler(command.getControlDrip)
      } else if (command.isSetAddDropDripSubscriber) {
        addDropDripSubscriberHandler(command.getAddDropDripSubscriber)
      } else {
        throw new IllegalArgumentException("Attempted to fold an invalid CommandBody")
      }
  }

  implicit class SendMessagePimp(sendMessage: SendMessage) {

    /**
     * Lazy, so the Java list is converted at most once per wrapper instance; a set but empty list
     * gives None, the same as an unset one.
     */
    lazy val subscribers: Option[NonEmptyList[Subscriber]] =
      if (sendMessage.isSetSubscriberList) {
        val subscribersList = sendMessage.subscriberList.toList
        subscribersList.headOption.fold(Option.empty[NonEmptyList[Subscriber]])(h => Some(NonEmptyList(h, subscribersList.tail:_*)))
      } else {
        None
      }

    /**
     * A non-empty subscriber list takes precedence over a segment name; for example, an empty list
     * with segment "x" calls segmentHandler("x"), and with neither set, allHandler runs.
     */
    def foldSubscribers[T](allHandler: () => T, segmentHandler: String => T, listHandler: NonEmptyList[Subscriber] => T): T =
      subscribers.fold(
        if (sendMessage.isSetSegmentName) {
          segmentHandler(sendMessage.getSegmentName)
        }
        else {
          allHandler()
        }
      )(listHandler)

  }

  implicit class AddDropDripSubscriberPimp(addDropDripSubscriber: AddDropDripSubscriber) {

    def changeTime: DateTime = new DateTime(addDropDripSubscriber.changeTimeMillis)
  }
}
