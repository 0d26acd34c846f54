/*
 * Loads web push delivery parameters for Chrome (GCM) and Firefox subscribers from MySQL and
 * returns them as scalaz disjunctions. For Chrome, it first looks up the customer by hash along
 * with the customer's current sender-id-to-key pairs plus a configured default pair. It then
 * queries active subscriptions for the given subscriber ids and attaches the key that matches each
 * row's sender id. The Firefox lookup instead matches the customer hash inside a single join. Both
 * reject batches that mix customers; a failed query fails the whole call, while a bad row becomes
 * a Left inside the returned sequence.
 */
package com.bravevo.expeditor.messagesender.data_store

import java.sql.ResultSet

import com.bravevo.expeditor.messagesender.data_store.HttpPushParamsDataStore.{CustomerDetails, GCMChromeHttpPushParams, _}
import com.bravevo.expeditor.messagesender.httppush.chrome.{GCMJsonProtocol, GCMSubscription}
import com.chrisstucchio.tiramisu.ParameterInjectors._
import com.chrisstucchio.tiramisu._
import com.bravevo.expeditor.messagesender.httppush.firefox.FirefoxSubscription
import com.bravevo.expeditor.models.thrift.{Customer, Subscriber}
import com.bravevo.expeditor.utils.data_store.JDBCSQLDataStore
import com.bravevo.expeditor.utils.data_store.JDBCSQLDataStore.MySql
import com.typesafe.config.ConfigFactory
import org.slf4j.LoggerFactory
import scalaz.Scalaz._
import scalaz._
import spray.json._

