/*
 * Builds the stream stages that carry timed messages to an HTTP endpoint and turn each outcome
 * into a FinalizedMessage. MessageFlow puts a send-enabled filter, a deadline filter and a payload
 * extractor in front of an abstract messageFlow stage. Its flow method loops retryable results
 * back through retryMessageFlow and a scheduling fan-in, while nonRetryFlow drops them.
 * HttpMessageSender implements messageFlow: subclasses build each request in makeRequest and read
 * replies in processResponse, and requests are spread over one HTTPS pool per local client
 * address. Each message travels with its MessageWithTimeoutAndRetryMetadata, so responses still
 * match their messages after the unordered merges.
 */
package com.bravevo.expeditor.messagesender

import java.net.{DatagramSocket, InetSocketAddress, ServerSocket, Socket}

import scalaz._
import Scalaz._
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.settings.{ClientConnectionSettings, ConnectionPoolSettings}
import akka.stream.{ActorMaterializer, FlowShape}
import akka.stream.scaladsl.{Balance, Broadcast, Flow, GraphDSL, Merge}
import akka.io.Inet.SocketOption
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.utils.stream._
import com.bravevo.expeditor.utils.Metrics
import ThriftPimps._
import akka.stream.scaladsl.GraphDSL.Implicits._
import com.bravevo.expeditor.utils.stream.ScheduledEmitter.MessageWithSchedule
import org.slf4j.{Logger, LoggerFactory}
import org.joda.time.DateTime

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Implementers provide messageFlow and extractor. The filters run before it, and messages a filter
 * drops produce no output at all, not even a FinalizedMessage.
 */
trait MessageFlow[M] {
  protected def messageFlow: Flow[(M, MessageWithTimeoutAndRetryMetadata), FinalizedMessage \/ RetryableMessage, _]
  def extractor(mwt: MessageWithTimeout): Option[M]
  def retryMechanism: RetryMechanism
  def enableSend: Boolean
  def metrics: Metrics

  /**
   * enableSend is read per element, so when it is false every message is silently dropped here.
   */
  def filterDisabledNotificationsFlow: Flow[MessageWithTimeoutAndRetryMetadata, MessageWithTimeoutAndRetryMetadata, _] =
    Flow[MessageWithTimeoutAndRetryMetadata]
      .via(metrics.counterFlow("MessageFlow.filterDisabledNotificationsFlow.input"))
      .filter(mwtrm => enableSend)
      .via(metrics.counterFlow("MessageFlow.filterDisabledNotificationsFlow.output"))

  /**
   * Keeps a message only while its sendBefore deadline lies in the future. With a deadline of
   * 10:00:05 and a check at 10:00:06, the message is discarded. In flow this check is repeated on
   * each retry pass.
   */
  def filterTimedOutFlow: Flow[MessageWithTimeoutAndRetryMetadata, MessageWithTimeoutAndRetryMetadata, _] =
    Flow[MessageWithTimeoutAndRetryMetadata].filter { mwtrm: MessageWithTimeoutAndRetryMetadata =>
      mwtrm.mwt.sendBefore.isAfter(DateTime.now)
    }.via(metrics.counterFlow("MessageFlow.filteredTimedout.output"))

  /**
   * An extractor result of None drops the message; Some(m) pairs the payload with its metadata for
   * messageFlow.
   */
  def extractorFlow: Flow[MessageWithTimeoutAndRetryMetadata, (M, MessageWithTimeoutAndRetryMetadata), _] =
    Flow[MessageWithTimeoutAndRetryMetadata]
      .mapConcat { mwtrm =>
        extractor(mwtrm.mwt).map(m => (m, mwtrm)).toList
      }
      .via(metrics.counterFlow("MessageFlow.extractorFlow.output"))

  /**
   * The fold's first branch handles None from getNextRetryMetadata, meaning no retry is left, and
   * finalizes the message as UnsuccessfulMaxRetriesExceeded. Otherwise it keeps the same mwt with
   * the new retry metadata, ready to be rescheduled.
   */
  def retryMessageFlow: Flow[RetryableMessage,
    FinalizedMessage \/ MessageWithTimeoutAndRetryMetadata,
    _] =
    Flow[RetryableMessage]
      .map { retryableMessage =>
        retryMechanism
          .getNextRetryMetadata(retryableMessage.messageWithTimeoutAndRetryMetadata.retryMetadata)
          .fold[FinalizedMessage \/ MessageWithTimeoutAndRetryMetadata] {
            metrics.counter("MessageFlow.retryMessageFlow.UnsuccessfulMaxRetriesExceeded").inc()
            new UnsuccessfulMaxRetriesExceeded(retryableMessage.messageWithTimeoutAndRetryMetadata.mwt.message).finalized.left
          } { retryMetadata =>
            metrics.counter("MessageFlow.retryMessageFlow.retriedMessages").inc()
            MessageWithTimeoutAndRetryMetadata(
              retryableMessage.messageWithTimeoutAndRetryMetadata.mwt,
              retryMetadata
            ).right
          }
      }

