package com.bravevo.expeditor.utils.stream

import akka.stream.scaladsl.Source
import scalaz._, Scalaz._

trait ProvidesCountingFlow {
  
  implicit class CountingSource[M](source: Source[M, _]) {
    // Emits every element as a right, then a final left holding the number of elements seen
    def countingFlow: Source[Long \/ M, _] = {
      // The zero sentinel becomes the total below; an empty source emits just left 0.
      val sourcePlusEnd: Source[Long \/ M, _] = source.map(_.right[Long]) concat Source(List(0l.left[M]))
      sourcePlusEnd.statefulMapConcat(() => {
        var count = 0l
        m => {
          if (m.isRight) {
            count = count + 1
          }
          // Three elements give left 3.
          List(m.leftMap(cf => cf + count))
        }
      })
    }
  }

}
