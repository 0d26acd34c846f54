/*
 * Connects a router and its message senders over the Thrift RouterToSenderService. On the router
 * side, newEndpoint builds a stream Sink whose subscriber actor buffers incoming messages per
 * handler. A separate requester actor passes Thrift requests and finalized responses on to that
 * subscriber once the subscriber announces itself. On the sender side, messageSource polls the
 * router for as many messages as downstream demands, and finalizedMessageSink pushes each
 * finalized message back, where it is acknowledged and written to the result store.
 */
package com.bravevo.expeditor.router.sender_api

import java.util.List
import java.util.UUID

import akka.actor._
import akka.pattern.ask
import akka.stream.scaladsl._
import akka.stream.actor.ActorPublisher
import akka.stream.actor.ActorPublisherMessage._
import akka.stream.actor.ActorSubscriber
import akka.stream.actor.ActorSubscriberMessage._
import akka.stream.actor.MaxInFlightRequestStrategy
import akka.stream.actor.WatermarkRequestStrategy
import com.bravevo.expeditor.router.data_store.MessageResultDB
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.router.sender_api.MessageMapper.MessageWithHandler
import com.bravevo.expeditor.utils.Metrics
import org.joda.time._
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions
import scala.collection.mutable.HashMap
import scala.concurrent._
import scala.concurrent.duration.{DurationInt, FiniteDuration}

object MessageSenderEndpoint {
  class Endpoint(val sink:Sink[MessageWithHandler, ActorRef], actorRef:ActorRef) {
    def requestMessages(count:Int, handler:SpecificMessageHandler)(implicit timeout:akka.util.Timeout = new akka.util.Timeout(10.seconds)): Future[Seq[MessageWithTimeout]] = {
      // The ask targets the requester, not the subscriber, because the subscriber's ActorRef
      // exists only once the sink is materialized; the answer returns through MessageReply.
      ask(actorRef, RequestMessages(count, handler)).mapTo[Seq[MessageWithTimeout]]
    }

    def handleResponse(response:FinalizedMessage): Unit = actorRef ! response
  }

  private case class RequestMessages(count:Int, handler:SpecificMessageHandler)
  private case class MessageRequestWithReplyTo(request:RequestMessages, replyTo:ActorRef)
  private case class MessageReply(messages:Seq[MessageWithTimeout], replyTo:ActorRef)
  private case class SetSender(ref:ActorRef)

  /**
   * Until SetSender arrives, requests and finalized messages are dropped, so an ask made before
   * the sink is materialized ends with its timeout.
   */
  private class MessageSenderRequester extends Actor {
    private var endpoint:Option[ActorRef] = None

    def receive = {
      case SetSender(ref) =>
        endpoint = Some(ref)
      case r: RequestMessages =>
        // The asker is carried along so the reply can reach it after passing through the
        // subscriber.
        endpoint.foreach(_ ! MessageRequestWithReplyTo(r, sender))
      case MessageReply(messages, replyTo) =>
        replyTo ! messages
      case fm:FinalizedMessage =>
        endpoint.foreach(_ ! fm)
    }
  }

  def thriftServer(endpoint:Endpoint)(implicit ec:ExecutionContext) = new RouterToSenderService.Iface {
    override def messageResponse(finalizedMessage: FinalizedMessage): Boolean = {
      endpoint.handleResponse(finalizedMessage)
      // Returns true once the response is sent to the actor, before it is acknowledged or stored.
      true
    }

    // Blocks the Thrift call until the endpoint actor replies with the messages
    override def requestMessages(numMessages: Int, handler: SpecificMessageHandler): List[MessageWithTimeout] = {
      val messagesFuture = endpoint.requestMessages(numMessages, handler).map(JavaConversions.seqAsJavaList)
      // Throws a TimeoutException if no reply arrives within 10 seconds, the same as the ask's
      // default timeout.
      Await.result(messagesFuture, 10.seconds)
    }
  }

  def newEndpoint(messageResultDB: MessageResultDB, routerDuration: Duration, senderDuration: Duration, maximum: Int = 1024, resetEvery: Duration = new Duration(10000L))(implicit system:ActorSystem) = {
    val uuid = UUID.randomUUID()
    // The random UUID keeps the actor name unique, so several endpoints can share one actor
    // system.
    val handler = system.actorOf(Props(new MessageSenderEndpoint.MessageSenderRequester), s"message-sender-endpoint-requester-$uuid")
    new Endpoint(
      Sink.actorSubscriber(Props(new MessageSenderEndpoint(messageResultDB, routerDuration, senderDuration, maximum, resetEvery, handler))),
      handler
    )
  }
}

private class MessageSenderEndpoint(messageResultDB: MessageResultDB, routerDuration: Duration, senderDuration: Duration, maximum: Int = 1024, resetEvery:Duration = new Duration(10000L), requester:ActorRef) extends ActorSubscriber {
  import com.bravevo.expeditor.models.thrift.ThriftPimps._
  import MessageSenderEndpoint._
  // Construction throws IllegalArgumentException unless the trackers' duration is longer than the
  // deadline handed to senders.
  require(routerDuration.isLongerThan(senderDuration))