  /**
   * Single-pass variant: the one-port Broadcast and Merge make a straight chain, and retryable
   * results are mapped to Nil, so only finalized outcomes leave the flow.
   */
  def nonRetryFlow: Flow[MessageWithTimeout, FinalizedMessage, _] = {
    val fg = GraphDSL.create() { implicit builder =>
      val broadcastMessageWithTimeout = builder.add(
        Broadcast[MessageWithTimeout](outputPorts = 1))
      val mergeFinalizedMessage = builder.add(
        Merge[FinalizedMessage](inputPorts = 1))
      // Every incoming message starts with the same fixed MessageRetryMetadata, stamped with the
      // current time.
      broadcastMessageWithTimeout.out(0) ~>
        Flow[MessageWithTimeout]
          .map(mwt => MessageWithTimeoutAndRetryMetadata(mwt, MessageRetryMetadata(0, 250, DateTime.now))) ~>
        filterDisabledNotificationsFlow ~>
        filterTimedOutFlow ~>
        extractorFlow ~>
        messageFlow ~> Flow[FinalizedMessage \/ RetryableMessage].mapConcat { failedMessage =>
          failedMessage.fold(
            finalizedMessage => List(finalizedMessage),
            retryableMessage => Nil
          )
        } ~> mergeFinalizedMessage
      FlowShape(broadcastMessageWithTimeout.in, mergeFinalizedMessage.out)
    }
    metrics.counterFlow[MessageWithTimeout]("MessageFlow.flow.input")
      .via(fg)
      .via(metrics.counterFlow("MessageFlow.flow.output"))
  }

  /**
   * Retrying variant: the graph has a cycle in which retryable results re-enter the fan-in until
   * they are finalized or dropped by a filter.
   */
  def flow: Flow[MessageWithTimeout, FinalizedMessage, _] = {
    val fg = GraphDSL.create() { implicit builder =>
      // Port in0 receives new messages and in1 receives rescheduled retries. maxBufferSize bounds
      // what the emitter holds.
      val mergeMessageWithTimeoutAndRetryMetadata = builder.add(
        ScheduledEmitter.fanIn[MessageWithTimeoutAndRetryMetadata](
          maxBufferSize = 1024,
          metrics = Some(metrics)))
      val addRetryMetadataFlowShape = builder.add(Flow[MessageWithTimeout]
        .map(mwt => MessageWithTimeoutAndRetryMetadata(mwt, MessageRetryMetadata(0, 250, DateTime.now))))
      // New messages get the same initial retry metadata as in nonRetryFlow before they join the
      // fan-in.
      addRetryMetadataFlowShape ~>
        mergeMessageWithTimeoutAndRetryMetadata.in0
      val splitFailedMessage = builder.add(
        SplitEither[FinalizedMessage, RetryableMessage]())
      val splitRescheduledMessage = builder.add(
        SplitEither[FinalizedMessage, MessageWithTimeoutAndRetryMetadata]())
      val mergeFinalizedMessage = builder.add(
        Merge[FinalizedMessage](inputPorts = 2))
      // Fresh and retried messages share one pipeline, so a retry is filtered and extracted again
      // before it is resent.
      mergeMessageWithTimeoutAndRetryMetadata.out ~>
        filterDisabledNotificationsFlow ~>
        filterTimedOutFlow ~>
        extractorFlow ~>
        messageFlow ~> splitFailedMessage.in
      splitFailedMessage.out0 ~> mergeFinalizedMessage
      // Only RetryableMessage results enter retryMessageFlow; the left side of the second split is
      // an exhausted retry, which joins the other finalized results.
      splitFailedMessage.out1 ~> retryMessageFlow ~>
        splitRescheduledMessage.in
      splitRescheduledMessage.out0 ~> mergeFinalizedMessage
      // Each rescheduled message is tagged with its retry metadata's nextRunTime as the schedule
      // and fed back into in1, which closes the loop.
      splitRescheduledMessage.out1
        .map { messageWithTimeoutAndRetryMetadata =>
          MessageWithSchedule(messageWithTimeoutAndRetryMetadata,
            messageWithTimeoutAndRetryMetadata.retryMetadata.nextRunTime)
        } ~> mergeMessageWithTimeoutAndRetryMetadata.in1
      FlowShape(addRetryMetadataFlowShape.in, mergeFinalizedMessage.out)
    }
    metrics.counterFlow[MessageWithTimeout]("MessageFlow.flow.input")
      .via(fg)
      .via(metrics.counterFlow("MessageFlow.flow.output"))
  }
}

