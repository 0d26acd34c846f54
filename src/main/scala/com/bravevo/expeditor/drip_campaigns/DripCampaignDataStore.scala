/*
 * Declares the storage contract for drip campaigns: campaign definitions per customer, each
 * subscriber's campaign history, and pending messages that are due to be sent. Every method is
 * abstract except pendingMessageSource. That method builds an Akka stream that polls
 * getPendingMessages on a fixed tick and drops message ids it has already emitted, using a
 * rotating Bloom filter.
 */
package com.bravevo.expeditor.drip_campaigns

import akka.stream.scaladsl.Source
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.utils.stream.FilterDuplicates
import java.util.UUID
import org.joda.time.DateTime
import com.vwo.oldmonk.datastructures.{RotatingBloomFilter, UUIDFunnel}
import scala.concurrent.duration._
import scalaz.\/
import com.bravevo.expeditor.utils.Metrics

trait DripCampaignDataStore {

  def setDrip(customer: Customer, drip: DripCampaign): Unit

  def deleteDrip(customer: Customer, campaignId: UUID): Unit

  def getDrip(customer: Customer, campaignId: UUID): Option[DripCampaign]

  case class DripRecord(
    subscriber: Subscriber,
    campaignId: UUID,
    enteredCampaign: Boolean,
    enteryTime: DateTime
  )

  def getDripHistory(subscriber: Subscriber, dripCampaignId: UUID): Seq[DripRecord]

  def addSubscriberToDrip(subscriber: Subscriber, dripCampaignId: UUID, time: DateTime = DateTime.now()): Boolean

  def removeSubscriberFromDrip(subscriber: Subscriber, dripCampaignId: UUID, time: DateTime = DateTime.now()): Boolean

  case class PendingMessage(
    messageId: UUID,
    subscriber: Subscriber,
    campaignId: UUID,
    message: DripMessage,
    time: DateTime
  )

  def getPendingMessages(endTime: DateTime, limit: Option[Int] = None): Seq[PendingMessage]

  def markPendingMessageAsSent(subscriber: Subscriber, dripMessageId: UUID, time: DateTime): Unit

  def pendingMessageSource(
    checkTime: FiniteDuration = 1.seconds,
    maxRate: Int,
    leadTimeInSeconds: Int,
    dontRepeatInterval: Long = 5L * 60 * 1000,
    insertionsBeforeRotate: Int = 1 << 15,
    falsePositiveProbability: Double = 1E-9,
    metrics: Option[Metrics] = None
  ): Source[PendingMessage, _] = {
    // The filter is sized by insertionsBeforeRotate and falsePositiveProbability, and is keyed by
    // messageId through UUIDFunnel; a false positive would drop a message that has never been
    // emitted.
    val rbf = new RotatingBloomFilter(insertionsBeforeRotate, falsePositiveProbability, UUIDFunnel)

    // Drops messages whose id was already emitted, counting what passes and what is filtered
    val duplicateFilterFlow = FilterDuplicates.timedDuplicateFilter[PendingMessage, UUID, None.type](
      rbf,
      { m: PendingMessage => m.messageId },
      { _: PendingMessage => None },
      dontRepeatInterval / 2L
    )
      .mapConcat { x: None.type \/ PendingMessage =>
        // The duplicate window is half of dontRepeatInterval, so the default 300000 ms gives
        // 150000 ms; the left side marks a filtered duplicate and becomes an empty list, and the
        // right side passes on as a one-element list.
        x.fold(_ => { metrics.foreach { metrics =>
          metrics
            .counter("DripCampaignDataStore.pendingMessageSource.duplicate_pending_message_filtered")
            .inc
        }; Nil }, { m => metrics.foreach { metrics =>
          metrics
            .counter("DripCampaignDataStore.pendingMessageSource.messages_transmitted")
            .inc
        }; List(m) })
      }

    // Each tick, with the first after one checkTime, fetches at most maxRate messages due within
    // leadTimeInSeconds; at the 1 s default, maxRate 100 caps output near 100 per second.
    Source.tick(checkTime, checkTime, None)
      .mapConcat[PendingMessage] { _ =>
        val messages: List[PendingMessage] = getPendingMessages(
          endTime = DateTime.now().plusSeconds(leadTimeInSeconds),
          limit = Some(maxRate)
        ).toList
        // The size of each batch is recorded, including zero on ticks with nothing due.
        metrics.foreach { metrics =>
          metrics
            .histogram("DripCampaignDataStore.pendingMessageSource.messages_retrieved_from_db")
            .update(messages.size)
        }
        messages

      }
      .via(duplicateFilterFlow)
  }

}
