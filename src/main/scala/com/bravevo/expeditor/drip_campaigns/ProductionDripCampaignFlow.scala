/*
 * Starts two separate Akka streams when the application runs, each with its own actor system and a
 * materializer whose decider logs, counts and restarts on errors. The first reads commands from
 * Kafka into the interpreter's drip-control sink, which works against the production data store.
 * The second polls the data store for pending messages, holds each one until its scheduled time,
 * builds an outgoing Message and writes it to Kafka. The Kafka callback then marks the matching
 * pending message as sent, so delivery is recorded only after the write is acknowledged.
 */
package com.bravevo.expeditor.drip_campaigns

import akka.Done
import akka.actor.{ActorRef, ActorSystem}
import akka.stream.{ActorMaterializer, ActorMaterializerSettings, Supervision}
import akka.stream.scaladsl.{Flow, Source}
import com.bravevo.expeditor.utils.stream.ScheduledEmitter.MessageWithSchedule
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.data_store.ProductionDataStore.PendingMessage
import com.bravevo.expeditor.interpreter.Interpreter
import com.bravevo.expeditor.kafkaClient.{ExpeditorKafkaMessageWriter, ExpeditorKafkaReaders}
import com.bravevo.expeditor.utils.Metrics
import com.bravevo.expeditor.utils.stream.ScheduledEmitter
import com.typesafe.config.ConfigFactory
import org.apache.kafka.clients.producer.RecordMetadata
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.concurrent.Future
import com.bravevo.expeditor.models.thrift.Message

object ProductionDripCampaignFlow extends App with Metrics {

  import com.bravevo.expeditor.models.thrift.ThriftPimps._
  import com.bravevo.expeditor.models.thrift.MessageConstructors._

  import scala.concurrent.duration._

  val config = ConfigFactory.load()

  lazy val log = LoggerFactory.getLogger(this.getClass)

  protected val metricPrefix: String = "production_drip_campaigns"

  // The stream will "catch" any exception that happens here in user code, processing each element is wrapped in
  // a try/catch-block.
  val restartStrategy: Supervision.Decider = { exc =>
    log.error(
      "An unexpected error {} occurred. Restarting the interpreter flow!",
      exc
    )
    counter("ProductionInterpreter.unexpected_error").inc()
    // Restart drops the failing element, resets the failing stage's state and keeps the stream
    // running, so one bad command or message does not stop the flow.
    Supervision.Restart
  }

  /**
   * The Future completes when the command stream ends; nothing here awaits it.
   */
  val dripCampaignControlFlow: Future[Done] = {

    implicit val system = ActorSystem(
      "production-drip-campaign-interpreter-system"
    )
    implicit val materializer =
      ActorMaterializer(
        ActorMaterializerSettings(system)
          .withSupervisionStrategy(restartStrategy)
      )

    val interpreterConfig = config.getConfig("router.interpreter")

    val source = ExpeditorKafkaReaders.commandSource(
      interpreterConfig.getString("command_bootstrap_kafka_servers"),
      interpreterConfig.getString("command_kafka_topic"),
      "interpreter-command-reader-for-drip"
    )

    // The same data store object also serves the pending-message source below, so the interpreter
    // and the sender share its state.
    val sink = Interpreter.dripCampaignDripControlFlow(ProductionDataStore)

    source.runWith(sink)
  }

  /**
   * Holds the sink's materialized ActorRef, which runWith returns.
   */
  val dripCampaignFlow: ActorRef = {
    implicit val messageSenderSystem = ActorSystem(
      "production-drip-campaign-message-sender-system"
    )
    implicit val messageSenderMaterializer =
      ActorMaterializer(
        ActorMaterializerSettings(messageSenderSystem)
          .withSupervisionStrategy(restartStrategy)
      )

    val cfg = config.getConfig("router.drip_campaigns")
    val messagesConfig = config.getConfig("router.messages")

    import ProductionDataStore.pendingMessageSource

    // The same check_scheduled_messages_seconds value is passed twice, once as a duration and once
    // as a plain count. The idempotence-filter settings come from the message_idempotence_filter
    // section.
    val source: Source[PendingMessage, _] =
      pendingMessageSource(
        cfg.getInt("check_scheduled_messages_seconds").seconds,
        cfg.getInt("buffer_preview_window_seconds"),
        cfg.getInt("check_scheduled_messages_seconds"),
        metrics = Some(this),
        dontRepeatInterval = cfg.getLong("message_idempotence_filter.clear_time_millis"),
        insertionsBeforeRotate = cfg.getInt("message_idempotence_filter.insertions_before_rotate"),
        falsePositiveProbability = cfg.getDouble("message_idempotence_filter.false_positive_probability")
      )

    // Each pending message is scheduled at its own time. The emitter buffers up to
    // scheduled_emitter_buffer_size of them and releases each one once that time arrives.
    val flow
      : Flow[PendingMessage, Message, akka.NotUsed] = Flow[PendingMessage]
      .map(message => MessageWithSchedule(message, message.time))
      .via(
        ScheduledEmitter
          .flow[PendingMessage](cfg.getInt("scheduled_emitter_buffer_size"), Some(this))
      )
      .map(p => {
        // timeSent is the moment of construction, not the scheduled time, and commandId is left
        // empty. The subscriber and messageId are copied so the Kafka callback can find the
        // pending record again.
        constructMessage(
          subscriber = p.subscriber,
          messageId = Some(p.messageId),
          commandId = None,
          messageBody = p.message.messageBody,
          timeSent = Some(DateTime.now())
        )
      })

    // Reads kafka_topic and bootstrap_kafka_servers, not the messages_-prefixed keys that the
    // client object uses from the same section.
    val sink = ExpeditorKafkaMessageWriter.messageSink(
      messagesConfig.getString("kafka_topic"),
      messagesConfig.getString("bootstrap_kafka_servers"),
      onKafkaCallback = Some({ (message: Message, metadata: RecordMetadata) =>
        handleMessageFlow(message, metadata)
      })
    )

    source.via(flow).runWith(sink)
  }

  /**
    * Marks the pending message of the delivered message as sent.
    */
  private def handleMessageFlow(message: Message,
                                metadata: RecordMetadata): Unit = {
    // The sent time is the callback time, which can be later than timeSent on the message itself.
    ProductionDataStore.markPendingMessageAsSent(
      message.subscriber,
      message.messageId,
      DateTime.now()
    )
  }
}
