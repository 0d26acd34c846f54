/*
 * Stores and reads customers, subscribers, segments, handler subscriptions, commands, finalized
 * messages and drip campaigns in one PostgreSQL database. Queries run through JDBCSQLDataStore's
 * runRead and runWrite helpers, which hand back either the thrown exception or the block's result.
 * Rows are found through implicit ref types that turn a Customer, Subscriber or Command into SQL
 * yielding its primary key, so callers pass model objects rather than numeric ids. Command,
 * message and drip bodies are Thrift-serialized and encrypted with the owning customer's key
 * before storage, and decrypted with it on the way back. Bulk reads return Akka Sources over an
 * open read-only connection, while a Guava cache keeps subscriber handler lists between writes.
 */
package com.bravevo.expeditor.data_store

import java.io.ByteArrayInputStream
import java.sql.{PreparedStatement, ResultSet}
import java.util.UUID

import akka.stream.scaladsl.Source
import com.chrisstucchio.tiramisu._
import com.chrisstucchio.tiramisu.sqlref._
import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.bravevo.expeditor.drip_campaigns.DripCampaignDataStore
import com.bravevo.expeditor.interpreter.data_store.{CommandFinalizationDataStore, CustomerDataStore, FullCustomer, SubscriberSegmentListDataStore}
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.router.data_store.MessageResultDB
import com.bravevo.expeditor.router.sender_api.SubscriberHandlerDataStore
import com.bravevo.expeditor.utils.data_store.{GlobalEncryption, JDBCSQLDataStore, TransactionalConnectionWithCommitHooks}
import com.bravevo.expeditor.utils.stream._
import com.bravevo.expeditor.utils.{HasThriftSerializer, Metrics}
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.commons.io.IOUtils
import org.joda.time.{DateTime, Duration}
import org.postgresql.util.PSQLException
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scalaz.\/
import scalaz.Scalaz.ToEitherOps

