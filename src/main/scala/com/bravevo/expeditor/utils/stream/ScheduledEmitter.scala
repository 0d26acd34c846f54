/*
 * Akka Streams stages that hold elements until their scheduled DateTime has passed and then emit
 * them, earliest first. Each stage keeps a mutable priority queue whose head is the earliest
 * scheduled message. Input handlers add to the queue, and emission is tried whenever downstream
 * pulls and on a repeating 250 ms timer. The timer also pulls inputs again when a full buffer left
 * them unpulled, and it completes the stage once upstream has finished and every buffer is empty.
 * The fan-in variant adds a FIFO queue of unscheduled elements, which go out after any scheduled
 * ones that are already due.
 */
package com.bravevo.expeditor.utils.stream

import java.util.concurrent.TimeUnit

import akka.stream.{Attributes, FanInShape2, FlowShape, Inlet, Outlet}
import akka.stream.stage._
import com.bravevo.expeditor.utils.Metrics
import com.bravevo.expeditor.utils.stream.ScheduledEmitter.MessageWithSchedule
import org.joda.time.DateTime

import scala.collection.mutable
import scala.concurrent.duration._

object ScheduledEmitter {

  /**
   * Pairs an element with the instant after which it may be emitted; a time already in the past
   * makes it eligible at the next emission attempt.
   */
  case class MessageWithSchedule[E](message: E, time: DateTime)

  /**
    * Creates a [[ScheduledEmitterGraphStage]] flow.
    *
    * @param maxBufferSize Maximum number of elements to store in internal buffer.
    *                      Must be greater than zero.
    * @param metrics Optional instrumentation
    * @tparam E Stream element type.
    * @return Instance of [[ScheduledEmitterGraphStage]]
    */
  def flow[E](
    maxBufferSize: Int = 1024,
    metrics: Option[Metrics] = None
  ): GraphStage[FlowShape[MessageWithSchedule[E], E]] = new ScheduledEmitterGraphStage[E](maxBufferSize, metrics)

  /**
    * Creates a [[ScheduledEmitterFanInGraphStage]] that merges immediate elements with scheduled ones.
    */
  def fanIn[E](
    maxBufferSize: Int = 1024,
    metrics: Option[Metrics] = None
  ): GraphStage[FanInShape2[E, MessageWithSchedule[E], E]] = new ScheduledEmitterFanInGraphStage[E](maxBufferSize, metrics)
}

/**
 * Delays message according to time provided.
 *
 * @param maxBufferSize Maximum number of elements to store in internal buffer.
 *                      Must be greater than zero.
 * @param metrics       Optional instrumentation
 * @tparam E Stream element type.
 */
