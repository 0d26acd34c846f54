/*
 * Starts two independent Akka streams, each on its own actor system, when the application object
 * is initialised. The first reads subscriber actions from Kafka and applies each to the production
 * data store as a subscription or segment change. The second asks the interpreter for a message
 * flow built over that store, then pipes send-message commands from Kafka through it into a Kafka
 * message topic. Both share one supervision decider.
 */
package com.bravevo.expeditor.interpreter

import akka.actor.ActorSystem
import akka.stream.scaladsl.Sink
import akka.stream.{ActorMaterializer, ActorMaterializerSettings, Supervision}
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.kafkaClient.{ExpeditorKafkaMessageWriter, ExpeditorKafkaReaders}
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.utils.Metrics
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

/**
  * Interpreter using Production Data Store.
  */
object ProductionInterpreter extends App with Metrics {
  val config = ConfigFactory.load()
  lazy val log = LoggerFactory.getLogger(this.getClass)

  override protected val metricPrefix: String = "production_interpreter"

  /**
   * Returns Restart for every exception, so supporting stages drop the failing element and reset
   * instead of ending the stream; each restart is logged and counted.
   */
  val restartStrategy: Supervision.Decider = {
    exc =>
      log.error("An unexpected error {} occurred. Restarting the interpreter flow!", exc)
      counter("ProductionInterpreter.unexpected_error").inc()
      Supervision.Restart
  }

  val subscriptionFlow = {
    implicit val system = ActorSystem("production-interpreter-subscription-system")
    implicit val materializer = ActorMaterializer(
      ActorMaterializerSettings(system).withSupervisionStrategy(restartStrategy)
    )

    val cfg = config.getConfig("interpreter.kafka_queues.subscriber_actions")

    val source = ExpeditorKafkaReaders.subscriberActionSource(
      cfg.getString("bootstrap_kafka_servers"),
      cfg.getString("kafka_topic"),
      groupId = "interpreter-subscription-reader"
    )

    val sink = Sink.foreach[SubscriberAction] { sub =>
      // One handler per subscriber action kind, each a single data-store call.
      sub.fold(
        sub => {
          ProductionDataStore.addSubscription(sub.subscriber, sub.handler)
        },
        rem => {
          ProductionDataStore.removeSubscription(rem.subscriber, rem.handler)
        },
        addToSeg => {
          ProductionDataStore.addSubscriberToSegment(addToSeg.subscriber, addToSeg.segment)
        },
        remFromSeg => {
          ProductionDataStore.removeSubscriberFromSegment(remFromSeg.subscriber, remFromSeg.segment)
        }
      )
    }

    // Started without awaiting completion; the block only logs afterwards.
    source.runWith(sink)
    log.info("Started subscription flow")
  }

  val interpreterFlow: Unit = {
    implicit val system = ActorSystem("production-interpreter-interpreter-system")
    implicit val materializer = ActorMaterializer(
      ActorMaterializerSettings(system).withSupervisionStrategy(restartStrategy)
    )
    import system.dispatcher

    val commandsKafkaConfig = config.getConfig("interpreter.kafka_queues.commands")
    // Messages go to the topic from the router's queue settings, not the interpreter's.
    val messagesKafkaConfig = config.getConfig("router.kafka_queues.messages")

    Interpreter.messageFlow(
      ProductionDataStore,
      ProductionDataStore,
      startDate = Some(DateTime.now().minusDays(30)))
      .map { flow =>
        val source = ExpeditorKafkaReaders.commandSource(
          commandsKafkaConfig.getString("bootstrap_kafka_servers"),
          commandsKafkaConfig.getString("kafka_topic"),
          groupId = "interpreter-command-reader-for-messages")

        val sink = ExpeditorKafkaMessageWriter.messageSink(
          messagesKafkaConfig.getString("kafka_topic"),
          messagesKafkaConfig.getString("bootstrap_kafka_servers"))

        // Commands whose body lacks a send-message part are dropped before the flow.
        source.filter(_.body.isSetSendMessage)
          .via(flow)
          .runWith(sink)
      }.failed.foreach { e =>
        log.error("The interpreter flow could not be started", e)
        counter("ProductionInterpreter.start_failed").inc()
      }
  }
}
