/*
 * Writes one plain message and one AES-encrypted message to a fresh random topic, then reads them
 * back through ExpeditorKafkaReaders.messageSource. Between steps, the kafka_queue_encryption.kind
 * system property is switched. withKind sets the property and clears the Typesafe config caches
 * before running its block, so a writer or reader built inside the block picks up that kind. Each
 * read uses a new random consumer group, so offsets committed by one read do not affect the other.
 */
package com.bravevo.expeditor.kafkaClient

import java.util.UUID

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Sink
import com.bravevo.expeditor.models.thrift.{AccountConstructors, Message, MessageConstructors}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class KafkaQueueEncryptionTest {
  private val servers = ConfigFactory.load().getString("kafka.bootstrap_servers")
  private val topic = "test-queue-encryption-" + UUID.randomUUID
  private val subscriber = AccountConstructors.subscriber("subscriber", UUID.randomUUID.toString)

  /**
   * The property is not restored afterwards, so the kind stays in force for whatever runs next in
   * the JVM.
   */
  private def withKind[T](kind: String)(f: => T): T = {
    System.setProperty("kafka_queue_encryption.kind", kind)
    ConfigFactory.invalidateCaches()
    f
  }

  private def write(message: Message): Unit = {
    // A new writer is built for each message so it is created after withKind has set the kind; it
    // is closed only once the send has been acknowledged.
    val writer = new ExpeditorKafkaMessageWriter(topic, servers)
    Await.result(writer.sendMessage(message), 30.seconds)
    writer.close()
  }

  @Test def noneAndAESRoundTripAndTheReaderSkipsWhatItCannotDecrypt(): Unit = {
    implicit val system: ActorSystem = ActorSystem("KafkaQueueEncryptionTest")
    implicit val materializer: ActorMaterializer = ActorMaterializer()
    // This is a def, not a val, so each call builds a new source and consumer group under the kind
    // in force at that moment. Sink.head stops at the first message the source emits.
    def readFirst = Await.result(ExpeditorKafkaReaders.messageSource(servers, topic, UUID.randomUUID.toString).runWith(Sink.head), 60.seconds)
    try {
      val plain = MessageConstructors.smsLike(subscriber)("Plain")
      val encrypted = MessageConstructors.smsLike(subscriber)("Encrypted")
      // The order matters: the plain record must come before the encrypted one in the topic.
      withKind("None")(write(plain))
      withKind("AES")(write(encrypted))
      // The None reader returns the first record in the topic, which is the plain one.
      assertEquals(plain, withKind("None")(readFirst))
      // The AES reader cannot decrypt the first, plain record, skips it and reads the second.
      assertEquals(encrypted, withKind("AES")(readFirst))
    } finally system.terminate()
  }
}