  private val trackers = HashMap.empty[SpecificMessageHandler, InFlightTracker[Message]]
  private var nextReset:DateTime = DateTime.now().plus(resetEvery)

  // This is the only way the requester learns which actor to pass requests to.
  requester ! SetSender(self)

  /**
   * Creates a handler's tracker on first use, so a request for an unseen handler finds an empty
   * tracker rather than failing.
   */
  def getTracker(handler:SpecificMessageHandler) = {
    if (!trackers.contains(handler)) {
      trackers += (handler -> new InFlightTracker[Message](routerDuration))
    }

    trackers(handler)
  }

  override val requestStrategy = new MaxInFlightRequestStrategy(maximum) {
    // Upstream demand is capped by the messages held across all handlers' trackers: with maximum
    // 1024 and 1000 held, at most 24 more are requested.
    override def inFlightInternally: Int = trackers.values.map(_.size).sum
  }

  def receive = {
    case OnNext(m:MessageWithHandler) =>
      getTracker(m.handler).add(m.message)
    case m: FinalizedMessage =>
      // The finalized message doesn't name its tracker here, so every tracker is asked to
      // acknowledge it.
      trackers.values.foreach(_.acknowledge(m.message))
      messageResultDB.writeFinalizedMessage(m)
    case MessageRequestWithReplyTo(RequestMessages(count, handler), replyTo) =>
      val now = DateTime.now()
      // Periodically return timed-out in-flight messages to their trackers
      if (now.isAfter(nextReset)) {
        nextReset = now.plus(resetEvery)
        trackers.values.foreach(_.resetTimedOut)
      }
      // Each of count attempts may yield nothing, so fewer than count messages can return. All
      // share one deadline: with a 30-second senderDuration it is now's millis plus 30000.
      val messages = (1 to count).flatMap(_ => getTracker(handler).maybeTake).map(m => new MessageWithTimeout(m, now.plus(senderDuration).getMillis))
      // sender is the requester, which forwards the messages to replyTo.
      sender ! MessageReply(messages, replyTo)
  }
}

object MessageSenderClient {
  import com.bravevo.expeditor.models.thrift.ThriftPimps._

  def messageSource(client:RouterToSenderService.Iface,
                    handler: SpecificMessageHandler,
                    checkForMoreDuration:FiniteDuration = 200.milliseconds,
                    pollTimeout:Int = 1024,
                    metricPrefix:String): Source[MessageWithTimeout, ActorRef] = {

    Source.actorPublisher[MessageWithTimeout](Props(new MessageSenderClientActor(client, handler, checkForMoreDuration, pollTimeout, metricPrefix)))
  }

  private class MessageSenderClientActor(client:RouterToSenderService.Iface,
                                 handler: SpecificMessageHandler,
                                 checkForMoreDuration:FiniteDuration = 200.milliseconds,
                                 pollTimeout:Int = 1024,
                                 val metricPrefix:String) extends ActorPublisher[MessageWithTimeout] with Metrics {
    import com.bravevo.expeditor.models.thrift.ThriftPimps._

    lazy protected val log = LoggerFactory.getLogger(getClass)

    import context.dispatcher
    case object CheckForMore
    // The timer keeps polling while demand is unchanged, because Request arrives only when
    // downstream adds demand, and a reply may hold fewer messages than asked for.
    context.system.scheduler.schedule(checkForMoreDuration, checkForMoreDuration, self, CheckForMore)

    override def receive = {
      case Request(cnt) =>
        handleDemand
        histogram("request_messages").update(cnt)
      case CheckForMore =>
        handleDemand
        counter("check_for_more").inc()
      case Cancel =>
        log.debug("ExpeditorKafkaReader Cancel Message Received")
        context.stop(self)
    }

    def handleDemand = {
      counter("handleDemand.calls").inc()
      // Asks for at most 1024 messages per call, so a totalDemand of 5000 requests 1024. The
      // Thrift call blocks this actor until the router answers.
      JavaConversions.asScalaBuffer(client.requestMessages(math.min(totalDemand, 1024L).toInt, handler)).toSeq.foreach(onNext)
    }
  }

  def finalizedMessageSink(client:RouterToSenderService.Iface,
                           minimum:Int = 256,
                           maximum:Int = 1024): Sink[FinalizedMessage, ActorRef] = {
    Sink.actorSubscriber(Props(new MessageFinalizerClientActor(client, minimum, maximum)))
  }

  private class MessageFinalizerClientActor(client:RouterToSenderService.Iface,
                                    minimum:Int = 256,
                                    maximum:Int = 1024) extends ActorSubscriber{
    import com.bravevo.expeditor.models.thrift.ThriftPimps._

    /**
     * Requests more once outstanding demand falls below minimum, refilling up to maximum.
     */
    protected val requestStrategy = new WatermarkRequestStrategy(maximum, minimum)

    def receive = {
      // Each finalized message is sent with a blocking Thrift call, and the returned flag is
      // ignored.
      case OnNext(fm: FinalizedMessage) => client.messageResponse(fm)
    }
  }
}
