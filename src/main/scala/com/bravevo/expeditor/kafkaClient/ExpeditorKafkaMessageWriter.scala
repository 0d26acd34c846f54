/*
 * Builds Akka Streams sinks that push Thrift models into Kafka, plus the writers that turn each
 * model into an encrypted record. A sink wraps a writer in a subscriber actor that hands each
 * element to sendMessage. Upstream demand is capped by how many sends the writer reports as still
 * in flight. Each writer serializes the model with thriftSerializer, encrypts the bytes with
 * encrypter, and keys the record by a UUID written with UUIDSerializer. Encryption settings are
 * read from the kafka_queue_encryption config block when a writer is built, so a missing block
 * makes construction throw.
 */
package com.bravevo.expeditor.kafkaClient

import java.util.UUID

import akka.actor.{ActorRef, Props}
import akka.stream.actor.ActorSubscriberMessage.{OnComplete, OnError, OnNext}
import akka.stream.actor.{ActorSubscriber, MaxInFlightRequestStrategy}
import akka.stream.scaladsl.Sink
import com.bravevo.expeditor.models.thrift.{Command, CustomerAction, Message, SubscriberAction}
import com.bravevo.expeditor.utils.kafka.ExpeditorKafkaWriter
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.kafka.clients.producer.{ProducerRecord, RecordMetadata}

object ExpeditorKafkaMessageWriter {
  /**
   * The optional callback goes to the writer unchanged; with None the writer is built exactly as
   * commandSink builds its own, apart from the element type.
   */
  def messageSink(topic: String,
                  bootstrapServers: String = "localhost:9092",
                  maxInFlight: Int = 1024,
                  onKafkaCallback: Option[(Message, RecordMetadata) => Unit] = None
                 ): Sink[Message, ActorRef] = {
    val kafka = new ExpeditorKafkaMessageWriter(topic, bootstrapServers, onKafkaCallback)
    Sink.actorSubscriber(Props(new KafkaSinkActor(kafka, maxInFlight)))
  }

  def commandSink(topic: String,
                  bootstrapServers: String = "localhost:9092",
                  maxInFlight: Int = 1024): Sink[Command, ActorRef] = {
    val kafka = new ExpeditorKafkaCommandWriter(topic, bootstrapServers)
    Sink.actorSubscriber(Props(new KafkaSinkActor(kafka, maxInFlight)))
  }

  /**
   * Generic over key and element type, so one actor class serves both sinks; the writer it
   * receives is closed when the stream ends.
   */
  private class KafkaSinkActor[K, T](kafka: ExpeditorKafkaWriter[K, T], maxInFlight: Int)
    extends ActorSubscriber {

    // Backpressure is driven by the number of sends still awaiting acknowledgement
    override val requestStrategy: MaxInFlightRequestStrategy = new MaxInFlightRequestStrategy(max = maxInFlight) {
      // Demand follows the writer's count of unacknowledged sends, not messages received. With max
      // 1024 and 1000 sends pending, the strategy asks for at most 24 more elements.
      override def inFlightInternally: Int = kafka.inFlight.toInt
    }

    /**
     * Cleared by stop so that any OnNext still queued after completion or failure is dropped
     * instead of reaching a closed writer.
     */
    private var stillLive = true

    /**
     * The flag is cleared before the writer is closed, and the actor is stopped last.
     */
    def stop: Unit = {
      stillLive = false
      kafka.close()
      context.stop(self)
    }

    def receive: PartialFunction[Any, Unit] = {
      // T is erased at runtime, so this matches every OnNext payload; the sink's element type is
      // what keeps payloads correct.
      case OnNext(element: T) =>
        if(stillLive) {
          kafka.sendMessage(element)
        }
      case OnComplete =>
        stop
      // The failure cause is discarded; an upstream error shuts down exactly as a normal
      // completion does.
      case OnError(_) =>
        stop
    }
  }
}

