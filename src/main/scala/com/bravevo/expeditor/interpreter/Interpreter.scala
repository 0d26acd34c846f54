package com.bravevo.expeditor.interpreter

import java.util.UUID

import akka.Done
import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Sink, Source}
import com.bravevo.expeditor.drip_campaigns.DripCampaignDataStore
import com.bravevo.expeditor.interpreter.data_store.CommandFinalizationDataStore
import com.bravevo.expeditor.interpreter.data_store.CommandFinalizationDataStore.DuplicateCommand
import com.bravevo.expeditor.interpreter.data_store.SubscriberSegmentListDataStore
import com.bravevo.expeditor.models.thrift._
import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.utils.stream._
import com.typesafe.config.ConfigFactory
import com.vwo.oldmonk.datastructures._
import org.joda.time.DateTime

import scala.concurrent.{ExecutionContext, Future}
import scalaz.Scalaz._

object Interpreter {
  private val config = {
    ConfigFactory.load().getConfig("interpreter")
  }

  /**
    * This method makes a Flow which takes in commands,
    * filters all non-message commands and produces messages
    * asynchronously. This function also writes the status of
    * each command to the command finalization data store.
    *
    * This flow behaves like a DoFn with finalization.
    *
    * The future returned from this function completes when
    * the bloom filters have been populated and can thus be used as a signal
    * to start accepting incoming commands
    *
    * @param subscriberDataStore This is the source of truth for subscribers
    * @param commandFinalizationDataStore This data store is used to control the re-processing
    *                                     as well as logging duplicate messages
    * @param startDate The duplicate-elimination lookback
    */
  def messageFlow(subscriberDataStore: SubscriberSegmentListDataStore,
                  commandFinalizationDataStore: CommandFinalizationDataStore,
                  startDate: Option[DateTime]): Future[Flow[Command, Message, _]] = {
    // Each call builds its own ActorSystem and materializer, and these run the pre-population
    // streams; the system is terminated once the flow is built or has failed.
    implicit val system = ActorSystem()
    implicit val materializer = ActorMaterializer()

    import system.dispatcher

    // Both filters resolve in sequence: the content filter's pre-population starts only after the
    // commandId filter's has finished, and the flow is yielded only once both are complete.
    (for {
      idempotentFlow <- CircuitBreakers.idempotentMessageFlow(commandFinalizationDataStore, startDate)
      duplicateFlow <- CircuitBreakers.duplicateSendMessageContentFilter(commandFinalizationDataStore, startDate)
      commandSender = Interpreter.commandSender(subscriberDataStore, commandFinalizationDataStore)
    } yield {
      // The idempotence filter runs before the SendMessage filter, so every command type is
      // deduplicated by commandId, while content deduplication only sees SendMessage commands.
      idempotentFlow
        .via(Flow[Command].filter(_.body.isSetSendMessage))
        .via(duplicateFlow)
        .via(commandSender)
    }).andThen { case _ => system.terminate() }
  }

  def dripCampaignDripControlFlow(dripCampaignDataStore: DripCampaignDataStore): Sink[Command, Future[Done]] = {
    Sink.foreach { command: Command =>
      // SendMessage commands are ignored here; only drip control and drip subscriber changes touch
      // the drip store.
      command.fold({ (commandUUID, customer, sendMessage, sentAt) =>
        // Ignore
      }, { (commandUUID, customer, controlDrip, sentAt) =>
        // The deleteDrip flag selects deletion by campaignId; otherwise the whole drip is stored.
        if (controlDrip.deleteDrip) {
          dripCampaignDataStore.deleteDrip(customer, controlDrip.drip.campaignId)
        } else {
          dripCampaignDataStore.setDrip(customer, controlDrip.drip)
        }
      }, { (commandUUID, customer, addDropDripSubscriber, sentAt) =>
        // addUser chooses between adding and removing the subscriber, and changeTime is passed
        // along either way.
        if (addDropDripSubscriber.addUser) {
          dripCampaignDataStore.addSubscriberToDrip(addDropDripSubscriber.subscriber,
            addDropDripSubscriber.dripId,
            addDropDripSubscriber.changeTime)
        } else {
          dripCampaignDataStore.removeSubscriberFromDrip(addDropDripSubscriber.subscriber,
            addDropDripSubscriber.dripId,
            addDropDripSubscriber.changeTime)
        }
      })
    }
  }