final class ScheduledEmitterGraphStage[E](
  maxBufferSize: Int = 1024,
  metrics: Option[Metrics] = None
)
  extends GraphStage[FlowShape[MessageWithSchedule[E], E]] {

  // Construction throws IllegalArgumentException for zero or negative sizes.
  require(maxBufferSize > 0)

  val in = Inlet[MessageWithSchedule[E]]("ScheduledEmitter.in")
  val out = Outlet[E]("ScheduledEmitter.out")

  override val shape = FlowShape(in, out)

  // Earlier times rank higher, so the priority queue yields the earliest message first.
  object TimeBasedOrdering extends Ordering[MessageWithSchedule[E]] {
    def compare(
      a: MessageWithSchedule[E],
      b: MessageWithSchedule[E]
    ) =
      // Example: a scheduled at 1000 ms and b at 5000 ms gives 1, so a ranks higher and is
      // dequeued first. Equal times give 0, and the heap then gives no fixed order between them.
      if (a.time isBefore b.time) 1
      else if (a.time isAfter b.time) -1
      else 0
  }

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new TimerGraphStageLogic(shape) {

      private val queue = new mutable.PriorityQueue[MessageWithSchedule[E]]()(TimeBasedOrdering)
      private def size = queue.size
      // Set on upstream completion in place of completing at once, so buffered messages are still
      // emitted; onTimer checks it.
      private var upStreamFinished = false

      private case object ScheduledTimer

      override def preStart(): Unit = {
        // If downstream is already waiting when a message becomes due, only this tick emits it, so
        // emission can lag the scheduled time by up to about 250 ms.
        schedulePeriodically(
          ScheduledTimer,
          new FiniteDuration(250, TimeUnit.MILLISECONDS)
        )
        pull(in)
      }

      override def postStop(): Unit = queue.clear()

      setHandlers(in, out, new InHandler with OutHandler {
        // Only buffers the element; emission waits for the next pull or tick. With maxBufferSize 2
        // and two queued messages, no new pull is issued, and onTimer pulls again once the queue
        // has shrunk.
        override def onPush(): Unit = {
          metrics.foreach{ _.counter("ScheduledEmitterGraphStage.onPush").inc }
          val nextElement = grab(in)

          queue += nextElement
          pullIfNotFull()
        }

        override def onPull(): Unit = {
          metrics.foreach{ _.counter("ScheduledEmitterGraphStage.onPull").inc }
          emitExpiringMessages()
        }

        // Overriding the default, which completes the stage immediately, keeps queued messages
        // from being dropped.
        override def onUpstreamFinish(): Unit = {
          upStreamFinished = true
        }

      })

      def pullIfNotFull(): Unit = {
        if (queue.size < maxBufferSize) pull(in)
      }

      @scala.annotation.tailrec
      def emitExpiringMessages(): Unit = {
        if (!queue.isEmpty) {
          val messageWithSchedule = queue.head
          // isBeforeNow is strict, so a message is held until its time is strictly earlier than
          // the current clock.
          if (messageWithSchedule.time.isBeforeNow && isAvailable(out)) {
            queue.dequeue()
            push(out, messageWithSchedule.message)
            metrics.foreach { m =>
              m.histogram("ScheduledEmitterGraphStage.scheduleDelay")
                .update(DateTime.now.getMillis - messageWithSchedule.time.getMillis)
              m.counter("ScheduledEmitterGraphStage.push").inc
            }
            emitExpiringMessages()
          }
        }
      }

      override def onTimer(timerKey: Any): Unit = {
        emitExpiringMessages()

        // Completion is only checked here, so the stage finishes on the first tick after upstream
        // has ended and the queue has drained.
        if (upStreamFinished && queue.isEmpty) {
          completeStage()
        } else {
          // Pulls only when no element waits on in, the port is open and no pull is outstanding,
          // because Akka throws when a port that has already been pulled is pulled again.
          if ((!isAvailable(in)) && (!isClosed(in)) && (!hasBeenPulled(in))) {
            pullIfNotFull()
          }
        }
      }
    }
}

