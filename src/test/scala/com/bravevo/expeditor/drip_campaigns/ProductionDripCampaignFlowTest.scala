/*
 * End-to-end test of ProductionDripCampaignFlow, driven by commands written straight to the
 * commands topic and checked through the database and the messages topic. A campaign is defined,
 * then replaced under the same id, and subscribers are added and dropped. The message that falls
 * due must appear on the messages topic and be marked sent in drip_campaign_scheduled_messages.
 * Commands from another customer naming the same campaign id must leave it unchanged. Deleting the
 * campaign must remove the unsent scheduled row and set deleted_at.
 */
package com.bravevo.expeditor.drip_campaigns

import java.util.UUID

import com.bravevo.expeditor.Programs._
import com.bravevo.expeditor.data_store.ProductionDataStore
import com.bravevo.expeditor.kafkaClient.{ExpeditorKafkaCommandWriter, ExpeditorKafkaReaders}
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class ProductionDripCampaignFlowTest {
  /**
   * Writes to the commands topic directly, so no command writer server is needed.
   */
  private val commands = new ExpeditorKafkaCommandWriter("commands", "127.0.0.1:9092")

  private def run(customer: Customer, body: CommandBody) =
    Await.result(commands.sendMessage(CommandConstructors.constructCommand(customer, None, body)), 30.seconds)

  /**
   * Each delay becomes one drip message with a unique text body; delays are in seconds, as the 4 s
   * check below relies on.
   */
  private def drip(id: UUID, customer: Customer, delays: Int*) = new DripCampaign(id, customer,
    delays.map(d => new DripMessage(UUID.randomUUID(), MessageConstructors.smsLikeBody("Drip " + UUID.randomUUID()).toBody, d)).asJava)

  private def control(customer: Customer, campaign: DripCampaign, delete: Boolean = false) =
    run(customer, CommandBody.controlDrip(new ControlDrip(campaign, delete)))

  private def addDrop(s: Subscriber, campaign: UUID, add: Boolean, time: DateTime = DateTime.now) =
    run(s.customer, CommandBody.addDropDripSubscriber(new AddDropDripSubscriber(campaign, s, time.getMillis, add)))

  /**
   * Ordered by time_scheduled, so with delays 4 and 3600 the first row is the one due in 4 s;
   * columns are message id, scheduled time and sent time, as text.
   */
  private def scheduled(s: Subscriber) = rows("SELECT m.message_id, m.time_scheduled, m.time_sent FROM drip_campaign_scheduled_messages m " +
    "JOIN subscribers s ON s.id = m.subscriber_id WHERE s.subscriber_id = ? ORDER BY m.time_scheduled", s.subscriberId)

  private def messageIds(c: Option[DripCampaign]) = c.toList.flatMap(_.messages.asScala.map(m => m.dripMessageId: UUID)).toSet

  @Test def dripCommandsAreStoredAndScheduledMessagesGoOutWhenDue(): Unit = {
    start(ProductionDripCampaignFlow.main)
    val customer = newCustomer()
    val Seq(s1, s2) = Seq.fill(2)(newSubscriber(customer))
    val id = UUID.randomUUID()

    control(customer, drip(id, customer, 3600))
    val replaced = drip(id, customer, 4, 3600)
    control(customer, replaced)
    // Waits until the stored campaign holds the replacement's message ids, showing the second
    // ControlDrip replaced the first.
    eventually(60)(Some(ProductionDataStore.getDrip(customer, id)).filter(d => messageIds(d) == messageIds(Some(replaced))))
    assertEquals(None, ProductionDataStore.getDrip(newCustomer(), id))
    assertEquals(None, ProductionDataStore.getDrip(customer, UUID.randomUUID()))

    val added = DateTime.now
    addDrop(s1, id, add = true, added)
    // s1 is added twice, yet scheduled(s1) must have exactly two rows, one per drip message.
    addDrop(s1, id, add = true)
    addDrop(s2, id, add = true)
    addDrop(s2, id, add = false)
    // s2's add and drop both land in history, and no scheduled rows remain for it.
    eventually(60)(Some(ProductionDataStore.getDripHistory(s2, id)).filter(_.size == 2))
    assertEquals(Nil, scheduled(s2))
    assertEquals(Seq(true, false), ProductionDataStore.getDripHistory(s2, id).sortBy(_.enteryTime.getMillis).map(_.enteredCampaign))
    val Seq(due, later) = scheduled(s1)
    // The scheduled time text has a space between date and time, swapped for T so DateTime.parse
    // reads it; it must be within 1000 ms of the add time plus 4 s.
    assertEquals(added.plusSeconds(4).getMillis.toDouble, DateTime.parse(due(1).replace(' ', 'T')).getMillis.toDouble, 1000)

    // The sent message's id must equal the due row's message_id, compared as text.
    val sent = first(ExpeditorKafkaReaders.messageSource("127.0.0.1:9092", "messages", groupId))(m => (m.messageId: UUID).toString == due.head)
    assertTrue(sent.timeSentMillis >= added.plusSeconds(4).getMillis - 1000)
    assertEquals(s1.subscriberId, sent.subscriber.subscriberId)
    // Waits for the due row's time_sent to be filled, while the 3600 s row stays unsent.
    eventually(30)(scheduled(s1).head(2) match { case null => None; case t => Some(t) })
    assertEquals(null, scheduled(s1)(1)(2))

    // Another customer's commands that name this campaign leave it as it is.
    val other = newCustomer()
    val otherId = UUID.randomUUID()
    control(other, drip(id, other, 5))
    control(other, drip(id, other), delete = true)
    control(other, drip(otherId, other, 5))
    eventually(60)(ProductionDataStore.getDrip(other, otherId))
    // The first customer's campaign keeps the replacement's ids, and s1 still has both rows.
    assertEquals(messageIds(Some(replaced)), messageIds(ProductionDataStore.getDrip(customer, id)))
    assertEquals(2, scheduled(s1).size)

    control(customer, replaced, delete = true)
    // Deleting drops the unsent later row and keeps the one already sent.
    eventually(60)(Some(scheduled(s1)).filter(_.size == 1))
    assertNotNull(rows("SELECT deleted_at FROM drip_campaigns WHERE campaign_id = ?::uuid", id.toString).head.head)
  }
}
