/*
 * Shared helpers for the integration tests. They run a program's main on a daemon thread, retry a
 * check until it yields a value, and open Thrift protocols to local ports. They also take the
 * first matching element of a stream, create Kafka topics and fresh consumer group ids, and write
 * or query rows in the local PostgreSQL database. The ActorSystem and materializer are lazy and
 * shared by every test that imports them, so they start on first use. Names built from random
 * UUIDs keep data from separate tests and runs apart on the shared broker and database.
 */
package com.bravevo.expeditor

import java.net.Socket
import java.sql.DriverManager
import java.util.{Collections, UUID}

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Sink, Source}
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.interpreter.data_store.FullCustomer
import com.bravevo.expeditor.models.thrift._
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TSocket

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

/** Starts the programs as their users do, through main, and reaches them as their clients do. */
object Programs {
  implicit lazy val system: ActorSystem = ActorSystem("tests")
  implicit lazy val materializer: ActorMaterializer = ActorMaterializer()

  def start(main: Array[String] => Unit): Unit = {
    val thread = new Thread(new Runnable { def run(): Unit = main(Array()) })
    // The daemon flag lets the JVM exit when the tests finish, even though main keeps serving.
    thread.setDaemon(true)
    thread.start()
  }

  /**
   * Runs f at once, then every 250 ms until it gives Some or time runs out, with exceptions
   * counted as None; with 60 seconds that is about 240 retries before the AssertionError.
   */
  def eventually[T](seconds: Int)(f: => Option[T]): T = {
    val end = System.currentTimeMillis + seconds * 1000L
    var result = Try(f).toOption.flatten
    while (result.isEmpty && System.currentTimeMillis < end) {
      Thread.sleep(250)
      result = Try(f).toOption.flatten
    }
    result.getOrElse(throw new AssertionError(s"nothing came within $seconds s"))
  }

  def waitForPort(port: Int): Unit =
    // A connect that succeeds gives Some(()), so this returns once something listens on the port,
    // or fails after 120 s.
    eventually(120)(Try(new Socket("127.0.0.1", port).close()).toOption)

  def thriftProtocol(port: Int): TBinaryProtocol = {
    val transport = new TSocket("127.0.0.1", port)
    transport.open()
    new TBinaryProtocol(transport)
  }

  /** The first element of a source that matches, within the given time. */
  def first[T](source: Source[T, _], seconds: Int = 60)(p: T => Boolean): T =
    // Sink.head cancels the stream after the first match, which for ExpeditorKafkaReaders closes
    // its consumer; Await throws a TimeoutException once the seconds pass.
    Await.result(source.filter(p).runWith(Sink.head), seconds.seconds)

  /**
   * A new group per call, so with the readers' earliest offset reset each reader sees the topic
   * from its start.
   */
  def groupId: String = "test-" + UUID.randomUUID()

  def withAdmin[T](f: AdminClient => T): T = {
    val admin = AdminClient.create(Map[String, AnyRef]("bootstrap.servers" -> "127.0.0.1:9092").asJava)
    try f(admin) finally admin.close()
  }

  /** A new topic on the test broker, with the given partitions and topic settings. */
  def newTopic(partitions: Int = 1, configs: Map[String, String] = Map()): String = {
    val name = "test-topic-" + UUID.randomUUID()
    // Replication factor 1 suits a single test broker; get waits until the topic exists before the
    // name is returned.
    withAdmin(_.createTopics(Collections.singleton(new NewTopic(name, partitions, 1.toShort).configs(configs.asJava))).all().get())
    name
  }

  /** A new active customer in PostgreSQL. */
  def newCustomer(quota: Long = 100, active: Boolean = true): Customer = {
    val c = new Customer("customer-" + UUID.randomUUID())
    // Stored with the given quota and active flag before the customer is returned.
    ProductionDataStore.setFullCustomer(FullCustomer(c, quota, active))
    c
  }

  /** The rows of a query on the PostgreSQL database, each column as text. */
  def rows(query: String, params: String*): List[List[String]] = {
    val conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/expeditor", "expeditor", "expeditor")
    try {
      val statement = conn.prepareStatement(query)
      // JDBC parameters are 1-based, so params(0) binds the first ?.
      params.zipWithIndex.foreach { case (p, i) => statement.setString(i + 1, p) }
      val rs = statement.executeQuery()
      var result = List.empty[List[String]]
      // Columns are read by getString from 1 to the column count, so a SQL NULL comes back as null
      // in the row.
      while (rs.next()) result :+= (1 to rs.getMetaData.getColumnCount).map(rs.getString).toList
      result
    } finally conn.close()
  }

  def newSubscriber(customer: Customer, handler: SpecificMessageHandler = SpecificMessageHandler.CHROME): Subscriber = {
    val s = new Subscriber("subscriber-" + UUID.randomUUID(), customer)
    // Stored under the given handler, CHROME unless one is passed.
    ProductionDataStore.addSubscription(s, handler)
    s
  }
}