class ExpeditorKafkaMessageWriter(topic: String,
                                  bootstrapServers: String = "localhost: 9092",
                                  onKafkaCallback: Option[(Message, RecordMetadata) => Unit] = None)
  extends UUIDKeyExpeditorKafkaWriter[Message](topic, bootstrapServers, onKafkaCallback) with ProvidesKafkaEncryption {

  val encryptionConfig: Config = ConfigFactory.load().getConfig("kafka_queue_encryption")

  override protected def producerRecord(message: Message): ProducerRecord[UUID, Array[Byte]] = {
    val serializedMessage = thriftSerializer.serialize(message)
    val encryptedMessage = encrypter.encrypt(serializedMessage)
    // Keyed by messageId, so records sharing a message id hash to the same partition.
    new ProducerRecord[UUID, Array[Byte]](topic, message.messageId, encryptedMessage)
  }
}

class ExpeditorKafkaCommandWriter(topic: String,
                                  bootstrapServers: String = "localhost: 9092")
  extends UUIDKeyExpeditorKafkaWriter[Command](topic, bootstrapServers) with ProvidesKafkaEncryption {

  val encryptionConfig: Config = ConfigFactory.load().getConfig("kafka_queue_encryption")

  override protected def producerRecord(message: Command): ProducerRecord[UUID, Array[Byte]] = {
    val serializedMessage = thriftSerializer.serialize(message)
    val encryptedMessage = encrypter.encrypt(serializedMessage)
    // Keyed by commandId, so records sharing a command id hash to the same partition.
    new ProducerRecord[UUID, Array[Byte]](topic, message.commandId, encryptedMessage)
  }
}

class ExpeditorKafkaSubscriberActionWriter(topic: String,
                                           bootstrapServers: String = "localhost: 9092")
  extends ExpeditorKafkaWriter[UUID, SubscriberAction](topic, bootstrapServers) with ProvidesKafkaEncryption {

  val encryptionConfig: Config = ConfigFactory.load().getConfig("kafka_queue_encryption")

  /**
   * Extends ExpeditorKafkaWriter directly, so it must name the UUID key serializer itself.
   */
  override def keySerializerName: String = classOf[UUIDSerializer].getName

  override protected def producerRecord(subscriberAction: SubscriberAction): ProducerRecord[UUID, Array[Byte]] = {
    val serializedMessage = thriftSerializer.serialize(subscriberAction)
    val encryptedMessage = encrypter.encrypt(serializedMessage)
    // Keyed by the subscriber, so Kafka's default key hashing puts all of one subscriber's actions
    // on one partition, where they are read in the order they were written.
    val subscriber = subscriberAction.fold(_.subscriber, _.subscriber, _.subscriber, _.subscriber)
    // nameUUIDFromBytes derives the key from the subscriber's serialized bytes, so equal
    // subscribers always produce the same key.
    new ProducerRecord[UUID, Array[Byte]](topic, UUID.nameUUIDFromBytes(thriftSerializer.serialize(subscriber)), encryptedMessage)
  }
}

class ExpeditorKafkaCustomerActionWriter(topic: String,
                                         bootstrapServers: String = "localhost: 9092")
  extends ExpeditorKafkaWriter[UUID, CustomerAction](topic, bootstrapServers) with ProvidesKafkaEncryption {

  val encryptionConfig: Config = ConfigFactory.load().getConfig("kafka_queue_encryption")

  override def keySerializerName: String = classOf[UUIDSerializer].getName

  override protected def producerRecord(action: CustomerAction): ProducerRecord[UUID, Array[Byte]] = {
    val serializedMessage = thriftSerializer.serialize(action)
    val encryptedMessage = encrypter.encrypt(serializedMessage)
    // Keyed by the action's own uuid rather than by any customer, so one customer's actions are
    // not grouped onto one partition.
    new ProducerRecord[UUID, Array[Byte]](topic, action.uuid, encryptedMessage)
  }
}

abstract class UUIDKeyExpeditorKafkaWriter[T](topic: String,
                                          bootstrapServers: String = "localhost:9092",
                                          onKafkaCallback: Option[(T, RecordMetadata) => Unit] = None)
  extends ExpeditorKafkaWriter[UUID, T](topic, bootstrapServers, onKafkaCallback) {
  /**
   * Fixes the key serializer, leaving subclasses to supply only producerRecord.
   */
  override def keySerializerName: String = classOf[UUIDSerializer].getName
}
