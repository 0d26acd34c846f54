// Stand-in for com.vwo.oldmonk.datastructures (its funnels), written from this project's callers.
package com.vwo.oldmonk

import java.util.UUID

import com.google.common.hash.{Funnel, PrimitiveSink}

package object datastructures {

  implicit object UUIDFunnel extends ComposableFunnel[UUID] {
    def apply(uuid: UUID, sink: PrimitiveSink): PrimitiveSink =
      sink
        .putLong(uuid.getMostSignificantBits)
        .putLong(uuid.getLeastSignificantBits)
  }

  /**
   * A leading flag tells None from Some, so None never hashes like an empty value.
   */
  implicit def OptionFunnel[T](implicit funnel: Funnel[T]): ComposableFunnel[Option[T]] =
    (option: Option[T], sink: PrimitiveSink) => {
      sink.putBoolean(option.isDefined)
      option.foreach(funnel.funnel(_, sink))
      sink
    }

  def tuple2Funnel[A, B](firstFunnel: Funnel[A], secondFunnel: Funnel[B]): ComposableFunnel[(A, B)] =
    (tuple: (A, B), sink: PrimitiveSink) => {
      firstFunnel.funnel(tuple._1, sink)
      secondFunnel.funnel(tuple._2, sink)
      sink
    }
}