object ProductionHttpPushParamsDataStore extends JDBCSQLDataStore
    with GCMChromeHttpPushParamsDataStore with FirefoxHttpPushParamsDataStore {

  import GCMJsonProtocol._

  lazy protected val log = LoggerFactory.getLogger(this.getClass)

  protected def databaseConfig = ConfigFactory.load().getConfig("messagesender.httppush_params_data_store")

  protected def database = MySql

  /**
   * Read lazily from the same config block as the database settings, so a missing key fails on
   * first use rather than when the object loads.
   */
  lazy private val DefaultGCMSenderId: Long = databaseConfig.getLong("default_gcm_sender_id")

  lazy private val DefaultGCMKey: String = databaseConfig.getString("default_gcm_key")

  private def customerDetailsResultParser(result: ResultSet): (Int, Option[(Long, String)]) = {
    val customerId: Int = result.getInt("customer_id")
    // JDBC getLong yields 0, not null, for SQL NULL, so whether a pair is produced depends only on
    // gcm_key being non-null; a customer with no current customer_gcm row therefore gives None.
    val gcm = Option(result.getLong("gcm_sender_id")).flatMap({ gcmSenderId =>
      {
        Option(result.getString("gcm_key")).map((gcmSenderId, _))
      }
    })

    (customerId, gcm)
  }

  /**
   * Yields NoSuchCustomer when the hash matches no row, and QueryFailure when runRead itself
   * fails; the inner Left or Right passes through the fold unchanged.
   */
  private def getCustomerDetails(customer: Customer): Error \/ CustomerDetails = {
    runRead(conn => {
      val query = """
				select customers.id as customer_id, customer_gcm.gcm_sender_id, customer_gcm.gcm_key
				from 
					customers 
				left join 
					customer_gcm on (customers.id = customer_gcm.customer_id and customer_gcm.is_current = 1) 
				where customers.hash = ?""".sqlP(customer.customerHash)
      val result: ResultSet = query.executeQuery(conn)
      val parsedArrayBuffer = iterateResultSet(result, customerDetailsResultParser)

      val parsedArray = parsedArrayBuffer.toSeq

      // The left join gives one row per current customer_gcm entry, or exactly one row with null
      // GCM columns when there is none, so an empty result means the hash is unknown.
      if (parsedArray.length == 0) {
        NoSuchCustomer(customer).left
      } else {
        val customerId = parsedArray(0)._1
        // With duplicate sender ids, toMap keeps the last row read. The default pair is added
        // afterwards, so it overrides a stored pair with the same sender id. For example, stored
        // {A -> k1} and default D -> kd give {A -> k1, D -> kd}.
        val mapping = parsedArray.flatMap(_._2).toMap
        val mappingWithDefault = mapping + (DefaultGCMSenderId -> DefaultGCMKey) // default GCM

        CustomerDetails(customerId, mappingWithDefault).right
      }
    }).fold(
      e => new QueryFailure(e.toString).left,
      r => r
    )
  }

  /**
   * Every subscriber is compared with the head's customer hash, so a single-subscriber list always
   * passes.
   */
  private def subscribersFromSameCustomer(subscribers: NonEmptyList[Subscriber]): Boolean =
    subscribers.tail.toList.forall(_.customer.customerHash == subscribers.head.customer.customerHash)

  /**
   * Row shape held between the subscription query and the sender-id-to-key lookup that builds the
   * final params.
   */
  case class GCMChromeHttpPushParamsTempQueryResult(subscriberId: String, subscription: GCMSubscription,
    subscriptionId: String, subscriptionEndpoint: String, gcmSenderId: Long)

  /**
   * A null string column gives InvalidSubscriberResult; malformed subscription JSON throws inside
   * the for and is caught below as FailureParsingResultRow. As with getLong above, a null
   * gcm_sender_id becomes 0 instead of failing the row.
   */
  private def gCMChromeHttpPushParamsResultParser(result: ResultSet): Error \/ GCMChromeHttpPushParamsTempQueryResult = {
    try {
      val subscriberIdOpt = Option(result.getString("subscriber_id"))
      val res = for {
        subscription <- Option(result.getString("subscription")).map(_.parseJson.convertTo[GCMSubscription])
        subscriberId <- subscriberIdOpt
        subscriptionId <- Option(result.getString("subscription_id"))
        subscriptionEndpoint <- Option(result.getString("subscription_endpoint"))
        gcmSenderId <- Option(result.getLong("gcm_sender_id"))
      } yield GCMChromeHttpPushParamsTempQueryResult(subscriberId, subscription,
        subscriptionId, subscriptionEndpoint, gcmSenderId)

      res.fold[QueryFailure \/ GCMChromeHttpPushParamsTempQueryResult]({
        log.error(s"invalid result row subscriberIdOpt $subscriberIdOpt")
        QueryFailure("InvalidSubscriberResult").left
      })(_.right)
    } catch {
      case e: Exception =>
        log.error("failure parsing result row error " + e.toString())
        QueryFailure("FailureParsingResultRow: %s".format(e.toString)).left
    }
  }

  /**
   * Chrome delivery needs a key per sender id, so customer details are loaded before the
   * subscription query, and its numeric customer id is used in that query.
   */
  def getGCMChromeHttpPushParams(subscribers: NonEmptyList[Subscriber]): Error \/ Seq[Error \/ GCMChromeHttpPushParams] = {
    if (subscribersFromSameCustomer(subscribers)) {

      val customer = subscribers.head.customer

      val customerDetailsResult = getCustomerDetails(customer)

      customerDetailsResult.fold(
        error => error.left,
        customerDetails => {
          runRead(conn => {
            // The head comes first, then the tail in order. With three subscribers the IN clause
            // becomes "?,?,?", and the parameters are bound as customer id, then the three
            // subscriber ids.
            val subscriberList = subscribers.head.subscriberId :: subscribers.tail.toList.map(_.subscriberId)
            // one placeholder per subscriber id
            val query = """
							select subscription, subscriber_id, subscription_id, subscription_endpoint, gcm_sender_id 
							from subscriptions 
							where customer_id = ? and is_inactive = 0 
							     and subscription is not null and trim(both from subscription) <> '' 
							     and subscriber_id in (%s)""".format(subscriberList.map(_ => "?").mkString(","))
              .sqlP(toSqlParameter(customerDetails.id) :: subscriberList.map(id => toSqlParameter(id)): _*)
            // Only active rows with a non-blank subscription are returned, so a subscriber without
            // one is simply missing from the result rather than reported as an error.
            val result: ResultSet = query.executeQuery(conn)
            val parsedBuffer = iterateResultSet(result, gCMChromeHttpPushParamsResultParser)
            parsedBuffer.toSeq.map(entry => {
              entry.fold(
                error => error.left,
                result => {
                  // A sender id with neither a stored nor a default key fails only that row with
                  // GCMKeyNotFound; the other rows are still returned.
                  val gcmKeyOpt = customerDetails.gcmSenderToKeyMap.get(result.gcmSenderId)

                  gcmKeyOpt.fold[QueryFailure \/ GCMChromeHttpPushParams](QueryFailure("GCMKeyNotFound").left)(gcmKey =>
									GCMChromeHttpPushParams(result.subscriberId, result.subscription,
                    result.subscriptionEndpoint, gcmKey, result.subscriptionId).right)
                }
              )
            })
          }).leftMap(e => QueryFailure(e.toString))
        }
      )
    } else {
      // Returned before any database access, so a mixed batch never reaches the queries.
      QueryFailure("SubscribersShouldBeFromSameCustomer").left
    }
  }

  /**
   * Unlike the Chrome parser, unparseable subscription JSON here is logged as a warning and kept
   * as None instead of failing the row. A null subscription also becomes None, but without a
   * warning.
   */
  private def firefoxHttpPushParamsResultParser(result: ResultSet): Error \/ FirefoxHttpPushParams = {
    try {
      val subscriberIdOpt = Option(result.getString("subscriber_id"))
      val firefoxSubscriptionOpt: Option[FirefoxSubscription] = try {
        Option(result.getString("subscription")).map({
          import com.bravevo.expeditor.messagesender.httppush.firefox.FirefoxJsonProtocol._
          _.parseJson.convertTo[FirefoxSubscription]
        })
      } catch {
        case e: Exception =>
          log.warn(s"found empty subscription for row subscriberIdOpt $subscriberIdOpt error " + e.toString)
          None
      }

      val res = for {
        subscriberId <- subscriberIdOpt
        subscriptionId <- Option(result.getString("subscription_id"))
        subscriptionEndpoint <- Option(result.getString("subscription_endpoint"))
        // The encryption key is required: a row without one becomes InvalidSubscriberResult.
        encryptionKey <- Option(result.getString("encryption_key"))
      } yield FirefoxHttpPushParams(subscriberId, firefoxSubscriptionOpt,
        subscriptionEndpoint, encryptionKey, subscriptionId)

      res.fold[QueryFailure \/ FirefoxHttpPushParams]({
        log.error(s"invalid result row subscriberIdOpt $subscriberIdOpt")
        QueryFailure("InvalidSubscriberResult").left
      })(_.right)
    } catch {
      case e: Exception =>
        log.error("failure parsing result row error " + e.toString())
        QueryFailure("FailureParsingResultRow: %s".format(e.toString)).left
    }
  }

  /**
   * There is no separate customer lookup, so an unknown customer hash yields an empty sequence
   * instead of NoSuchCustomer.
   */
  def getFirefoxHttpPushParams(subscribers: NonEmptyList[Subscriber]): Error \/ Seq[Error \/ FirefoxHttpPushParams] = {
    if (subscribersFromSameCustomer(subscribers)) {

      val customer = subscribers.head.customer
      runRead(conn => {
        // The parameters are bound as the customer hash, then the subscriber ids in list order,
        // matching the "?" placeholders in the query.
        val subscriberList = subscribers.head.subscriberId :: subscribers.tail.toList.map(_.subscriberId)
        // one placeholder per subscriber id
        val query = """
					select subscriptions_firefox.subscription, subscriptions_firefox.subscriber_id, subscriptions_firefox.subscription_id, subscriptions_firefox.subscription_endpoint, subscriptions_firefox.encryption_key 
					from customers inner join subscriptions_firefox on customers.id = subscriptions_firefox.customer_id  
					where customers.hash = ? and is_inactive = 0 and subscriptions_firefox.subscriber_id in (%s)""".format(subscriberList.map(_ => "?").mkString(","))
          .sqlP(toSqlParameter(customer.customerHash) :: subscriberList.map(id => toSqlParameter(id)): _*)
        val result: ResultSet = query.executeQuery(conn)
        val parsedBuffer = iterateResultSet(result, firefoxHttpPushParamsResultParser)
        // Rows come back in database order and are not matched against the input list, so callers
        // must use each entry's subscriber id to tell which subscriber it belongs to.
        parsedBuffer.toSeq
      }).leftMap(e => QueryFailure(e.toString))
    } else {
      QueryFailure("SubscribersShouldBeFromSameCustomer").left
    }
  }
}
