/*
 * Runs the production router. It builds an actor system whose supervision logs, counts and
 * restarts on any error, and asks Router for a circuit-breaker flow seeded with the last 30 days.
 * It then wires a Kafka message source through that flow and the message mapper into the sender
 * endpoint's sink. Finalized messages from the mapper are written to the data store and dropped.
 * Once the stream runs, a blocking Thrift thread-pool server exposes the endpoint. If anything in
 * that startup fails, the error is logged and counted.
 */
package com.bravevo.expeditor.router

import akka.stream.{ActorMaterializer, ActorMaterializerSettings, Supervision}
import akka.actor.ActorSystem
import akka.stream.scaladsl.Flow
import com.typesafe.config.ConfigFactory
import org.apache.thrift.server.TThreadPoolServer
import org.apache.thrift.transport.TServerSocket
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.kafkaClient.ExpeditorKafkaReaders
import com.bravevo.expeditor.models.thrift.RouterToSenderService
import com.bravevo.expeditor.router.sender_api.{MessageMapper, MessageSenderEndpoint}
import com.bravevo.expeditor.utils.Metrics
import org.joda.time.Duration

import scalaz.\/

object ProductionRouter extends App with Metrics {
  val config = ConfigFactory.load()

  lazy val log = LoggerFactory.getLogger(this.getClass)

  override protected val metricPrefix: String = "production_router"
  
  /**
   * Every exception is logged, counted and answered with Restart, so a failing stage is restarted
   * rather than the whole stream stopping.
   */
  val restartStrategy: Supervision.Decider = { exc => 
    log.error("An unexpected error {} occurred. Restarting the router flow!", exc)
    counter("ProductionRouter.unexpected_error").inc()
    Supervision.Restart
  }

  val routerFlow: Unit = {
    implicit val system = ActorSystem("production-router-system")

    implicit val materializer = ActorMaterializer(ActorMaterializerSettings(system).withSupervisionStrategy(restartStrategy))(system)

    val messagesConfig = config.getConfig("router.kafka_queues.messages")
    val routerToSenderServiceConfig = config.getConfig("router.router_to_sender_service")

    Router.routerFlow(ProductionDataStore, DateTime.now().minusDays(30)).map {
      flow =>
        val source = ExpeditorKafkaReaders.messageSource(messagesConfig.getString("bootstrap_kafka_servers"),
          messagesConfig.getString("kafka_topic"), "messages-reader")

        val messageMapper = new MessageMapper(ProductionDataStore)
        // Config durations are whole seconds converted to milliseconds; for example, 5 becomes a
        // Duration of 5000 ms.
        val endpoint = MessageSenderEndpoint.newEndpoint(ProductionDataStore,
          new Duration(routerToSenderServiceConfig.getInt("router_duration_seconds") * 1000),
          new Duration(routerToSenderServiceConfig.getInt("sender_duration_seconds") * 1000))(system)

        import com.bravevo.expeditor.models.thrift._

        // Left results are already final, so they are persisted here and emit nothing; only Right
        // values reach the endpoint sink.
        val messageMapperErrorFlow = Flow[FinalizedMessage \/ MessageMapper.MessageWithHandler].mapConcat {
          x =>
            x.fold(
              (msg: FinalizedMessage) => {
                ProductionDataStore.writeFinalizedMessage(msg)
                Nil
              },
              (m: MessageMapper.MessageWithHandler) => List(m)
            )
        }

        source
          .via(flow)
          .via(messageMapper.flow)
          .via(messageMapperErrorFlow)
          .runWith(endpoint.sink)

        val processor =  new RouterToSenderService.Processor(
          MessageSenderEndpoint.thriftServer(endpoint)(system.dispatcher)
        )

        val serverTransport = new TServerSocket(routerToSenderServiceConfig.getInt("endpoint_thrift_port"))
        val server = new TThreadPoolServer(
          new TThreadPoolServer.Args(serverTransport).processor(processor)
        )

        // start the server in a blocking fashion
        server.serve()

    }(system.dispatcher).failed.foreach { e =>
      // This is reached when the router-flow future fails or the map body throws, including during
      // Thrift server startup.
      log.error("The router flow could not be started", e)
      counter("ProductionRouter.start_failed").inc()
    }(system.dispatcher)
  }
}
