/*
 * Runs a Thrift server that takes commands, subscriber actions and customer actions and forwards
 * each kind to its own Kafka topic. It answers a caller only once the write has finished or
 * failed. Each write method sends through its writer, blocks in getKafkaWriterStatus, and folds
 * the resulting disjunction into a response carrying either acceptance or a rejection reason.
 * Statistics come from ProductionDataStore rather than Kafka. The writers are built in the object
 * body before the server is created, and serve() then holds the main thread.
 */
package com.bravevo.expeditor.interpreter

import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.kafkaClient._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.utils.Metrics
import com.typesafe.config.ConfigFactory
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.thrift.server.TThreadPoolServer.Args
import org.apache.thrift.server.{TServer, TThreadPoolServer}
import org.apache.thrift.transport.{TServerSocket, TServerTransport}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scalaz.Scalaz._
import scalaz._

object CommandWriter extends App with Metrics {
  protected lazy val log = LoggerFactory.getLogger(getClass)
  /**
   * All keys below are read relative to the interpreter section, and a missing key throws while
   * the object initialises, before the server binds its port.
   */
  private val config = ConfigFactory.load().getConfig("interpreter")
  protected val metricPrefix = "command_writer"

  private val commandKafkaWriter = new ExpeditorKafkaCommandWriter(
    config.getString("kafka_queues.commands.kafka_topic"),
    config.getString("kafka_queues.commands.bootstrap_kafka_servers")
  )

  private val subscriberActionWriter = new ExpeditorKafkaSubscriberActionWriter(
    config.getString("kafka_queues.subscriber_actions.kafka_topic"),
    config.getString("kafka_queues.subscriber_actions.bootstrap_kafka_servers")
  )

  private val customerActionWriter = new ExpeditorKafkaCustomerActionWriter(
    config.getString("kafka_queues.customer_actions.kafka_topic"),
    config.getString("kafka_queues.customer_actions.bootstrap_kafka_servers")
  )

  /**
   * Blocks the calling Thrift worker thread for up to 30 seconds on the write future. Any
   * Exception becomes the left KAFKA_WRITE_FAILED after being logged, including the
   * TimeoutException raised when 30 seconds pass. Throwables that are not Exceptions propagate to
   * the caller instead.
   */
  private def getKafkaWriterStatus(kafkaWriteResultFuture: Future[RecordMetadata]): \/[CommandWriterRejectedReason, KafkaWriterSuccess] = {
    try {
      Await.result(kafkaWriteResultFuture, 30.seconds)
      new KafkaWriterSuccess().right[CommandWriterRejectedReason]
    } catch {
      case e: Exception =>
        log.error("KafkaWrite failed with error {}", e: Any)
        CommandWriterRejectedReason.KAFKA_WRITE_FAILED.left[KafkaWriterSuccess]
    }
  }

  // Each gauge is given a function rather than a number, so it reads the writer's current inFlight
  // value whenever metrics are sampled, not the value at startup.
  gauge("command_kafka_buffer_size")(() => commandKafkaWriter.inFlight.toDouble)
  gauge("subscriber_action_kafka_buffer_size")(() => subscriberActionWriter.inFlight.toDouble)
  gauge("customer_action_kafka_buffer_size")(() => customerActionWriter.inFlight.toDouble)

  private val thriftInterface = new CommandInterpreter.Iface {

    override def runCommand(command: Command): CommandResponse = {
      counter("runCommand.calls").inc()
      // Stamped before sending so the message written to Kafka carries the send time; this mutates
      // the caller's Command object.
      command.timeSentMillis = DateTime.now.getMillis
      timeit("runCommand.send_time") {
        val kafkaResultFuture = commandKafkaWriter.sendMessage(command)
        // Left (write failed or timed out) gives an unaccepted response carrying the reason; right
        // gives an accepted response with no reason.
        getKafkaWriterStatus(kafkaResultFuture).fold(
          rejectReason => {
            counter("runCommand.failed").inc()
            new CommandResponse(false).setRejectedReason(rejectReason)
          },
          _ => {
            log.debug("Wrote command {} to kafka", command)
            counter("runCommand.success").inc()
            new CommandResponse(true)
          }
        )
      }
    }

    override def getStatistics(commandId: TUUID): CommandStatistics = {
      counter("getStatistics.calls").inc()
      // Data store failures are rethrown to the Thrift caller: a NoSuchCommand becomes a fresh
      // NoSuchCommand, and anything else is logged and rethrown unchanged. The outcome counters
      // use the get_statistics prefix, while the call counter uses getStatistics.
      ProductionDataStore.getCommandStatus(commandId).fold(
        {
          case _: NoSuchCommand =>
            counter("get_statistics.no_such_command").inc()
            throw new NoSuchCommand()
          case e =>
            log.error("Unexpected error in getStatistics {}", e)
            counter("get_statistics.unexpected_error").inc()
            throw e
        },
        s => {
          counter("get_statistics.success").inc()
          s
        }
      )
    }

    override def subscriberAction(action: SubscriberAction): SubscriberActionResponse = {
      counter("subscriberAction.calls").inc()
      timeit("subscriberAction.send_time") {
        val kafkaResultFuture = subscriberActionWriter.sendMessage(action)
        getKafkaWriterStatus(kafkaResultFuture).fold(
          rejectReason => {
            counter("subscriberAction.failed").inc()
            new SubscriberActionResponse(false).setRejectedReason(rejectReason)
          },
          _ => {
            log.debug("Wrote subscriberAction {} to kafka", action)
            counter("subscriberAction.success").inc()
            new SubscriberActionResponse(true)
          }
        )
      }
    }

    // Touches neither Kafka nor the data store, so true shows only that the server is answering.
    override def ping(): Boolean = true

    override def customerAction(action: CustomerAction): CustomerActionResponse = {
      counter("customerAction.calls").inc()
      timeit("customerAction.send_time") {
        val kafkaResultFuture = customerActionWriter.sendMessage(action)
        getKafkaWriterStatus(kafkaResultFuture).fold(
          rejectReason => {
            counter("customerAction.failed").inc()
            new CustomerActionResponse(false).setRejectedReason(rejectReason)
          },
          _ => {
            log.debug("Wrote customerAction {} to kafka", action)
            counter("customerAction.success").inc()
            new CustomerActionResponse(true)
          }
        )
      }
    }
  }

  /**
   * The processor dispatches incoming calls to thriftInterface, and the thread-pool server handles
   * connections on separate threads, so the interface methods can run concurrently. serve() blocks
   * until the server stops, which keeps the application alive.
   */
  val processor = new CommandInterpreter.Processor[CommandInterpreter.Iface](thriftInterface)
  val serverTransport: TServerTransport = new TServerSocket(config.getInt("command_writer.thrift_port"))
  val server: TServer = new TThreadPoolServer(new Args(serverTransport).processor(processor))
  log.info("Created thrift server {}, now starting", server)
  server.serve()
}