  /**
    * This flow takes in commands, and produces messages asynchronously
    *
    * @param subscriberDataStore Store which allows getting subscribers from a list
    * @param commandFinalizationDataStore Store to which the status of each command is written
    */
  def commandSender(subscriberDataStore: SubscriberSegmentListDataStore,
                    commandFinalizationDataStore: CommandFinalizationDataStore): Flow[Command, Message, _] = {
    // flatMapConcat drains one command's messages before starting the next, which keeps commands
    // in order.
    Flow[Command].flatMapConcat { command =>
      // Non-SendMessage commands emit nothing and get no status from this flow.
      if (command.body.isSetSendMessage) {
        val sendMessage = command.body.getSendMessage

        val subscribersOrError =
          sendMessage.foldSubscribers(
            /* Customer */ () => {
              subscriberDataStore.getAllSubscribers(command.customer)
            }, /* Segment */ { segmentName =>
              subscriberDataStore.getSubscribersForSegment(command.customer, segmentName)
            }, /* List */ { subscribers =>
              // An explicit subscriber list needs no lookup, so it is always a Right.
              Source(subscribers.toList).right[SubscriberSegmentListDataStore.Error]
            })

        /**
          * Sad Path:
          * We could not find that segment name or that customer
          */
        subscribersOrError.fold(
          { error =>
            import scala.language.existentials

            val commandError = error match {
              case _: SubscriberSegmentListDataStore.NoSuchSegment =>
                CommandFinalizationDataStore.NoSuchSegment(command)
              case _: SubscriberSegmentListDataStore.NoSuchCustomer =>
                CommandFinalizationDataStore.NoSuchCustomer(command)
            }

            // On this path the failure status is written and the command yields no messages.
            commandFinalizationDataStore.writeCommandStatus(commandError)

            Source(Nil)
          }, { subscriber =>
            val messages = subscriber.map(MessageConstructors.constructMessage(_,
              None, Some(command.commandId), sendMessage.body))

            // Success is written only when the final count arrives after the last message. If the
            // stream stops before that, no Success status is recorded for the command.
            val countingFlow = CountingSource(messages).countingFlow

            // Left carries the final message count, right carries a message
            countingFlow.mapConcat { messageWithEffect =>
              messageWithEffect.fold({ finalCount =>
                commandFinalizationDataStore.writeCommandStatus(CommandFinalizationDataStore.Success(command, finalCount))
                // Returning Nil keeps the count element out of the emitted messages.
                Nil
              }, { message =>
                List(message)
              })
            }
          }
        )
      } else {
        // Ignore
        Source(Nil)
      }
    }
  }

  object CircuitBreakers {

    /**
      * If you want "Exactly Once" semantics and depend on a streaming
      * system which can only provide at-least-once semantics, then you have no choice
      * but to maintain a list of all commands which have ever been processed
      * to dedup incoming commands.
      *
      * This is more commonly known as a "Circuit breaker".
      *
      * Since this will be shunting traffic under non-failure scenarios,
      * we call it a _proactive_ circuit breaker.
      *
      * @param commandFinalizationDataStore This data store is used to pre-populate the bloom filter
      * @param startDate The duplicate-elimination lookback
      */
    def idempotentMessageFlow(commandFinalizationDataStore: CommandFinalizationDataStore,
                              startDate: Option[DateTime] = None)
                             (implicit materializer: ActorMaterializer,
                              executionContext: ExecutionContext) = {

      // Each filter reads its own sub-section of the interpreter config for rotation size and
      // false positive probability.
      val config = {
        Interpreter.config.getConfig("command_idempotence_filter")
      }

      /**
        * The bloom filter which is used detect duplicates, this makes the (valid)
        * assumption that UUID does not have collisions
        */
      val rbf = new RotatingBloomFilter[UUID](
        config.getInt("insertions_before_rotate"),
        config.getDouble("false_positive_probability"))

      // Pre-population loads every commandId finalized since startDate, or all of them when
      // startDate is None.
      val source =
        commandFinalizationDataStore
          .getCommands(startDate)
          .map[UUID] { commandStatus =>
            commandStatus.command.commandId
          }

      val insertIntoRBF = source.runWith(Sink.foreach[UUID] { commandId =>
        rbf.add(commandId)
      })

      // The filter is handed out only after every past commandId is in the bloom filter. rbf is
      // captured by the closure, so all materializations of this flow share one filter.
      insertIntoRBF.map { _ =>
        Flow[Command].filter { command =>
          // A false positive drops a new command, and no status is written for it, unlike the
          // content filter.
          if (rbf.mightContain(command.commandId)) {
            false
          } else {
            // A command is recorded when it first passes, so a redelivery later in the same stream
            // is dropped.
            rbf.add(command.commandId)
            true
          }
        }
      }
    }

    /**
      * Flow which filters duplicate sendMessages
      *
      * Two commands carrying an equivalent `SendMessage` are treated as
      * duplicates, even when their `commandId`s differ. If a customer sends
      * the same message twice
      *
      * 00:00 Hello World (A)
      * ...
      * 06:00 Hello World (B)
      * ...
      *
      * and both (A) and (B) reference the same `SendMessage`, then (B) is
      * dropped and recorded as a duplicate command.
      *
      * @param commandFinalizationDataStore This data store is used to pre-populate the bloom filter
      *                                     and to record duplicate commands
      * @param startDate The duplicate-elimination lookback
      */
    def duplicateSendMessageContentFilter(commandFinalizationDataStore: CommandFinalizationDataStore,
                                          startDate: Option[DateTime] = None)
                                         (implicit materializer: ActorMaterializer,
                                          executionContext: ExecutionContext) = {

      val config = {
        Interpreter.config.getConfig("duplicate_message_filter")
      }

      /**
        * The bloom filter which is used detect duplicates, keyed by the
        * content of the SendMessage
        */
      val rbf = new RotatingBloomFilter[SendMessage](
        config.getInt("insertions_before_rotate"),
        config.getDouble("false_positive_probability"))

      val source =
        commandFinalizationDataStore
          .getCommands(startDate)
          .map { commandStatus =>
            commandStatus.command
          }
          .mapConcat { command =>
            command.body.sendMessage.toList
          }

      val insertIntoRBF = source.runWith(Sink.foreach[SendMessage] { sendMessage =>
        rbf.add(sendMessage)
      })

      insertIntoRBF.map { _ =>
        Flow[Command].filter { command =>
          if (command.body.isSetSendMessage) {
            // A false positive here drops a distinct message and records it as a DuplicateCommand.
            if (rbf.mightContain(command.body.getSendMessage)) {
              commandFinalizationDataStore.writeCommandStatus(DuplicateCommand(command))
              false
            } else {
              rbf.add(command.body.getSendMessage)
              true
            }
          } else {
            // Non-SendMessage commands pass untouched, so this filter can sit anywhere in a
            // command stream.
            true
          }
        }
      }
    }
  }
}
