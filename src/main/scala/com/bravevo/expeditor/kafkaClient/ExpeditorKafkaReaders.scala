/*
 * Builds Akka Stream sources that read one Kafka topic as a consumer group and emit each record
 * value, decrypted and deserialized from Thrift, as a Message, Command or SubscriberAction. Each
 * materialized source runs its own KafkaSourceActor. A downstream Request calls deliver, which
 * drains the local buffer and, while demand remains, sends the actor a Poll. Each Poll reads one
 * batch from the consumer, fills the buffer and calls deliver again. The KafkaConsumer is touched
 * only inside the actor's message handler and is closed on Cancel.
 */
package com.bravevo.expeditor.kafkaClient

import java.time.Duration
import java.util.{Collections, Properties}

import akka.actor.{ActorRef, Props}
import akka.stream.actor.ActorPublisher
import akka.stream.scaladsl.Source
import com.bravevo.expeditor.models.thrift.{Command, Message, SubscriberAction}
import com.bravevo.expeditor.utils.HasThriftSerializer
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.thrift.TBase
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Sources for the topics that the writers in ExpeditorKafkaMessageWriter fill: each record is
 * decrypted with the queue encryption and deserialized from Thrift.
 */
object ExpeditorKafkaReaders {

  /**
   * The three public sources differ only in the empty Thrift object created per record, which the
   * deserializer then fills.
   */
  def messageSource(bootstrapServers: String, topic: String, groupId: String): Source[Message, ActorRef] =
    source(bootstrapServers, topic, groupId, () => new Message)

  def commandSource(bootstrapServers: String, topic: String, groupId: String): Source[Command, ActorRef] =
    source(bootstrapServers, topic, groupId, () => new Command)

  def subscriberActionSource(bootstrapServers: String, topic: String, groupId: String): Source[SubscriberAction, ActorRef] =
    source(bootstrapServers, topic, groupId, () => new SubscriberAction)

  /**
   * The materialized ActorRef is the publisher actor; each materialization creates a new actor,
   * and so a new consumer subscribed under groupId.
   */
  private def source[T <: TBase[_, _]](bootstrapServers: String, topic: String, groupId: String, create: () => T): Source[T, ActorRef] =
    Source.actorPublisher[T](Props(new KafkaSourceActor[T](bootstrapServers, topic, groupId, create)))

  /**
   * Props(new ...) builds the actor lazily, so the constructor, including the consumer creation
   * and subscribe below, runs when the stream is materialized.
   */
  private class KafkaSourceActor[T <: TBase[_, _]](bootstrapServers: String, topic: String, groupId: String, create: () => T)
    extends ActorPublisher[T] with ProvidesKafkaEncryption with HasThriftSerializer {
    import akka.stream.actor.ActorPublisherMessage._

    protected lazy val log = LoggerFactory.getLogger(getClass)
    val encryptionConfig: Config = ConfigFactory.load().getConfig("kafka_queue_encryption")

    /**
     * Private to the actor, so only its own deliver sends it.
     */
    private case object Poll

    /**
     * Records already read but not yet demanded; it can hold up to a whole poll batch beyond the
     * current demand.
     */
    private val buffer = mutable.Queue[T]()
    /**
     * True while a Poll sits in the mailbox, so a burst of Requests queues at most one Poll.
     */
    private var pollPending = false

    private val consumer = {
      val props = new Properties()
      props.put("bootstrap.servers", bootstrapServers)
      props.put("group.id", groupId)
      // A group with no committed offset starts from the oldest record, so a reader with a fresh
      // groupId also sees records written before it started.
      props.put("auto.offset.reset", "earliest")
      props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
      props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
      val kafka = new KafkaConsumer[Array[Byte], Array[Byte]](props)
      kafka.subscribe(Collections.singletonList(topic))
      log.info(s"Subscribed to kafka topic $topic as $groupId")
      kafka
    }

    /**
     * Sends buffered elements while demand lasts: with totalDemand 3 and 5 buffered, 3 are sent, 2
     * stay, and no Poll follows because demand is now 0.
     */
    private def deliver(): Unit = {
      while (totalDemand > 0 && buffer.nonEmpty) onNext(buffer.dequeue())
      // Keeps polling while there is demand left; a Request restarts it once demand returns.
      if (totalDemand > 0 && !pollPending) {
        pollPending = true
        self ! Poll
      }
    }

    override def receive: Receive = {
      case Request(_) =>
        deliver()
      case Poll =>
        // Cleared before polling so that the deliver call at the end can queue the next Poll.
        pollPending = false
        // Blocks the actor for up to 100 ms when nothing arrives; an empty batch just leads to
        // another Poll while demand remains.
        consumer.poll(Duration.ofMillis(100)).asScala.foreach { record =>
          try {
            // A new object per record, because deserialize fills the object it is given.
            val element = create()
            // A record that fails to decrypt or deserialize is logged and dropped, and the rest of
            // the batch is still read.
            thriftDeserializer.deserialize(element, decrypter.decrypt(record.value))
            buffer.enqueue(element)
          } catch {
            case e: Exception => log.error(s"Skipped unreadable record at offset ${record.offset} of $topic", e)
          }
        }
        deliver()
      case Cancel =>
        // The actor stops right after, so a Poll still queued is not handled with the closed
        // consumer.
        consumer.close()
        context.stop(self)
    }
  }
}
