/*
 * Builds the router stage. It waits for the circuit-breaker flow for the given start date, then
 * appends a graph that splits each element with SplitEither into FinalizedMessage and Message
 * sides. Finalized messages are written to the result store and emit nothing, while Message values
 * pass straight to the merge. The returned future therefore yields a flow emitting only unfinished
 * messages.
 */
package com.bravevo.expeditor.router

import akka.actor.ActorSystem
import akka.stream.{ActorMaterializer, FlowShape}
import akka.stream.scaladsl.{Flow, GraphDSL, Merge}
import com.bravevo.expeditor.models.thrift.{FinalizedMessage, Message}
import com.bravevo.expeditor.router.circuit_breaker.CircuitBreakers
import com.bravevo.expeditor.router.data_store.MessageResultDB
import com.bravevo.expeditor.utils.stream.SplitEither
import org.joda.time.DateTime

import scala.concurrent.Future

object Router {

  def routerFlow(messageResultDB: MessageResultDB, startDate: DateTime)(implicit system: ActorSystem, materializer: ActorMaterializer) : Future[Flow[Message, Message, _]] = {
    import system.dispatcher

    val circuitBreakerFlow = CircuitBreakers.circuitBreakerFlow(messageResultDB, startDate)

    val flowShape = Flow.fromGraph(GraphDSL.create() {
      implicit b =>
        import GraphDSL.Implicits._

        val splitEither = b.add(SplitEither[FinalizedMessage, Message]()) // FIXME: Add buffering?
        // The merge takes two inputs, but the first branch never emits because the store step
        // always returns Nil.
        val merge = b.add(Merge[Message](2))

        // Finalized messages are stored and emit nothing further
        splitEither.out0 ~> Flow[FinalizedMessage].mapConcat[Message] {
          finalizedMessage =>
            messageResultDB.writeFinalizedMessage(finalizedMessage)
            Nil
        } ~> merge

        splitEither.out1  ~> merge

        FlowShape(splitEither.in, merge.out)
    })

    circuitBreakerFlow map {cbf => cbf via flowShape }
  }
}