object ProductionDataStore extends SubscriberSegmentListDataStore with CommandFinalizationDataStore with HasThriftSerializer
  with MessageResultDB with SubscriberHandlerDataStore with DripCampaignDataStore with CustomerDataStore with Metrics
  with JDBCSQLDataStore {

  import ThriftPimps._

  protected lazy val log = LoggerFactory.getLogger(this.getClass)

  lazy val encryptionConfig = ConfigFactory.load().getConfig("router.data_store.encryption")

  protected val metricPrefix = "production_data_store"
  
  protected val database = JDBCSQLDataStore.Postgresql

  protected val databaseConfig: Config = ConfigFactory.load.getConfig("router.data_store")

  // Loads the PostgreSQL JDBC driver class when this object is first initialised, so the driver is
  // registered before any connection is opened.
  Class.forName("org.postgresql.Driver")

  /**
   * Renders a Customer's key as a parenthesized subquery on customer_hash, so a Customer needs
   * only its hash in memory. A scalar subquery that matches no row yields NULL in SQL, which is
   * how an unknown customer later shows up as a NOT NULL failure on customer_id.
   */
  implicit object CustomerIdRefType extends PolymorphicRefType[Customer] {
    def table = new SqlTable("customers", "id")
    def pkClause(ref: Customer) = sql" (SELECT id FROM customers WHERE customer_hash = ${ref.customerHash}) "
  }

  /**
   * Matches subscriber_id together with the nested customer key subquery, so the same
   * subscriber_id under another customer resolves to a different row or to NULL.
   */
  implicit object SubscriberIdRefType extends PolymorphicRefType[Subscriber] {
    def table = new SqlTable("subscribers", "id")
    def pkClause(ref: Subscriber) = sql" (SELECT id FROM subscribers WHERE subscriber_id = ${ref.subscriberId} " +
      sql" AND customer_id = " + ref.customer.pk + sql") "
  }

  /**
   * Commands are keyed by their uuid column, so the key is the command id itself cast to uuid and
   * no lookup runs. TUUIDToUUID converts the Thrift id first.
   */
  implicit object CommandIdRefType extends PolymorphicRefType[Command] {
    def table = new SqlTable("commands", "uuid")
    def pkClause(ref: Command) = sql" (${TUUIDToUUID(ref.commandId).toString}::uuid) "
  }

  /**
   * Lets Array[Byte] values be interpolated into sql strings; each array is bound as a binary
   * stream whose length is the array size.
   */
  implicit object ArrayParameter extends ParameterInjector[Array[Byte]] {
    override def setParam(position: Int, value: Array[Byte], statement: PreparedStatement): Unit = {
      statement.setBinaryStream(position, new ByteArrayInputStream(value), value.size)
    }
  }

  /**
   * Holds up to 1024 subscribers' handler lists. addSubscription and removeSubscription drop a
   * subscriber's entry once their change is committed, so the next getHandlers reads it again.
   */
  private val handlerCache: LoadingCache[Subscriber, Seq[SpecificMessageHandler]] = CacheBuilder.newBuilder()
    .maximumSize(1024)
    .build(
      new CacheLoader[Subscriber, Seq[SpecificMessageHandler]]() {
        // Runs only on a cache miss, so this miss counter together with getHandlers.calls gives
        // the hit rate. Each stored handler_id is turned back into the Thrift enum with
        // findByValue.
        def load(subscriber: Subscriber): Seq[SpecificMessageHandler] = {
          counter("getHandlers.cache_miss").inc()
          val query = sql"SELECT handler_id FROM subscriber_handlers WHERE subscriber_id = " + subscriber.pk
          val queryResult = runRead { implicit conn =>
            val resultSet = query.executeQuery()
            iterateResultSet(resultSet, rs =>
              SpecificMessageHandler.findByValue(rs.getInt("handler_id"))
            ).toList
          }

          // A failed read is thrown to the caller of getHandlers; Guava caches no value for it.
          queryResult.fold(e => throw e, handlersIterator => handlersIterator.toSeq)
        }
      }
    )

  //////////////
  // Customer //
  //////////////
  override def getFullCustomer(customer: Customer, requireActive: Boolean = false): Option[FullCustomer] = {
    // A missing row throws inside runRead, and the fold below turns that, like any other read
    // failure, into None. Example: a customer with quota 500 and is_active false gives
    // Some(FullCustomer(customer, 500, false)) when requireActive is false, but None when it is
    // true.
    runRead { implicit conn =>
      val query = sql"SELECT subscriber_quota, is_active FROM customers WHERE id=" + customer.pk
      val resultSet = query.executeQuery()
      if(resultSet.next()) {
        val isActive = resultSet.getBoolean("is_active")
        if (isActive || !requireActive) {
          Some(FullCustomer(
            customer,
            resultSet.getLong("subscriber_quota"),
            isActive
          ))
        } else {
          None
        }
      } else {
        throw new IllegalArgumentException("No such customer")
      }
    } fold(
      e => None,
      optFullCustomer => optFullCustomer
    )
  }

  override def setFullCustomer(fullCustomer: FullCustomer): Unit = {
    runWrite { implicit conn =>
      // The helper is given the insert, an update and the name of the unique key on customer_hash;
      // the inserted and update counters record which branch ran. The update finds its row through
      // customer.pk, the same hash lookup.
      executeInsertHandleConstraintError(
        { implicit conn =>
          val createCustomerQuery = sql"INSERT INTO customers (customer_hash, subscriber_quota, is_active) VALUES (${fullCustomer.customerHash}, ${fullCustomer.subscriberQuota}, ${fullCustomer.isActive})"
          createCustomerQuery.executeUpdate()
          counter("setFullCustomer.inserted").inc()
        }, { implicit conn =>
          val updateCustomerQuery = sql"UPDATE customers SET subscriber_quota = ${fullCustomer.subscriberQuota}, is_active = ${fullCustomer.isActive} WHERE id = " + fullCustomer.customer.pk
          updateCustomerQuery.executeUpdate()
          counter("setFullCustomer.update").inc()
        }, "customers_customer_hash_key")
    }
  }

  //////////////////////////////////////////
  // SubscriberSegmentListDataStore Stuff //
  //////////////////////////////////////////
  override def getAllSubscribers(customer: Customer): SubscriberSegmentListDataStore.Error \/ Source[Subscriber, _] = {
    // Only active customers are streamed: getFullCustomer with requireActive yields None for an
    // unknown customer and for an inactive one, and both become NoSuchCustomer on the left.
    counter("getAllSubscribers.calls").inc()

    getFullCustomer(customer, requireActive = true).fold({
      counter("getAllSubscribers.missing_customer").inc()
      SubscriberSegmentListDataStore.NoSuchCustomer(customer).left[Source[Subscriber, _]]
    }) ((fullCustomer:FullCustomer) => {
      // The connection is opened directly rather than inside runRead because it must outlive this
      // call. Once the query succeeds, the connection and result set pass to sqlSourceActor; this
      // code closes the connection only when executeQuery throws.
      val conn = getReadOnlyConnection
      // The quota caps the rows streamed: with subscriber_quota 500 and 800 stored subscribers, at
      // most 500 are emitted, and which 500 is left to the database since there is no ORDER BY.
      val query = sql"SELECT subscriber_id FROM subscribers WHERE customer_id = " + customer.pk +
        sql" LIMIT ${fullCustomer.subscriberQuota}"
      val resultSet = try query.executeQuery()(conn) catch { case e: Exception => conn.close(); throw e }

      counter("getAllSubscribers.ran_query.success").inc()

      sqlSourceActor(conn, resultSet) { rs =>
        counter("getAllSubscribers.ran_query.rows_returned").inc()
        // Each row becomes a Subscriber under the caller's Customer object, not one rebuilt from
        // the database.
        AccountConstructors.subscriber(rs.getString("subscriber_id"), customer)
      }.right[SubscriberSegmentListDataStore.NoSuchCustomer]
    })
  }

  /**
   * Same active-customer check, quota limit and connection hand-off as getAllSubscribers, applied
   * to the members of one named segment.
   */
  override def getSubscribersForSegment(customer: Customer, segmentName: String): SubscriberSegmentListDataStore.Error \/ Source[Subscriber, _] = {
    counter("getSubscribersForSegment.calls").inc()

    getFullCustomer(customer, requireActive = true).fold {
      counter("getSubscribersForSegment.missingCustomer").inc()
      SubscriberSegmentListDataStore.NoSuchCustomer(customer).left[Source[Subscriber, _]]
    } { (fullCustomer:FullCustomer) =>
      val conn = getReadOnlyConnection
      // The segment is looked up by name within this customer. If no such segment exists the
      // subquery is NULL, the equality matches no row, and the result is an empty stream on the
      // right rather than an error.
      val query =
        sql"""SELECT s.subscriber_id FROM subscribers AS s
                                             INNER JOIN subscriber_segments AS ss ON s.id = ss.subscriber_id
                                WHERE ss.segment_id = (SELECT id FROM segments WHERE name=$segmentName""" +
          sql""" AND customer_id=""" + customer.pk + sql""") LIMIT ${fullCustomer.subscriberQuota}"""
      val resultSet = try query.executeQuery()(conn) catch { case e: Exception => conn.close(); throw e }

      counter("getSubscribersForSegment.ran_query.success").inc()

      sqlSourceActor(conn, resultSet) { rs =>
        counter("getSubscribersForSegment.ran_query.rows_returned").inc()
        AccountConstructors.subscriber(rs.getString("subscriber_id"), customer)
      }.right[SubscriberSegmentListDataStore.NoSuchCustomer]
    }
  }

  override def addSubscriberToSegment(subscriber: Subscriber, segmentName: String): SubscriberSegmentListDataStore.Error \/ Unit = timeit("addSubscriberToSegment") {
    // Both inserts share one write transaction, and their order matters: the membership insert
    // finds the segment through a name subquery, so the segment row must exist first. A unique-key
    // clash on either insert is counted rather than raised, so repeating a call with the same
    // subscriber and segment changes nothing.
    runWrite { implicit conn =>
      executeInsertIgnoreConstraintError(
        c => {
          // A segment name already present for this customer hits segments_customer_id_name_key;
          // the helper then yields an empty result, counted as segment_alreadyPresent.
          val createSegmentQuery = sql"INSERT INTO segments (name, customer_id) VALUES ($segmentName, " + subscriber.customer.pk + sql")"
          createSegmentQuery.executeUpdate()(c)
        },
        "segments_customer_id_name_key"
      ).fold(
        counter("addSubscriberToSegment.segment_alreadyPresent").inc()
      )(
        newId => counter("addSubscriberToSegment.segment_added").inc()
      )

      executeInsertIgnoreConstraintError(
        c => {
          val createSubscriberSegmentQuery = sql"INSERT INTO subscriber_segments (subscriber_id, segment_id) VALUES (" + subscriber.pk +
            sql", (SELECT id FROM segments WHERE name=$segmentName AND customer_id=" + subscriber.customer.pk + sql"))"
          createSubscriberSegmentQuery.executeUpdate()(c)
        },
        "subscriber_segments_segment_id_subscriber_id_key"
      ).fold(
        counter("addSubscriberToSegment.already_in_segment").inc()
      )(
        newId => counter("addSubscriberToSegment.subscriber_added").inc()
      )
    }.fold(e => throw e, _ => ().right[SubscriberSegmentListDataStore.Error])
  }

  override def removeSubscriberFromSegment(subscriber: Subscriber, segmentName: String): SubscriberSegmentListDataStore.Error \/ Unit = timeit("removeSubscriberFromSegment") {
    runWrite { implicit conn =>
      // Removing a subscriber who is not in the segment, or naming a segment that does not exist,
      // deletes zero rows.
      val query = sql"DELETE FROM subscriber_segments WHERE subscriber_id=" + subscriber.pk +
        sql" AND segment_id = (SELECT id FROM segments WHERE name=$segmentName AND customer_id=" + subscriber.customer.pk + sql")"
      query.executeUpdate()
    }.fold(_ => ???, _ => ().right[SubscriberSegmentListDataStore.Error])
  }

  ////////////////////////////////////////
  // Subscriber Handler Data Store Stuff//
  ////////////////////////////////////////
  override def addSubscription(subscriber: Subscriber, handler: SpecificMessageHandler): SubscriberSegmentListDataStore.Error \/ Unit = {
    // Creates the subscriber row if needed, then links the handler, both in one transaction.
    // Duplicates of either are ignored, so subscribing twice leaves one link; the result of the
    // second insert is not inspected.
    runWrite { implicit conn =>
      counter("addSubscriber.calls").inc()

      executeInsertIgnoreConstraintError(
        c => {
          val subscriberQuery = sql"INSERT INTO subscribers (subscriber_id, customer_id) VALUES (${subscriber.subscriberId}, " +
            subscriber.customer.pk + sql")"
          subscriberQuery.executeUpdate()(c)
        },
        "subscribers_subscriber_id_key"
      ).fold(
        counter("addSubscriber.alreadyPresent").inc()
      )(
        newId => counter("addSubscriber.added").inc()
      )

      executeInsertIgnoreConstraintError(
        c => {
          val subscriberHandlerQuery = sql"INSERT INTO subscriber_handlers (subscriber_id, handler_id) VALUES (" +
            subscriber.pk + sql", ${handler.getValue})"
          subscriberHandlerQuery.executeUpdate()(c)
        },
        "subscriber_handlers_subscriber_id_handler_id_key"
      )

      ().right[SubscriberSegmentListDataStore.Error]
    }.fold(
      e => {
        // An unknown customer makes customer.pk a NULL subquery, so the subscribers insert breaks
        // the NOT NULL rule on customer_id. Only that case maps to NoSuchCustomer; every other
        // failure is rethrown.
        e match {
          case err: PSQLException => {
            val errorMessage = err.getServerErrorMessage
            // Matches the start that the older and the newer (PostgreSQL 13+) wordings share; any other
            // message falls through to the rethrow.
            if (errorMessage.getMessage.startsWith("null value in column \"customer_id\"")) {
              counter("addSubscriber.invalid_customer_error").inc()
              SubscriberSegmentListDataStore.NoSuchCustomer(subscriber.customer).left[Unit]
            } else {
              throw err // Some other database error, re-throw it
            }
          }
          case err => { // Something else is wrong, just re-throw whatever this is.
            throw err
          }
        }
      },
      r => {
        // Invalidation happens only after runWrite has returned a success, so a failed write
        // leaves the cached handler list untouched.
        handlerCache.invalidate(subscriber)
        r
      })
  }

  override def removeSubscription(subscriber: Subscriber, handler: SpecificMessageHandler): SubscriberSegmentListDataStore.Error \/ Unit = {
    runWrite { implicit conn =>
      counter("removeSubscriber.calls").inc()

      // Deleting a link that does not exist still counts as a success and still invalidates the
      // cache entry, which only costs one extra read on the next getHandlers.
      val query = sql"DELETE FROM subscriber_handlers WHERE subscriber_id = " + subscriber.pk +
        sql" AND handler_id = ${handler.getValue}"
      query.execute()

      ().right[SubscriberSegmentListDataStore.Error]
    }.fold(e => throw e, r => {
      counter("removeSubscriber.successes").inc()
      handlerCache.invalidate(subscriber)
      r
    })
  }

  //////////////
  // Commands //
  //////////////
  override def getCommands(startDate: Option[DateTime]): Source[CommandFinalizationDataStore.Status, _] = {
    // With no startDate every command is returned; otherwise only those completed after it. The
    // WHERE clause is appended after the joins, so it must remain the last part of the statement.
    val query =
      sql"""SELECT c.status AS status, c.command AS command, c.messages_to_send AS messages_to_send, cust.customer_hash AS customer_hash
                          FROM commands AS c
                          INNER JOIN customers AS cust ON c.customer_id = cust.id
                          """ + startDate.fold(sql"") { sd =>
        sql"WHERE completed_at > $sd"
      }
    // As in the subscriber streams, the connection goes to sqlSourceActor with the result set and
    // is closed here only when the query itself fails.
    val conn = getReadOnlyConnection
    val resultSet = try query.executeQuery()(conn) catch { case e: Exception => conn.close(); throw e }
    sqlSourceActor(conn, resultSet) { rs: ResultSet =>
      val status = rs.getString("status")
      // The stored command is encrypted with the owning customer's key, found through the joined
      // customer_hash, and must be decrypted before the Thrift deserializer fills a fresh Command.
      val encryptedCommand = IOUtils.toByteArray(rs.getBinaryStream("command"))
      val decryptedBytes = GlobalEncryption.getCustomerEncrypter(resultSet.getString("customer_hash"))
        .decrypt(encryptedCommand)
      val command = new Command
      thriftDeserializer.deserialize(command, decryptedBytes)
      // These four names are the ones writeCommandStatus stores; a value with no case makes the
      // Scala match throw MatchError. messages_to_send is read only for success.
      status match {
        case "success" => CommandFinalizationDataStore.Success(command, rs.getLong("messages_to_send"))
        case "no_such_segment" => CommandFinalizationDataStore.NoSuchSegment(command)
        case "no_such_customer" => CommandFinalizationDataStore.NoSuchCustomer(command)
        case "duplicate_command" => CommandFinalizationDataStore.DuplicateCommand(command)
      }
    }
  }

  override def writeCommandStatus(commandStatus: CommandFinalizationDataStore.Status): Unit = {
    counter("writeCommandStatus.calls").inc()
    val command = commandStatus.command
    val customer = command.customer
    // The status name serves as the command_status enum literal in the insert and as a metrics
    // suffix, so it must match both the database enum and the names getCommands reads back.
    val statusName = commandStatus match {
      case s: CommandFinalizationDataStore.Success => "success"
      case s: CommandFinalizationDataStore.NoSuchSegment => "no_such_segment"
      case s: CommandFinalizationDataStore.NoSuchCustomer => "no_such_customer"
      case s: CommandFinalizationDataStore.DuplicateCommand => "duplicate_command"
    }
    counter("writeCommandStatus.statuses_seen." + statusName).inc()
    // Only Success carries a count; every other status stores 0. Example: Success with 1200
    // messages stores 1200, while NoSuchSegment stores 0.
    val messageCount = commandStatus match {
      case s: CommandFinalizationDataStore.Success => s.messageCount
      case _ => 0L
    }

    val serializedCommand = GlobalEncryption.getCustomerEncrypter(commandStatus.command.customer.customerHash)
      .encrypt(thriftSerializer.serialize(commandStatus.command))

    // created_at is the command's own sentAt, while completed_at is the time of this write.
    val query = sql"INSERT INTO commands (uuid, customer_id, status, created_at, completed_at, command, messages_to_send) VALUES (${TUUIDToUUID(command.commandId).toString}::uuid, " +
      customer.pk + sql", $statusName::command_status, ${command.sentAt}, ${DateTime.now}, $serializedCommand, $messageCount)"

    // A failed insert, such as writing the same command uuid twice, is logged and counted but not
    // thrown to the caller.
    runWrite { implicit conn =>
      query.executeUpdate()
      counter("writeCommandStatus.success").inc()
    } fold (
      e => {
          log.warn("Could not insert failure into DB, probably because it was already there. Message was {}, commandStatus was {}.",
            Array[AnyRef](command.commandId, e): _*)
          counter("writeCommandStatus.failure").inc()
      },
      x => x
    )
  }

  override def writeFinalizedMessage(message: FinalizedMessage): Unit = {
    runWrite { implicit conn =>
      counter("writeFinalizedMessage.calls").inc()
      val status = message.toStatusString
      counter("writeFinalizedMessage.statuses_seen." + status).inc()
      val messageBytes = GlobalEncryption.getCustomerEncrypter(message.subscriber.customer.customerHash)
        .encrypt(thriftSerializer.serialize(message.message))

      // A message with no timeCompleted is treated as completing now, but only for the lag metric;
      // the stored completed_at is the database's NOW() either way.
      val completionTime = message.timeCompleted.getOrElse(DateTime.now)

      // Lag runs from sentAt to completion in milliseconds: sent at 10:00:00.000 and completed at
      // 10:00:02.500 records 2500 in the histogram.
      val duration = new Duration(message.sentAt, completionTime).getMillis

      histogram("writeFinalizedMessage.send_completed_lag_millis").update(duration)

      // A message outside any command stores NULL for command_uuid; otherwise its id is cast to
      // uuid.
      val query = sql"""INSERT INTO messages (uuid, command_uuid, subscriber_id, status, created_at, completed_at, message) VALUES (${message.messageId.toString}::uuid, """ +
        message.commandId.fold(sql"NULL")(i => sql"(${i.toString}::uuid)") +
        sql""", """ + message.subscriber.pk + sql""", $status::message_status, ${message.sentAt}, NOW(), $messageBytes)"""

      // SQL errors are caught inside the write block, so runWrite sees a normal return and the
      // caller is not told the insert failed.
      try {
        query.executeUpdate()
        counter("writeFinalizedMessage.successes").inc()
      } catch {
        case e: PSQLException => {
          val errorMessage = e.getServerErrorMessage

          // The server's error fields classify the failure: an unknown subscriber or customer
          // makes subscriber.pk NULL, reported on the subscriber_id column with no constraint,
          // while a repeated message id is reported under messages_pkey with no column. Anything
          // else is logged as unknown.
          val column = errorMessage.getColumn
          val constraint = errorMessage.getConstraint

          (column, constraint) match {
            case ("subscriber_id", null) => { // NOT NULL constraint error for subscriber_id
              log.warn("Attempted to finalize a message for a nonexistent subscriber or customer {}", message)
              counter("writeFinalizedMessage.error.nonexistent_subscriber_or_customer").inc()
            }
            case (null, "messages_pkey") => { // Duplicate primary key
              log.warn("Attempted to finalize a message that was already there {}", message)
              counter("writeFinalizedMessage.error.already_finalized").inc()
            }
            case _ => {
              log.error("Attempted to finalize a message but ran into an unknown SQL error {}", e)
              counter("writeFinalizedMessage.error.unknown").inc()
            }
          }
        }
      }
    }
  }

  override def getFinalizedMessagesSince(startDate: DateTime): Source[FinalizedMessage, _] = {
    // Joins through subscribers to customers for the customer_hash whose key decrypts each
    // message; status is cast to varchar so it reads back as the enum's name.
    val query = sql"""SELECT m.status::varchar, m.completed_at, m.message, c.customer_hash
                        FROM messages AS m
                        INNER JOIN subscribers AS s ON m.subscriber_id = s.id
                        INNER JOIN customers AS c ON s.customer_id = c.id
                      WHERE m.completed_at > $startDate"""
    val conn = getReadOnlyConnection
    val resultSet = try query.executeQuery()(conn) catch { case e: Exception => conn.close(); throw e }

    sqlSourceActor(conn, resultSet) { rs =>
      val messageBytes = GlobalEncryption.getCustomerEncrypter(resultSet.getString("customer_hash"))
        .decrypt(IOUtils.toByteArray(rs.getBinaryStream("message")))

      // The stored bytes are the serialized Message, so a fresh one is filled by the deserializer
      // before the status name picks the finalized wrapper.
      val message = new Message
      thriftDeserializer.deserialize(message, messageBytes)
      val timeCompleted = new DateTime(rs.getTimestamp("completed_at"))
      val status = rs.getString("status")
      // Names must match the message_status values that writeFinalizedMessage stores via
      // toStatusString. Only Successful keeps the completion time, in epoch milliseconds; an
      // unmatched name throws IllegalArgumentException.
      status match {
        case "Successful" => new Successful(message, timeCompleted.getMillis).finalized
        case "RejectedDuplicateMessage" => new RejectedDuplicateMessage(message).finalized
        case "RejectedRateLimited" => new RejectedRateLimited(message).finalized
        case "NoValidHandler" => new NoValidHandler(message).finalized
        case "UnsuccessfulHttppushGetParamFailed" => new UnsuccessfulHttppushGetParamFailed(message).finalized
        case "UnsuccessfulHttppushPayloadEncryptionFailed" => new UnsuccessfulHttppushPayloadEncryptionFailed(message).finalized
        case "UnsuccessfulHttppushInternalError" => new UnsuccessfulHttppushInternalError(message).finalized
        case "UnsuccessfulHttppushMissingRegistrationToken" => new UnsuccessfulHttppushMissingRegistrationToken(message).finalized
        case "UnsuccessfulHttppushInvalidRegistrationToken" => new UnsuccessfulHttppushInvalidRegistrationToken(message).finalized
        case "UnsuccessfulHttppushUnregisteredDevice" => new UnsuccessfulHttppushUnregisteredDevice(message).finalized
        case "UnsuccessfulHttppushAuthenticationError" => new UnsuccessfulHttppushAuthenticationError(message).finalized
        case "UnsuccessfulHttppushMismatchSenderId" => new UnsuccessfulHttppushMismatchSenderId(message).finalized
        case "UnsuccessfulHttppushInternalServerError" => new UnsuccessfulHttppushInternalServerError(message).finalized
        case "UnsuccessfulHttppushDeviceMessageRateLimited" => new UnsuccessfulHttppushDeviceMessageRateLimited(message).finalized
        case "UnsuccessfulHttppushUnknownError" => new UnsuccessfulHttppushUnknownError(message).finalized
        case "Expired" => new Expired(message).finalized
        case "UnsuccessfulExpiredURLEndpoint" => new UnsuccessfulExpiredURLEndpoint(message).finalized
        case "UnsuccessfulBadRequest" => new UnsuccessfulBadRequest(message).finalized
        case "UnsuccessfulMaxRetriesExceeded" => new UnsuccessfulMaxRetriesExceeded(message).finalized
        case _ => throw new IllegalArgumentException("This Status is invalid")
      }
    }
  }

  /**
   * Every call is counted here and misses are counted in the loader, so 100 calls with 7 misses
   * means 93 answers came from the cache.
   */
  override def getHandlers(subscriber: Subscriber): Seq[SpecificMessageHandler] = {
    counter("getHandlers.calls").inc()
    handlerCache.get(subscriber)
  }

  override def getCommandStatus(commandId: UUID): Exception \/ CommandStatistics = timeit("getCommandStatus") {
    // runRead's result, exception or statistics, is returned as is, so a missing command arrives
    // as NoSuchCommand on the left rather than as a throw. The connection is passed to each query
    // explicitly.
    runRead { conn =>
      val cs = new CommandStatistics
      val commandResultQuery = sql"""SELECT uuid, status::varchar AS status, created_at, completed_at, command, cust.customer_hash as customer_hash
                                         FROM commands AS c
                                         INNER JOIN customers AS cust ON c.customer_id = cust.id
                                       WHERE uuid=${commandId.toString}::uuid"""
      // At most one row is read, since uuid is the key of the commands table.
      val resultSet = commandResultQuery.executeQuery()(conn)
      if (resultSet.next()) {
        cs.setCommandId(commandId)
        cs.setTimeSentMillis(new DateTime(resultSet.getTimestamp("created_at")).getMillis())
        cs.setTimeCompletedMillis(new DateTime(resultSet.getTimestamp("completed_at")).getMillis())
        val encryptedCommand = IOUtils.toByteArray(resultSet.getBinaryStream("command"))
        val decryptedBytes = GlobalEncryption.getCustomerEncrypter(resultSet.getString("customer_hash"))
          .decrypt(encryptedCommand)
        val command = new Command
        thriftDeserializer.deserialize(command, decryptedBytes)
        cs.setBody(command.body)
        cs.setStatus(resultSet.getString("status"))
        // The first result set is closed before the count query runs on the same connection.
        resultSet.close()

        val queryCounts = sql"SELECT COUNT(*) AS status_count, status FROM messages WHERE command_uuid=${commandId.toString}::uuid GROUP BY status;"
        val resultSetCounts = queryCounts.executeQuery()(conn)
        // Builds a status-to-count map boxed as java.lang.Long for the Thrift field: 10 Successful
        // and 2 Expired messages give Successful -> 10 and Expired -> 2. A command with no
        // messages gets an empty map.
        val countMap = iterateResultSet(resultSetCounts, rs => (rs.getString("status"), rs.getLong("status_count"))).toSeq.toMap
          .mapValues(x => new java.lang.Long(x))

        resultSetCounts.close()
        cs.setMessageStatusCount(countMap.asJava)
        cs
      }
      else {
        counter("getCommandStatus.noSuchCommand").inc()
        throw new NoSuchCommand()
      }
    }
  }

  /////////////////////
  // Drip campaigns //
  /////////////////////
  override def setDrip(customer: Customer, drip: DripCampaign): Unit = {
    // One transaction: make sure the campaign row exists, refuse it if another customer owns it,
    // retire the current messages, then insert the new set. Old messages are kept with is_active
    // FALSE rather than deleted, and reads filter on is_active, so only the latest set is live.
    runWrite { implicit conn =>
      val dripId: UUID = drip.campaignId
      // A campaign_id already present hits drip_campaigns_pkey and is counted as alreadyPresent,
      // which lets setDrip replace the messages of an existing campaign.
      executeInsertIgnoreConstraintError(
        c => {
          val createDripQuery = sql"INSERT INTO drip_campaigns (campaign_id, created_at, customer_id) VALUES (${dripId.toString}::uuid, NOW(), " +
            customer.pk + sql")"
          createDripQuery.executeUpdate()(c)
        },
        "drip_campaigns_pkey"
      ).fold(
        counter("createDrip.alreadyPresent").inc()
      )(
        newId => counter("createDrip.added").inc()
      )

      // Another customer's campaign id is refused here, before its messages are touched.
      val ownerQuery = sql"SELECT campaign_id FROM drip_campaigns WHERE campaign_id = ${dripId.toString}::uuid AND customer_id = " + customer.pk
      if (iterateResultSet(ownerQuery.executeQuery(), _ => ()).isEmpty) throw new IllegalArgumentException("No such campaign for this customer")

      val deleteQuery = sql"UPDATE drip_campaign_messages SET is_active = FALSE WHERE campaign_id = ${dripId.toString}::uuid"

      deleteQuery.executeUpdate()

      // Each body is serialized and encrypted with this customer's key. An empty message list
      // leaves the campaign with no active messages, which getDripImpl reports as None.
      drip.messages.asScala.foreach { dm =>
        val messageId: UUID = dm.dripMessageId
        val serializedMessageBody = GlobalEncryption.getCustomerEncrypter(customer.customerHash)
          .encrypt(thriftSerializer.serialize(dm.messageBody))
        val query = sql"""INSERT INTO drip_campaign_messages (drip_message_id, campaign_id, delay_in_seconds, message_body) VALUES (${messageId.toString}::uuid, ${dripId.toString()}::uuid, ${dm.delayInSeconds}, ${serializedMessageBody})"""
        query.executeUpdate()
      }
    }
  }

  override def deleteDrip(customer: Customer, campaignId: UUID): Unit = {
    runWrite { implicit conn =>
      // The campaign row is kept with deleted_at set. Only scheduled messages not yet sent are
      // deleted, so send history stays. Another customer's campaign id changes nothing.
      val query = sql"UPDATE drip_campaigns SET deleted_at = NOW() WHERE campaign_id = ${campaignId.toString}::uuid AND customer_id = " + customer.pk
      // The scheduled-message delete is keyed only by campaign_id, so it depends on this count: it
      // runs only when the update matched a campaign row of this customer.
      val campaignFound = query.executeUpdate() > 0
      val removeDripsQuery = sql"""DELETE FROM drip_campaign_scheduled_messages WHERE (drip_message_id IN (SELECT drip_message_id FROM drip_campaign_messages WHERE campaign_id=${campaignId.toString}::uuid)) AND (time_sent IS NULL)"""
      if (campaignFound) removeDripsQuery.executeUpdate()
    }
  }

  /**
   * Takes the caller's connection so it can run inside another transaction: addSubscriberToDrip
   * reads the messages it schedules in its own write, and getDrip wraps it in a read. The join
   * restricts results to the given customer's campaign.
   */
  def getDripImpl(customer: Customer, campaignId: UUID)(implicit conn: TransactionalConnectionWithCommitHooks): Option[DripCampaign] = {
    val dripQuery =
      sql"""SELECT dcm.drip_message_id, dcm.delay_in_seconds, dcm.message_body
                           FROM drip_campaign_messages AS DCM
                                INNER JOIN drip_campaigns AS dc ON dcm.campaign_id = dc.campaign_id
                             WHERE dcm.is_active AND (dcm.campaign_id = ${campaignId.toString}::uuid) AND (dc.customer_id = """ + customer.pk + sql")"

    val dripResultSet = dripQuery.executeQuery()
    iterateResultSet(dripResultSet, rs => {

      // The PostgreSQL driver returns uuid columns as java.util.UUID, so the cast is direct.
      val dripMessageId = rs.getObject("drip_message_id").asInstanceOf[UUID]
      val delay = rs.getInt("delay_in_seconds")
      val messageBodyBytes = GlobalEncryption.getCustomerEncrypter(customer.customerHash)
        .decrypt(IOUtils.toByteArray(rs.getBinaryStream("message_body")))

      val messageBody = new MessageBody
      thriftDeserializer.deserialize(messageBody, messageBodyBytes)

      new DripMessage(dripMessageId, messageBody, delay)
    }).toList match {
      // An unknown id, another customer's id, or a campaign with no active messages all give None.
      // With no ORDER BY, message order follows whatever the database returns.
      case d if d.size > 0 => {
        counter("getDrip.drip_present").inc()

        Some(new DripCampaign(
          campaignId,
          customer,
          d.asJava
        ))
      }
      case _ => {
        counter("getDrip.drip_absent").inc()

        None
      }
    }
  }

  /**
   * Read failures are logged, counted and rethrown, so callers see the exception itself rather
   * than None.
   */
  override def getDrip(customer: Customer, campaignId: UUID): Option[DripCampaign] = timeit("getDrip.time") {
    runRead { implicit conn =>
      getDripImpl(customer, campaignId)
    } fold(
      e => {
        log.error("Unexpected exception occurred {}", e)
        counter("getDrip.unexpected_exception").inc()
        throw e
      },
      s => {
        s
      }
    )
  }

  /**
    * Get the drip history for a subscriber.
    * @return Every recorded change of the subscriber's membership in the campaign
    */
  override def getDripHistory(subscriber: Subscriber, dripCampaignId: UUID): Seq[DripRecord] = timeit("getDripHistory.time") {
    // Returns every change row for this subscriber and campaign, entries and exits alike, not only
    // the latest; with no ORDER BY the order is whatever the database returns.
    runRead { implicit conn =>
      val entryQuery = sql"""SELECT change_time, entered_campaign FROM subscriber_drip_campaign_change WHERE campaign_id=${dripCampaignId.toString}::uuid AND subscriber_id = """ + subscriber.pk

      val entryQueryResultSet = entryQuery.executeQuery()
      iterateResultSet(entryQueryResultSet, rs => DripRecord(
        subscriber = subscriber,
        campaignId = dripCampaignId,
        enteredCampaign = rs.getBoolean("entered_campaign"),
        enteryTime = new DateTime(rs.getTimestamp("change_time"))
      )).toList
    } fold (
      e => {
        log.error("Unexpected exception occurred {}", e)
        counter("getDripHistory.unexpected_exception").inc()
        throw e
      },
      s => {
        s
      }
    )
  }

  /**
    * @return A flag indicating whether the subscriber's state actually changed (i.e. the subscriber wasn't already in / !in)
    */
  private def changeSubscriberDripState(subscriber: Subscriber,
                                        dripCampaignId: UUID,
                                        time: DateTime = DateTime.now,
                                        isInDrip: Boolean)(implicit conn: TransactionalConnectionWithCommitHooks): Boolean = {
    // The metric name also prefixes the already_in_state and segment_added counters below, keeping
    // add and remove counts apart.
    val metricName = if (isInDrip) {
      "addSubscriberToDrip.changeSubscriberDripState"
    } else {
      "removeSubscriberFromDrip.changeSubscriberDripState"
    }
    timeit(metricName) {
      // Clears latest_change only on rows recording the opposite state: entering clears earlier
      // exit rows, leaving clears earlier entry rows. A row already recording the requested state
      // keeps latest_change TRUE.
      val cleanseExitedCampaignQuery =
        sql"""UPDATE subscriber_drip_campaign_change SET latest_change = FALSE WHERE (entered_campaign = ${!isInDrip}) AND (campaign_id=${dripCampaignId.toString}::uuid) AND subscriber_id = """ + subscriber.pk

      cleanseExitedCampaignQuery.executeUpdate()

      val query =
        sql"""INSERT INTO subscriber_drip_campaign_change (campaign_id, subscriber_id, change_time, entered_campaign, latest_change) VALUES (${dripCampaignId.toString}::uuid, """ + subscriber.pk + sql", $time, $isInDrip, TRUE)"

      // The new row is written with latest_change TRUE. When the insert is refused under
      // subscriber_drip_campaign_latest_is_unique the helper returns empty and the call reports no
      // change. Example: entering twice leaves the first entry row current, so the second call
      // returns false; leaving afterwards clears that row and inserts the exit row, returning
      // true.
      executeInsertIgnoreConstraintError(
        c => query.executeUpdate()(c),
        "subscriber_drip_campaign_latest_is_unique"
      ).fold {
        counter(metricName + ".already_in_state").inc()
        false
      } {
        newId => {
          counter(metricName + ".segment_added").inc()
          true
        }
      }
    }
  }

  override def addSubscriberToDrip(subscriber: Subscriber, dripCampaignId: UUID, time: DateTime = DateTime.now): Boolean = {
    // Messages are scheduled only when the state actually changed, so a repeat add does not
    // schedule the campaign twice. The state change and the scheduling share one transaction.
    val addedOrError = runWrite { implicit conn =>

      val added = changeSubscriberDripState(
        subscriber, dripCampaignId, time, isInDrip = true)

      if(added) {
        val maybeDripCampaign = getDripImpl(subscriber.customer, dripCampaignId)
        maybeDripCampaign.foreach { drip =>
          drip.messages.asScala.foreach { message =>
            // Each message falls due its delay after the entry time: entering at 09:00 with
            // delay_in_seconds 3600 schedules it for 10:00. Every schedule row gets a fresh random
            // message_id.
            val timeToSchedule = time.plusSeconds(message.delayInSeconds)

            val query =
              sql"""INSERT INTO drip_campaign_scheduled_messages (message_id, drip_message_id, subscriber_id, time_scheduled) VALUES (${UUID.randomUUID().toString}::uuid, ${TUUIDToUUID(message.dripMessageId).toString}::uuid, """ + subscriber.pk + sql", $timeToSchedule)"

            query.executeUpdate()
          }
        }
      }

      added
    }

    // Any failure is logged and reported as false, the same answer as when the subscriber was
    // already in the campaign.
    addedOrError.fold(
      e => {
        log.error("Unexpected error occured in {}, {}", Array[AnyRef]("addSubscriberToDrip", e): _*)
        false
      },
      s => {
        s
      }
    )
  }

  override def removeSubscriberFromDrip(subscriber: Subscriber, dripCampaignId: UUID, time: DateTime = DateTime.now): Boolean = {
    // Unsent scheduled messages of this campaign are deleted whether or not the state changed, so
    // a repeat removal still clears any leftover schedule; rows already sent are kept.
    val removedOrError = runWrite { implicit conn =>
      val removed = changeSubscriberDripState(subscriber, dripCampaignId, time, isInDrip = false)

      val removeScheduledMessagesQuery = sql"""DELETE FROM drip_campaign_scheduled_messages
                                                USING drip_campaign_messages
                                                   WHERE drip_campaign_messages.campaign_id = ${dripCampaignId.toString}::uuid AND drip_campaign_scheduled_messages.drip_message_id = drip_campaign_messages.drip_message_id""" +
                                                sql" AND subscriber_id = " + subscriber.pk +
                                                sql" AND (time_sent IS NULL)"

      val rowsRemoved = removeScheduledMessagesQuery.executeUpdate()

      // Records how many pending messages each removal cancelled, zero included.
      histogram("removeSubscriberFromDrip.scheduled_messages_removed").update(rowsRemoved)

      removed
    }

    // As in addSubscriberToDrip, a failure is logged and comes back as false.
    removedOrError.fold(
      e => {
        log.error("Unexpected error occured in {}, {}", Array[AnyRef]("removeSubscriberFromDrip", e): _*)
        false
      },
      s => {
        s
      }
    )
  }

  /**
   * Returns unsent messages due strictly before endTime whose drip message is still active,
   * earliest first. limit Some(50) appends LIMIT 50 after the ORDER BY; None returns every match.
   */
  override def getPendingMessages(endTime: DateTime, limit: Option[Int] = None): Seq[PendingMessage] = timeit("getPendingMessages") {
    runRead { implicit conn =>
      val query = sql"""SELECT dcsm.message_id, dcsm.time_scheduled, s.subscriber_id, c.customer_hash, dcm.campaign_id, dcm.drip_message_id, dcm.delay_in_seconds, dcm.message_body
                         FROM drip_campaign_scheduled_messages AS dcsm
                           INNER JOIN drip_campaign_messages AS dcm ON dcsm.drip_message_id = dcm.drip_message_id
                           INNER JOIN subscribers AS s ON dcsm.subscriber_id = s.id
                           INNER JOIN customers AS c ON s.customer_id = c.id
                       WHERE (dcsm.time_scheduled < $endTime) AND (time_sent is NULL) AND (dcm.is_active) ORDER BY time_scheduled """ +
                        limit.fold(sql"") { l =>
                          sql"LIMIT $l"
                       }

      val resultSet = query.executeQuery()
      iterateResultSet(resultSet, rs => {
        // The subscriber is rebuilt from its stored id and the customer_hash, and that hash also
        // selects the key that decrypts the body.
        val subscriber = AccountConstructors.subscriber(rs.getString("subscriber_id"), rs.getString("customer_hash"))
        val dripMessageId = rs.getObject("drip_message_id").asInstanceOf[UUID]
        val delay = rs.getInt("delay_in_seconds")
        val messageBodyBytes = GlobalEncryption.getCustomerEncrypter(subscriber.customer.customerHash)
          .decrypt(IOUtils.toByteArray(rs.getBinaryStream("message_body")))

        val messageBody = new MessageBody
        thriftDeserializer.deserialize(messageBody, messageBodyBytes)
        val dripMessage = new DripMessage(dripMessageId, messageBody, delay)

        PendingMessage(
          rs.getObject("message_id").asInstanceOf[UUID],
          subscriber,
          rs.getObject("campaign_id").asInstanceOf[UUID],
          dripMessage,
          new DateTime(rs.getTimestamp("time_scheduled"))
        )
      }).toList
    } fold(
      e => {
        log.error("Unexpected error occurred in getPendingMessages {}", e)
        throw e
      },
      s => {
        s
      }
    )
  }

  override def markPendingMessageAsSent(subscriber: Subscriber, messageId: UUID, timeSent: DateTime): Unit = timeit("markPendingMessageAsSent") {
    runWrite { implicit conn =>
      // The time_sent IS NULL condition means a second call for the same message updates zero rows
      // and keeps the first timestamp. The subscriber must match too, so another subscriber's
      // message id changes nothing.
      val query = sql"""UPDATE drip_campaign_scheduled_messages SET time_sent = $timeSent WHERE (time_sent IS NULL) AND message_id = ${messageId.toString}::uuid AND subscriber_id = """ + subscriber.pk

      query.executeUpdate()
    }
  }
}
