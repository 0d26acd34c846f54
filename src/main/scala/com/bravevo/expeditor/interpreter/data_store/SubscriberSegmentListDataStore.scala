package com.bravevo.expeditor.interpreter.data_store

import akka.stream.scaladsl.Source
import com.bravevo.expeditor.interpreter.data_store.SubscriberSegmentListDataStore.Error
import com.bravevo.expeditor.models.thrift.{Customer, SpecificMessageHandler, Subscriber}
import scalaz.\/

trait SubscriberSegmentListDataStore {
  /**
   * A Left means the lookup failed. The Right Source reads nothing until a consumer materializes
   * it.
   */
  def getSubscribersForSegment(customer: Customer, segmentName: String): Error \/ Source[Subscriber, _]
  /**
   * Failures are returned as a Left Error rather than thrown.
   */
  def addSubscriberToSegment(subscriber: Subscriber, segmentName: String): Error \/ Unit
  def removeSubscriberFromSegment(subscriber: Subscriber, segmentName: String): Error \/ Unit

  /**
    * Get all the subscribers saved in the database.
    */
  def getAllSubscribers(customer: Customer): Error \/ Source[Subscriber, _]

  /**
    * Add a subscription to a subscriber for a specific message handler.  The SpecificMessageHandler message should
    * completely describe the message to be sent to the subscriber, with only the subscriber info to be filled in.
    * The message should overwrite any previous messages with the same handler ID.
    */
  def addSubscription(subscriber: Subscriber, handler: SpecificMessageHandler): Error \/ Unit
  def removeSubscription(subscriber: Subscriber, handler: SpecificMessageHandler): Error \/ Unit
}

object SubscriberSegmentListDataStore {

  /**
   * Sealed, so matches on Error are checked for exhaustiveness; NoSuchCustomer and NoSuchSegment
   * are the only cases.
   */
  sealed trait Error

  case class NoSuchCustomer(customer: Customer) extends Error
  case class NoSuchSegment(segmentName: String) extends Error
}
