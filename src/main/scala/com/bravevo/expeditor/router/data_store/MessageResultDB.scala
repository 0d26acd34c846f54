/*
 * Storage contract for finalized messages: write them one at a time, or stream back those recorded
 * since a start time.
 */
package com.bravevo.expeditor.router.data_store

import akka.stream.scaladsl.Source
import com.bravevo.expeditor.models.thrift.FinalizedMessage
import org.joda.time.DateTime

trait MessageResultDB {

  def getFinalizedMessagesSince(startTime: DateTime): Source[FinalizedMessage, _]

  def writeFinalizedMessage(message: FinalizedMessage): Unit
}