/**
 * The implicit ActorSystem and materializer are created per instance and used by the connection
 * pools and the ask-free async stages below.
 */
trait HttpMessageSender[M] extends MessageFlow[M] {
  implicit val system: ActorSystem = ActorSystem()
  implicit val materializer: ActorMaterializer = ActorMaterializer()

  lazy protected val log: Logger = LoggerFactory.getLogger(getClass)

  // Binds each outgoing connection to the given local address
  private class BindTo(ip: String) extends SocketOption {
    override def afterConnect(socket: Socket): Unit = {}
    /**
     * Binding to port 0 before connecting lets the OS pick a free local port on the given address;
     * the other hooks do nothing.
     */
    override def beforeConnect(socket: Socket): Unit = {
      socket.bind(new InetSocketAddress(ip, 0))
    }
    override def beforeDatagramBind(ds: DatagramSocket): Unit = {}
    override def beforeServerSocketBind(ss: ServerSocket): Unit = {}
  }

  /**
   * The pair's second element is a nested disjunction: left holds an outcome produced without
   * sending, right holds the request to send.
   */
  def makeRequest(mwtrm: MessageWithTimeoutAndRetryMetadata,
    body: M): (MessageWithTimeoutAndRetryMetadata,
    (FinalizedMessage \/ RetryableMessage) \/ HttpRequest)

  def processResponse(response: HttpResponse,
    mwtrm: MessageWithTimeoutAndRetryMetadata): Future[FinalizedMessage \/ RetryableMessage]

  /**
   * Success defers to processResponse. A transport failure is logged with the message id; a
   * TimeoutException becomes a retryable HttpFlowStreamTimeout, and any other error is finalized
   * as an internal error.
   */
  def processTryResponse(tryResponse: Try[HttpResponse],
                         mwtrm: MessageWithTimeoutAndRetryMetadata):
  Future[FinalizedMessage \/ RetryableMessage] =
    tryResponse match {
      case Success(response: HttpResponse) =>
        metrics.counter("HttpMessageSender.processTryResponse.success").inc()
        processResponse(response, mwtrm)
      case Failure(e) =>
        metrics.counter("HttpMessageSender.processTryResponse.failed").inc()
        log.error("HttpMessageSender.processTryResponse messageId:{} error:{}",
          Array[AnyRef](TUUIDToUUID(mwtrm.mwt.message.messageId), e): _*)
        if (e.isInstanceOf[java.util.concurrent.TimeoutException]) {
          Future(HttpFlowStreamTimeout(mwtrm).right)
        } else {
          Future(new UnsuccessfulHttppushInternalError(mwtrm.mwt.message).finalized.left)
        }
    }
  def clientHostList: List[String]
  def host: String
  def port: Int
  def maxConnectionsInPool: Int

  def printSettings(): Unit = {
    log.info("HttpMessageSender.host {}", host)
    log.info("HttpMessageSender.clientHostList {}", clientHostList)
    log.info("HttpMessageSender.maxConnectionsInPool {}", maxConnectionsInPool)
  }

  /**
   * maxConnectionsInPool limits each pool separately, and the socket option makes every connection
   * originate from clientHost. The pool carries the metadata as request context back to the
   * response.
   */
  def httpConnectionPoolFlow(clientHost: String) = {
    val basicSettings = ConnectionPoolSettings(system)
      .withMaxConnections(maxConnectionsInPool)
    val clientConnectionSettings = ClientConnectionSettings(system)
      .withSocketOptions(scala.collection.immutable.Seq(new BindTo(clientHost)))
    val settings = basicSettings
      .withConnectionSettings(clientConnectionSettings)
    Http().cachedHostConnectionPoolHttps[MessageWithTimeoutAndRetryMetadata](
      host = host, port = port, settings = settings)
  }

