package com.bravevo.expeditor.utils.stream

import akka.stream.{Attributes, FanOutShape2, Inlet, Outlet}
import akka.stream.stage._
import scalaz.\/

object SplitEither {
  def apply[E, M]() : GraphStage[FanOutShape2[E \/ M, E, M]] = new SplitEitherGraphStage[E, M]
}

final private class SplitEitherGraphStage[E, M]() extends GraphStage[FanOutShape2[E \/ M, E, M]] {

  val in: Inlet[E \/ M] = Inlet("SplitEither.in")
  val outLeft: Outlet[E] = Outlet("SplitEither.leftOut")
  val outRight: Outlet[M] = Outlet("SplitEither.rightOut")

  override val shape = new FanOutShape2[E \/ M, E, M](in, outLeft, outRight)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic = new GraphStageLogic(shape) {

    // Set once upstream has been pulled, so that demand from both outlets pulls only once
    var pulled = false

    setHandler(in, new InHandler {
      override def onPush(): Unit = {
        val nextElement = grab(in)
        // Left values go to outLeft and right values to outRight, so each element is emitted on
        // exactly one outlet; an outlet that has not pulled yet gets it once it pulls.
        nextElement.fold(emit(outLeft, _), emit(outRight, _))
        // Cleared after each element so the next pull from either outlet requests a new one from
        // upstream.
        pulled = false
      }
    })

    setHandler(outLeft, new OutHandler {
      override def onPull(): Unit = {
        if(!pulled) {
          pull(in)
          pulled = true
        }
      }
    })

    setHandler(outRight, new OutHandler {
      override def onPull(): Unit = {
        if(!pulled) {
          pull(in)
          pulled = true
        }
      }
    })
  }
}
