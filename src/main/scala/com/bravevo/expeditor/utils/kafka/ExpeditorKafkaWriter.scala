package com.bravevo.expeditor.utils.kafka

import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import com.bravevo.expeditor.utils.HasThriftSerializer
import org.apache.kafka.clients.producer._
import org.slf4j._

import scala.concurrent.{Future, Promise}

/**
  * A kafka writer class that is used to write messages to kafka
  */
abstract class ExpeditorKafkaWriter[K, T](topic: String, bootstrapServers: String = "localhost:9092", onKafkaCallback: Option[(T, RecordMetadata) ⇒ Unit] = None) extends HasThriftSerializer {
  protected lazy val log = LoggerFactory.getLogger(this.getClass)

  def keySerializerName: String

  /**
   * Lazy so keySerializerName, which a subclass supplies, is read on first use instead of during
   * this class's construction, when a subclass val would still be null.
   */
  lazy val kafkaProducer = {
    val props = new Properties()
    props.put("bootstrap.servers", bootstrapServers)
    props.put("acks", "all")
    props.put("retries", String.valueOf(3))
    props.put("batch.size", String.valueOf(16384))
    props.put("linger.ms", String.valueOf(1))
    props.put("buffer.memory", String.valueOf(33554432))
    props.put("key.serializer", keySerializerName)
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer")

    val kafka = new KafkaProducer[K, Array[Byte]](props)
    log.info(s"Initialized a new kafka producer with props $props")
    kafka
  }

  protected def producerRecord(message: T): ProducerRecord[K, Array[Byte]]

  private val inProgress = new AtomicLong()
  def inFlight: Long = inProgress.get()

  /**
   * Waits up to 60 seconds for buffered sends to finish before closing.
   */
  def close(): Unit = kafkaProducer.close(60, TimeUnit.SECONDS)

  /**
    * Message will be retried in case of kafka errors. TODO: limit the number of retries
    * @param message The message object
    */
  def sendMessage(message: T, messageCallback: Option[(T, RecordMetadata) ⇒ Unit] = None): Future[RecordMetadata] = {
    val promise = Promise[RecordMetadata]()
    inProgress.incrementAndGet()
    kafkaProducer.send(producerRecord(message), new Callback {
      override def onCompletion(metadata: RecordMetadata, e: Exception): Unit = {
        if(e == null) {
          promise.success(metadata)
          // Callbacks run only after the promise is completed, and their exceptions are caught so
          // the counter below is still decremented.
          try {
            onKafkaCallback.foreach(_.apply(message, metadata))
          } catch {
            case e : Exception =>
              log.error("Unexpected exception {} in onKafkaCallback", e)
          }
          try {
            messageCallback.foreach(_.apply(message, metadata))
          } catch {
            case e : Exception =>
              log.error("Unexpected exception {} in messageCallback", e)
          }
        } else {
          // TODO: Restrict the number of retries
          log.error("Unexpected error {} occurred when writing message {} to kafka, will retry", e, message)
          // The retry increments inProgress before this send decrements it, so inFlight never
          // drops to zero while a message is being retried. The retry carries the callback, and
          // its result completes this send's future.
          promise.completeWith(sendMessage(message, messageCallback))
        }
        inProgress.decrementAndGet()
      }
    })
    promise.future
  }
}
