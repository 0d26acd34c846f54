/*
 * Defines the per-browser parameter records that HTTP Push senders need, and the data store
 * interfaces that look them up for a batch of subscribers. Both record types check their fields
 * when they are built, so any instance that exists has passed those checks. Lookups return a
 * two-level disjunction: a left Error fails the whole batch, while a right holds a sequence in
 * which each entry succeeds or fails on its own.
 */
package com.bravevo.expeditor.messagesender.data_store

import com.bravevo.expeditor.messagesender.data_store.HttpPushParamsDataStore.{ FirefoxHttpPushParams, GCMChromeHttpPushParams }
import com.bravevo.expeditor.messagesender.httppush.chrome.GCMSubscription
import com.bravevo.expeditor.messagesender.httppush.common.StringUtils
import com.bravevo.expeditor.messagesender.httppush.firefox.FirefoxSubscription
import com.bravevo.expeditor.models.thrift.{ Customer, Subscriber }
import scalaz.{ \/, NonEmptyList }

import scala.collection.{ Map ⇒ AnyMap }

object HttpPushParamsDataStore {
  /**
    * Represents parameters required to send HTTP Push notification to Chrome browsers
    */
  case class GCMChromeHttpPushParams(
    subscriberId: String,
    subscription: GCMSubscription,
    subscriptionEndpoint: String,
    serverGCMKey: String,
    registrationId: String
  ) {
    // Each require throws IllegalArgumentException on failure, so a record with a missing field
    // fails when it is built rather than when it is sent.
    require(StringUtils.isPresent(subscriberId), "GCMChromeHttpPushParams.subscriberId must be present")
    require(StringUtils.isPresent(subscriptionEndpoint), "GCMChromeHttpPushParams.subscriptionEndpoint must be present")
    require(StringUtils.isPresent(serverGCMKey), "GCMChromeHttpPushParams.serverGCMKey must be present")
    require(StringUtils.isPresent(registrationId), "GCMChromeHttpPushParams.registrationId must be present")
    // The subscription is only checked against null, not for its content.
    require(subscription ne null, "GCMChromeHttpPushParams.subscription must be present")
  }

  /**
    * Represents parameters required to send HTTP Push notification to Firefox web browsers
    */
  case class FirefoxHttpPushParams(
      subscriberId: String,
      var subscription: Option[FirefoxSubscription],
      subscriptionEndpoint: String,
      encryptionKey: String,
      subscriptionId: String
  ) {
    // The optional subscription is not checked, so it may be None here.
    require(StringUtils.isPresent(subscriberId), "FirefoxHttpPushParams.subscriberId must be present")
    require(StringUtils.isPresent(subscriptionEndpoint), "FirefoxHttpPushParams.subscriptionEndpoint must be present")
    require(StringUtils.isPresent(encryptionKey), "FirefoxHttpPushParams.encryptionKey must be present")
    require(StringUtils.isPresent(subscriptionId), "FirefoxHttpPushParams.subscriptionId must be present")
  }

  case class CustomerDetails(id: Int, gcmSenderToKeyMap: AnyMap[Long, String])

  /**
    * Represents data store transaction error
    */
  sealed trait Error

  case class NoSuchCustomer(customer: Customer) extends Error

  case class QueryFailure(message: String) extends Error
}

trait FirefoxHttpPushParamsDataStore {
  /**
   * Callers must handle both levels: an outer left means no results at all, while an inner left
   * marks one entry that failed even though others may still succeed.
   */
  def getFirefoxHttpPushParams(subscribers: NonEmptyList[Subscriber])
    : HttpPushParamsDataStore.Error \/ Seq[HttpPushParamsDataStore.Error \/ FirefoxHttpPushParams]
}

trait GCMChromeHttpPushParamsDataStore {
  def getGCMChromeHttpPushParams(subscribers: NonEmptyList[Subscriber])
    : HttpPushParamsDataStore.Error \/ Seq[HttpPushParamsDataStore.Error \/ GCMChromeHttpPushParams]
}
