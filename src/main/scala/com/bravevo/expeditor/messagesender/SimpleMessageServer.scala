/*
 * Runs one Akka Streams pipeline that pulls timed messages from a source, passes them through the
 * sender's flow and drains the finalized messages into a sink. Building the server creates a named
 * actor system and a materializer whose supervision decider counts and logs each stream failure by
 * type under the given metrics prefix. Calling run starts the stream, and stop terminates the
 * actor system.
 */
package com.bravevo.expeditor.messagesender

import akka.actor.{ActorSystem, Terminated}
import akka.stream.scaladsl.{Sink, Source}
import akka.stream.{ActorMaterializer, ActorMaterializerSettings, Supervision}
import com.bravevo.expeditor.models.thrift.{FinalizedMessage, MessageWithTimeout}
import com.bravevo.expeditor.utils.Metrics
import org.slf4j.LoggerFactory

class HttpMessageServer[M](actorSystem: String, sender: HttpMessageSender[M],
                           messageSource: Source[MessageWithTimeout, _],
                   finalizedMessageSink: Sink[FinalizedMessage, _],
                           metricsPrefix: String)
    extends Metrics {
  protected lazy val log = LoggerFactory.getLogger(this.getClass)

  implicit val system = ActorSystem(actorSystem)

  override protected val metricPrefix: String = metricsPrefix

  /**
   * Any Exception gets Restart, which restarts the failing stage and drops the element that
   * failed; any other Throwable gets Stop, which fails the stream.
   */
  val decider: Supervision.Decider = {
    case ex:NullPointerException =>
      counter("HttpMessageServer.NullPointerException").inc()
      log.error("HttpMessageServer NullPointerException {}", ex.toString)
      Supervision.Restart
    case ex:IllegalArgumentException =>
      counter("HttpMessageServer.IllegalArgumentException").inc()
      log.error("HttpMessageServer IllegalArgumentException {}", ex.toString)
      Supervision.Restart
    case ex:Exception =>
      counter("HttpMessageServer.Exception").inc()
      log.error("HttpMessageServer exception {}", ex.toString)
      Supervision.Restart
    case ex:Throwable =>
      counter("HttpMessageServer.Throwable").inc()
      log.error("HttpMessageServer throwable {}", ex.toString)
      Supervision.Stop
  }
  implicit val materializer =
    ActorMaterializer(
      ActorMaterializerSettings(system)
        .withSupervisionStrategy(decider))

  /**
   * Catches only errors thrown while the stream is built and started; failures after that go to
   * the decider. It returns the sink's materialized value, or Unit after a caught error.
   */
  def run = {
    try
      messageSource
        .via(sender.flow)
        .runWith(finalizedMessageSink)
    catch {
      case ex:Exception =>
        counter("HttpMessageServer.EscalatedException").inc()
        log.error("HttpMessageServer.run exception {}", ex.toString)
      case ex:Throwable =>
        counter("HttpMessageServer.EscalatedThrowable").inc()
        log.error("HttpMessageServer.run throwable {}", ex.toString)
    }
  }

  def stop = {
    system.terminate()
  }
}
