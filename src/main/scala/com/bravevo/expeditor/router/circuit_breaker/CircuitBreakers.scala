/*
 * Builds Akka Streams flows that filter out repeated messages, each backed by a rotating Bloom
 * filter seeded by draining a source of already-finalized messages. One filter keys on message id
 * and drops repeats outright. The other keys on the subscriber and body pair and turns repeats
 * into finalized rejections on the left of a disjunction. The combined flow seeds both filters
 * from the result store since a start date and chains them. Each flow comes back in a Future that
 * completes only after its seeding stream ends, so no message is checked against a partly filled
 * filter.
 */
package com.bravevo.expeditor.router.circuit_breaker

import java.util.UUID

import akka.NotUsed
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Sink, Source}
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.router.data_store.MessageResultDB
import com.bravevo.expeditor.utils.stream.{FilterDuplicates, ValidationFailureStream}
import com.vwo.oldmonk.datastructures.{RotatingBloomFilter, UUIDFunnel, tuple2Funnel}
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.utils.Metrics

import scala.concurrent.{ExecutionContext, Future}
import scalaz.\/

object CircuitBreakers {

  /**
   * Read once when the object is first used; a missing path throws at that point.
   */
  private val config = ConfigFactory.load().getConfig("router.circuit_breakers")

  def idempotentMessageFlow(source: Source[FinalizedMessage, _],
                            metrics: Option[Metrics] = None)
                           (implicit materializer: ActorMaterializer,
                            executionContext: ExecutionContext): Future[Flow[Message, Message, NotUsed]] = {
    val cfg = config.getConfig("message_idempotence_filter")
    val rbf = new RotatingBloomFilter[UUID](
      cfg.getInt("insertions_before_rotate"),
      cfg.getDouble("false_positive_probability"), UUIDFunnel
    )

    // Running the source starts it at once; the future completes when the source ends and fails if
    // it fails, in which case no flow is built.
    val insertIntoRBF = source.runWith(Sink.foreach(x => rbf.add(x.message.messageId)))

    insertIntoRBF.map[Flow[Message, Message, NotUsed]] { _ =>
      // Repeats map to Unit, and removeFailures then strips them so the flow emits plain Message
      // values.
      val filter = FilterDuplicates[Message, UUID, Unit](rbf, (m: Message) => TUUIDToUUID(m.messageId), (m: Message) => ())
      metrics.fold(filter) {
        m =>
          filter
            .countFailures("circuit_breakers.idempotent_filter_message_filtered", m)
      }
        .removeFailures
    }
  }

  def filterDuplicateMessageFlow(source: Source[FinalizedMessage, _],
                                 metrics: Option[Metrics] = None)
                                (implicit materializer: ActorMaterializer,
                                 executionContext: ExecutionContext): Future[Flow[Message, FinalizedMessage \/ Message, NotUsed]] = {

    // Two messages with different ids but the same subscriber and body count as duplicates here.
    val propertyFunc: Message => (Subscriber, MessageBody) = (message: Message) => (message.subscriber, message.body)

    val cfg = config.getConfig("duplicate_message_filter")
    val rbf = new RotatingBloomFilter[(Subscriber, MessageBody)](
      cfg.getInt("insertions_before_rotate"),
      cfg.getDouble("false_positive_probability"),
      tuple2Funnel(SubscriberFunnel, MessageBodyFunnel)
    )

    val insertIntoRBF = source.runWith(Sink.foreach(x => rbf.add(propertyFunc(x.message))))

    insertIntoRBF
      .map(_ => FilterDuplicates(rbf, propertyFunc, (message: Message) => new RejectedDuplicateMessage(message).finalized))
      .map(f => metrics.fold(f)(m => f.countFailures("circuit_breakers.duplicate_messages", m)))
  }

  def circuitBreakerFlow(resultDB: MessageResultDB,
                         startDate: DateTime,
                         metrics: Option[Metrics] = None)
                        (implicit materializer: ActorMaterializer,
                         executionContext: ExecutionContext): Future[Flow[Message, FinalizedMessage \/ Message, _]] = {

    val idemp: Future[Flow[Message, Message, NotUsed]] =
      idempotentMessageFlow(resultDB.getFinalizedMessagesSince(startDate), metrics)

    val filterDupes: Future[Flow[Message, FinalizedMessage \/ Message, NotUsed]] =
      // Each call asks the store for its own source, so the finalized messages are read twice.
      filterDuplicateMessageFlow(resultDB.getFinalizedMessagesSince(startDate), metrics)

    // The idempotence filter runs first, then the duplicate filter
    for {
      // Both futures were started above, so the two seedings run concurrently and this only waits
      // for both.
      i <- idemp
      d <- filterDupes
    } yield i via d

  }

}
