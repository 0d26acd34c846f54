package com.bravevo.expeditor.router.sender_api

import org.joda.time.DateTime
import org.joda.time.Duration
import scala.collection.mutable

/**
  * A class that tracks messages as they are sent out for sending and become acknowledged
  *
  * It can make the messages that are not acknowledged for a certain period of time available again
  *
  * @param inFlightDuration duration for which a message is marked as being in flight
  */
class InFlightTracker[M](inFlightDuration: Duration) {

  private val messagesPresent = new mutable.HashMap[M, Option[DateTime]]()
  private val messageQueue = new mutable.Queue[M]()

  /**
    * Number of messages in the queue to be taken
    */
  def inQueue = messageQueue.size

  /**
    * Total number of messages that have not been acknowledged
    */
  def size = messagesPresent.size

  /**
    * Registers a new message as being available. If the message was already
    * registered, it returns false. Else returns true
    * @param message message to be tracked
    * @return whether message was added
    */
  def add(message: M): Boolean = {
    if (messagesPresent.contains(message)) {
      false
    } else {
      messageQueue.enqueue(message)
      messagesPresent += message -> None
      true
    }
  }

  /**
    * Make messages available that have exceeded the duration of being in flight
    */
  def resetTimedOut {
    val now = DateTime.now()
    messagesPresent.keys.foreach(message => {
      val inFlightUntil = messagesPresent(message)
      val expired       = inFlightUntil.fold(false)(_.isBefore(now))
      if (expired) {
        messagesPresent.put(message, None)
        messageQueue.enqueue(message)
      }
    })
  }

  /**
    * Tries to take a message. If there are messages available, returns that message, else None
    * @return possible message
    */
  def maybeTake: Option[M] = {
    var stop   = false
    var result = None: Option[M]

    while (messageQueue.size > 0 && !stop) {
      val message = messageQueue.dequeue()
      if (messagesPresent.contains(message) && messagesPresent(message).isEmpty) {
        stop = true
        messagesPresent.put(message, Some(DateTime.now().plus(inFlightDuration)))
        result = Some(message)
      }
    }
    result
  }

  /**
    * Acknowledges a message has been consumed
    * @param message consumed message
    */
  def acknowledge(message: M) =
    if (messagesPresent.contains(message)) {
      messagesPresent.remove(message)
    }

}
