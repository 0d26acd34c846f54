/*
 * Pairs each incoming message with the subscriber handler that can deliver it, or with a
 * no-handler result when none fits. The handler list comes from the injected
 * SubscriberHandlerDataStore, and canHandleMessage decides fit by whether a simple body converts
 * to a push notification or an SMS-like form. The stream flow emits each left result as one
 * finalized message and each right pair as its own element.
 */
package com.bravevo.expeditor.router.sender_api

import akka.stream.scaladsl.Flow
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.router.sender_api.MessageMapper.{MessageWithHandler, NoValidHandler}

import scala.collection.JavaConversions._
import scalaz.Scalaz._
import scalaz.{NonEmptyList, \/}

object MessageMapper{
  case class MessageWithHandler(message: Message, handler: SpecificMessageHandler)
  case class NoValidHandler(message: Message)
}
class MessageMapper(subscriberHandlerDataStore: SubscriberHandlerDataStore) {

  private def mapMessagesToHandlerSimple(messageBody: SimpleMessageBody, subscriber: Subscriber) : Option[SpecificMessageHandler] = {
    import ThriftPimps._
    val subscriberHandlers = subscriberHandlerDataStore.getHandlers(subscriber)

    subscriberHandlers.find(canHandleMessage(_)(messageBody))
  }

  /**
   * Only CHROME, FIREFOX and TELEGRAM are keys, so applying this map to any other handler the
   * store returns throws instead of answering false.
   */
  private val canHandleMessage: Map[SpecificMessageHandler, SimpleMessageBody => Boolean] = Map[SpecificMessageHandler, SimpleMessageBody => Boolean](
    SpecificMessageHandler.CHROME -> {messageBody: SimpleMessageBody =>
      import ThriftPimps._
      messageBody.toPushNotification.isDefined
    },
    SpecificMessageHandler.FIREFOX -> {messageBody: SimpleMessageBody =>
      import ThriftPimps._
      messageBody.toPushNotification.isDefined
    },
    SpecificMessageHandler.TELEGRAM -> {messageBody: SimpleMessageBody =>
      import ThriftPimps._
      messageBody.toSMSLike.isDefined
    }
  )

  private def simpleHandler(message: Message): Option[MessageWithHandler] = {
    import ThriftPimps._

    // Non-simple bodies give None here; the first handler in store order that accepts the body
    // wins.
    message.body.toSimple flatMap {simpleBody =>
      subscriberHandlerDataStore.getHandlers(message.subscriber).find(canHandleMessage(_)(simpleBody)) map
        (MessageWithHandler(message, _))
    }
  }
  def simpleMessagesToSend(message: Message): NoValidHandler \/ NonEmptyList[MessageWithHandler] = {
    import ThriftPimps._

    // a simple body or the first sendable body of a send-to-first message
    val singletonMessage: Option[MessageWithHandler] = {
      // For Option, <+> keeps the left value when defined, so send-to-first is tried only when the
      // body is not simple or no handler accepts it.
      simpleHandler(message) <+> { message.body.toSendToFirst flatMap {stf =>
        val simpleBodies = stf.bodies.toList

        // The view stops mapping at the first body that finds a handler.
        simpleBodies.view.map{ sb: SimpleMessageBody =>
          val changedMessage = message.changeBody(sb.toBody)
          simpleHandler(changedMessage)
        }.find(_.isDefined).flatten
      }}
    }

    // otherwise every sendable body of a send-to-all message
    val listResult = singletonMessage.fold {
      message.body.toSendToAll.map { sta =>
        val simpleBodies = sta.bodies.toList
        simpleBodies.flatMap { sb: SimpleMessageBody =>
          simpleHandler(message.changeBody(sb.toBody)).toList
        }
      }.getOrElse(Nil)
    }(List(_))

    if(listResult.size > 0){
      NonEmptyList(listResult.head, listResult.tail: _*).right
    }else{
      NoValidHandler(message).left
    }
  }

  def flow: Flow[Message, FinalizedMessage \/ MessageWithHandler, _] = {
    import ThriftPimps._
    // mapConcat flattens, so one message may emit several elements.
    Flow[Message] mapConcat{message => simpleMessagesToSend(message).fold(l => List(new com.bravevo.expeditor.models.thrift.NoValidHandler(l.message).finalized.left), r => r.toList.map(_.right))
    }
  }
}

trait SubscriberHandlerDataStore {
  def getHandlers(subscriber: Subscriber): Seq[SpecificMessageHandler]
}