  /**
   * Creates one branch per clientHostList entry, each with its own pool and counters. With two
   * hosts, the branches count under HttpMessageSender.0 and HttpMessageSender.1. Balance sends
   * each request to a branch that has demand, so the merged responses may come back out of order.
   */
  def balancedHttpConnectionPoolFlow = {
    val numClientHosts = clientHostList.length
    val balanceFlowGraph = GraphDSL.create() { implicit builder =>
      val balancer = builder.add(
        Balance[(HttpRequest, MessageWithTimeoutAndRetryMetadata)](numClientHosts))
      val merge = builder.add(
        Merge[(Try[HttpResponse], MessageWithTimeoutAndRetryMetadata)](numClientHosts))
      (0 to (numClientHosts - 1))
        .foreach { index =>
          balancer.out(index) ~>
            metrics.counterFlow[(HttpRequest, MessageWithTimeoutAndRetryMetadata)]("HttpMessageSender.%d.input".format(index))
              .via(httpConnectionPoolFlow(clientHostList(index)))
              .via(metrics.counterFlow("HttpMessageSender.%d.output".format(index))) ~>
            merge.in(index)
        }
      FlowShape(balancer.in, merge.out)
    }
    metrics.counterFlow[(HttpRequest, MessageWithTimeoutAndRetryMetadata)]("HttpMessageSender.balancedHttpConnectionPoolFlow.input")
      .via(balanceFlowGraph)
      .via(metrics.counterFlow("HttpMessageSender.balancedHttpConnectionPoolFlow.output"))
  }

  /**
   * makeRequest takes (metadata, body) while the stream carries (body, metadata), hence the
   * swapped tuple fields.
   */
  val makeRequestFlow: Flow[(M, MessageWithTimeoutAndRetryMetadata),
    (MessageWithTimeoutAndRetryMetadata, FinalizedMessage \/ RetryableMessage \/ HttpRequest),
    _] =
    Flow[(M, MessageWithTimeoutAndRetryMetadata)]
      .map(pair => makeRequest(pair._2, pair._1))

  val processTryResponseFlow: Flow[(Try[HttpResponse], MessageWithTimeoutAndRetryMetadata),
    FinalizedMessage \/ RetryableMessage,
    _] =
    // Parallelism 1 means a response is processed only after the previous one's future completes,
    // so output order follows arrival order.
    Flow[(Try[HttpResponse], MessageWithTimeoutAndRetryMetadata)]
      .mapAsync(1)(x => processTryResponse(x._1, x._2))

  /**
   * A \/ B \/ C parses as (A \/ B) \/ C, which matches makeRequest's result type.
   */
  def messageFlow: Flow[(M, MessageWithTimeoutAndRetryMetadata),
    FinalizedMessage \/ RetryableMessage,
    _] = {
    // Built requests go through the connection pools, failed ones are emitted directly
    val fg = GraphDSL.create() { implicit builder =>
      val broadcast = builder.add(
        Broadcast[(MessageWithTimeoutAndRetryMetadata,
          FinalizedMessage \/ RetryableMessage \/ HttpRequest)](2))
      val merge = builder.add(
        Merge[FinalizedMessage \/ RetryableMessage](2))
      // Only built requests reach the pools. Since Broadcast emits only when both branches demand,
      // a slow pool also holds back the failure branch.
      broadcast.out(0).mapConcat { pair =>
        pair._2.fold[List[(HttpRequest, MessageWithTimeoutAndRetryMetadata)]](
          failedMessage => Nil,
          { request =>
            metrics.counter("HttpMessageSender.messageFlow.makeRequestFlow.success").inc()
            List((request, pair._1))
          })
      } ~> balancedHttpConnectionPoolFlow ~> processTryResponseFlow ~> merge
      // Failed builds skip HTTP and are emitted as they are, with their own counter.
      broadcast.out(1).mapConcat { pair =>
        pair._2.fold[List[FinalizedMessage \/ RetryableMessage]](
          { failedMessage =>
            metrics.counter("HttpMessageSender.messageFlow.makeRequestFlow.failed").inc()
            List(failedMessage)
          },
          request => Nil)
      } ~> merge
      FlowShape(broadcast.in, merge.out)
    }
    metrics.counterFlow[(M, MessageWithTimeoutAndRetryMetadata)]("HttpMessageSender.messageFlow.input")
      .via(makeRequestFlow)
      .via(fg)
      .via(metrics.counterFlow("HttpMessageSender.messageFlow.output"))
  }
}