final class ScheduledEmitterFanInGraphStage[E](
  maxBufferSize: Int = 1024,
  metrics: Option[Metrics] = None
)
  extends GraphStage[FanInShape2[E, MessageWithSchedule[E], E]] {

  require(maxBufferSize > 0)

  val in = Inlet[E]("ScheduledEmitterFanIn.simpleIn")
  val inDelayed = Inlet[MessageWithSchedule[E]]("ScheduledEmitterFanIn.delayedIn")
  val out = Outlet[E]("ScheduledEmitter.out")

  override val shape = new FanInShape2[E, MessageWithSchedule[E], E](in, inDelayed, out)

  // Earlier times rank higher, so the priority queue yields the earliest message first.
  object TimeBasedOrdering extends Ordering[MessageWithSchedule[E]] {
    def compare(
      a: MessageWithSchedule[E],
      b: MessageWithSchedule[E]
    ) =
      if (a.time isBefore b.time) 1
      else if (a.time isAfter b.time) -1
      else 0
  }

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new TimerGraphStageLogic(shape) {

      private val queue = new mutable.PriorityQueue[MessageWithSchedule[E]]()(TimeBasedOrdering)
      // Unscheduled elements wait here in arrival order; size counts both queues against
      // maxBufferSize.
      private val immediateQueue = mutable.Queue[E]()
      private def size = queue.size + immediateQueue.size

      private var upStreamFinished = false
      private var upStreamDelayedFinished = false

      private case object ScheduledTimer

      override def preStart(): Unit = {
        schedulePeriodically(
          ScheduledTimer,
          new FiniteDuration(250, TimeUnit.MILLISECONDS)
        )
        pull(inDelayed)
        pull(in)
      }

      override def postStop(): Unit = queue.clear()


      setHandler(in, new InHandler {
        override def onPush(): Unit = {
          metrics.foreach { _.counter("ScheduledEmitterFanInGraphStage.in.onPush").inc}

          // Unlike the flow stage, emission is tried at once, so an immediate element can leave on
          // this push if downstream is waiting.
          immediateQueue += grab(in)
          emitExpiringMessages()
          pullIfNotFull()
        }

        override def onUpstreamFinish(): Unit = {
          upStreamFinished = true
        }
      })

      setHandler(inDelayed, new InHandler {
        override def onPush(): Unit = {
          metrics.foreach{ _.counter("ScheduledEmitterFanInGraphStage.inDelayed.onPush").inc}

          val nextElement = grab(inDelayed)

          queue += nextElement
          // Pulled again after every push whatever the buffer holds; only in is limited through
          // pullIfNotFull.
          pull(inDelayed)
        }

        override def onUpstreamFinish(): Unit = {
          upStreamDelayedFinished = true
        }
      })

      setHandler(out, new OutHandler {
        override def onPull(): Unit = {
          metrics.foreach{ _.counter("ScheduledEmitterFanInGraphStage.onPull").inc }
          emitExpiringMessages()
        }

      })

      def pullIfNotFull(): Unit = {
        if (size < maxBufferSize) pull(in)
      }

      // Scheduled messages that are due go before immediate ones. Each loop stops once out is
      // unavailable, so at most one element is pushed per call.
      def emitExpiringMessages(): Unit = {
        var scannedQueue = false
        while (!queue.isEmpty && !scannedQueue) {
          val messageWithSchedule = queue.head
          if (messageWithSchedule.time.isBeforeNow && isAvailable(out)) {
            queue.dequeue()
            push(out, messageWithSchedule.message)
            metrics.foreach { m =>
              m.histogram("ScheduledEmitterFanInGraphStage.scheduleDelay")
                .update(DateTime.now.getMillis - messageWithSchedule.time.getMillis)
              m.counter("ScheduledEmitterFanInGraphStage.delayed.push").inc
            }
          } else {
            scannedQueue = true
          }
        }

        var scannedImmediateQueue = false
        while (!immediateQueue.isEmpty && !scannedImmediateQueue) {
          if (isAvailable(out)) {
            push(out, immediateQueue.dequeue())
            metrics.foreach { m =>
              m.counter("ScheduledEmitterFanInGraphStage.immediate.push").inc
            }
          } else {
            scannedImmediateQueue = true
          }
        }
      }

      override def onTimer(timerKey: Any): Unit = {
        emitExpiringMessages()

        // The stage completes only after both upstreams have finished and both queues are empty.
        if (upStreamFinished && upStreamDelayedFinished && queue.isEmpty && immediateQueue.isEmpty) {
          completeStage()
        } else {
          if ((!isAvailable(in)) && (!isClosed(in)) && (!hasBeenPulled(in))) {
            pullIfNotFull()
          }
          // Uses the same guard as for in, so that an outstanding or already answered pull is not
          // repeated.
          if ((!isAvailable(inDelayed)) && (!isClosed(inDelayed)) && (!hasBeenPulled(inDelayed))) {
            pull(inDelayed)
          }
        }
      }
    }
}
