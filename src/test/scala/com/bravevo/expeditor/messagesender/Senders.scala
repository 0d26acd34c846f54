/*
 * Provides shared setup for the sender tests. start sets system properties, clears the config
 * caches, and launches PushServiceStandIn, ProductionRouter and ProductionMessageSender in that
 * order. subscribe asks PushServiceStandIn for a subscription, store writes it into the httppush
 * database, send puts a push notification on the messages topic, and status reads the message's
 * status from the messages table. log collects what is written to stderr after start, so tests can
 * look for their titles.
 */
package com.bravevo.expeditor.messagesender

import java.io.{ByteArrayOutputStream, PrintStream}
import java.net.URL
import java.sql.DriverManager
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

import com.bravevo.expeditor.Programs
import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.kafkaClient.ExpeditorKafkaMessageWriter
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.router.ProductionRouter
import com.bravevo.expeditor.standin.PushServiceStandIn
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.IOUtils
import org.apache.commons.io.output.TeeOutputStream
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._

/** The push-service stand-in, the router and the sender's own start, as a run on this machine has them. */
object Senders {
  /**
   * There is one buffer for the whole JVM, so it also holds output from earlier tests; checks
   * search it for unique titles.
   */
  val log = new ByteArrayOutputStream()

  def start(settings: (String, String)*): Unit = {
    // Stderr is teed into log while still printing; autoflush on the PrintStream makes each
    // println reach log at once.
    System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true))
    (Seq("messagesender.chrome.push_url" -> "https://localhost:8443/gcm/send",
      "messagesender.firefox.push_url" -> "https://localhost:8443/wpush/v1",
      "javax.net.ssl.trustStore" -> "target/push-service-stand-in/truststore.p12",
      "javax.net.ssl.trustStorePassword" -> "stand-in") ++ settings).foreach { case (k, v) => System.setProperty(k, v) }
    // Properties are set before the caches are cleared so the next config load sees them. The
    // caller's settings come after the defaults in the sequence, so a caller's key overrides the
    // default with the same name.
    ConfigFactory.invalidateCaches()
    // The three programs start one after another, with a wait on port 8443 and then 9091 between
    // them; the message sender comes last.
    Programs.start(PushServiceStandIn.main)
    waitForPort(8443)
    Programs.start(ProductionRouter.main)
    waitForPort(9091)
    Programs.start(ProductionMessageSender.main)
  }

  /** A subscription that the stand-in issues, as a browser gets it: the columns of its MySQL row. */
  def subscribe(service: String): Map[String, String] = {
    // The reply is a JSON object; converting each field with StringJsonFormat throws
    // DeserializationException if any field is not a string.
    val connection = new URL(s"https://localhost:8443/subscribe?service=$service").openConnection().asInstanceOf[HttpsURLConnection]
    connection.setRequestMethod("POST")
    IOUtils.toString(connection.getInputStream, "UTF-8").parseJson.asJsObject.fields.mapValues(_.convertTo[String](DefaultJsonProtocol.StringJsonFormat))
  }

  /** Stores a subscriber's push parameters in MySQL, as its browser's subscription gives them. */
  def store(s: Subscriber, service: String, row: Map[String, String]): Unit = {
    val conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/httppush", "expeditor", "expeditor")
    try {
      // INSERT IGNORE keeps an existing customer row, so several subscribers of one customer can
      // be stored.
      val customer = conn.prepareStatement("INSERT IGNORE INTO customers (hash) VALUES (?)")
      customer.setString(1, s.customer.customerHash)
      customer.executeUpdate()
      // A "gcm" row goes to subscriptions with gcm_sender_id as its last column; any other service
      // goes to subscriptions_firefox with encryption_key.
      val (table, last) = if (service == "gcm") ("subscriptions", "gcm_sender_id") else ("subscriptions_firefox", "encryption_key")
      val insert = conn.prepareStatement(s"INSERT INTO $table (customer_id, subscriber_id, subscription, subscription_id, subscription_endpoint, $last) " +
        "SELECT id, ?, ?, ?, ?, ? FROM customers WHERE hash = ?")
      // The six values are bound to placeholders 1 to 6 in SELECT order. The last column takes the
      // row's encryption_key, or "0" if the row has none, so a gcm row without it gets "0" in
      // gcm_sender_id. A missing subscription, subscription_id or subscription_endpoint throws
      // NoSuchElementException.
      Seq(s.subscriberId, row("subscription"), row("subscription_id"), row("subscription_endpoint"),
        row.getOrElse("encryption_key", "0"), s.customer.customerHash).zipWithIndex.foreach { case (v, i) => insert.setString(i + 1, v) }
      insert.executeUpdate()
    } finally conn.close()
  }

  /**
   * All sends share this one writer to the messages topic.
   */
  private val writer = new ExpeditorKafkaMessageWriter("messages", "127.0.0.1:9092")

  def send(s: Subscriber, title: String, expiresAt: Option[org.joda.time.DateTime] = None): Message = {
    val m = MessageConstructors.pushNotification(s)(title, "Body", new URL("https://example.com/" + title), None, expiresAt = expiresAt)
    // The message is returned only after the broker acknowledges the record, so a later status
    // call looks for an id that was written.
    Await.result(writer.sendMessage(m), 30.seconds)
    m
  }

  /**
   * The query yields nothing until a row for the message's uuid exists, and eventually gives up
   * after the given seconds, 90 by default.
   */
  def status(m: Message, seconds: Int = 90): String =
    eventually(seconds)(rows("SELECT status FROM messages WHERE uuid = ?::uuid", (m.messageId: UUID).toString).flatten.headOption)
}
