/*
 * Declares storage for finished commands: each outcome is written as a Status carrying its
 * command, stored outcomes stream back from an optional start date, and one command's statistics
 * are looked up by id, with an exception on the left on failure.
 */
package com.bravevo.expeditor.interpreter.data_store

import java.util.UUID

import com.bravevo.expeditor.models.thrift.Command
import com.bravevo.expeditor.interpreter.data_store.CommandFinalizationDataStore.Status
import akka.stream.scaladsl.Source
import com.bravevo.expeditor.models.thrift.CommandStatistics
import org.joda.time.DateTime

import scalaz.\/

object CommandFinalizationDataStore {

  sealed trait Status {
    def command: Command
  }
  /**
   * Only this outcome carries a message count; the other three hold just the command.
   */
  case class Success(command: Command, messageCount: Long) extends Status
  case class NoSuchSegment(command: Command) extends Status
  case class NoSuchCustomer(command: Command) extends Status
  case class DuplicateCommand(command: Command) extends Status
}

trait CommandFinalizationDataStore {
  def writeCommandStatus(status: Status): Unit
  def getCommands(startDate: Option[DateTime]): Source[Status, _]
  def getCommandStatus(commandId: UUID): Exception \/ CommandStatistics
}
