package com.bravevo.expeditor.kafkaClient

import java.util.{Collections, UUID}

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import org.apache.kafka.clients.admin.{AlterConfigOp, ConfigEntry}
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.config.ConfigResource
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}

class ExpeditorKafkaWritersTest {
  private val servers = "127.0.0.1:9092"

  @Test def oneSubscribersActionsLandOnOnePartition(): Unit = {
    val writer = new ExpeditorKafkaSubscriberActionWriter(newTopic(partitions = 16), servers)
    val subscriber = AccountConstructors.subscriber("subscriber", UUID.randomUUID.toString)
    // Four bodies of different kinds, all for the same subscriber, are sent and awaited one after
    // another, and only the partition from each RecordMetadata is kept.
    val landedOn = Seq(
      SubscriberActionBody.subscription(new Subscription(subscriber, SubscriptionDetails.chromeSubscriptionDetails(new ChromeSubscriptionDetails()))),
      SubscriberActionBody.removeSubscription(new RemoveSubscription(subscriber, SpecificMessageHandler.CHROME)),
      SubscriberActionBody.addSubscriberToSegment(new AddSubscriberToSegment(subscriber, "segment")),
      SubscriberActionBody.removeSubscriberFromSegment(new RemoveSubscriberFromSegment(subscriber, "segment"))
    ).map(body => Await.result(writer.sendMessage(new SubscriberAction(UUID.randomUUID, body)), 30.seconds).partition)
    // With sixteen partitions and a random UUID per action, four actions sharing one partition
    // shows that the partition follows the subscriber, not the action.
    assertEquals(1, landedOn.distinct.size)
  }

  @Test def aSendThatFailsCompletesAndCallsBackThroughItsRetry(): Unit = {
    // A one-byte max.message.bytes makes the broker reject the record, so the first attempt fails.
    val topic = newTopic(configs = Map("max.message.bytes" -> "1"))
    val writer = new ExpeditorKafkaCommandWriter(topic, servers)
    val calledBack = Promise[RecordMetadata]()
    val command = CommandConstructors.sendMessage(new Customer("c"))(MessageConstructors.smsLikeBody("hi").toBody)
    val written = writer.sendMessage(command, Some((_: Command, r: RecordMetadata) => calledBack.success(r)))
    // This waits for the producer's record-error-total metric to pass zero, which proves an
    // attempt has already failed before the limit is lifted. Lifting the limit earlier could let
    // the first try succeed and leave the retry untested.
    eventually(30)(writer.kafkaProducer.metrics.asScala.collectFirst {
      case (name, metric) if name.group == "producer-metrics" && name.name == "record-error-total" => metric.metricValue.asInstanceOf[Double]
    }.filter(_ > 0))

    // SET replaces the one-byte limit with one large enough for the command's record.
    val writable = new AlterConfigOp(new ConfigEntry("max.message.bytes", "1048588"), AlterConfigOp.OpType.SET)
    withAdmin(_.incrementalAlterConfigs(Map(new ConfigResource(ConfigResource.Type.TOPIC, topic) -> (Collections.singleton(writable): java.util.Collection[AlterConfigOp])).asJava).all().get())
    // The future and the callback must both complete with this topic, so the retried send reports
    // its result through each of them.
    assertEquals(topic, Await.result(written, 30.seconds).topic)
    assertEquals(topic, Await.result(calledBack.future, 30.seconds).topic)
  }
}
