// Stand-in for com.vwo.oldmonk.datastructures (ComposableFunnel, ProvidesToFunnel), written from this project's callers.
package com.vwo.oldmonk.datastructures

import com.google.common.hash.{Funnel, PrimitiveSink}

/**
 * A Guava funnel that hands the sink back, so funnels can be chained.
 */
trait ComposableFunnel[T] extends Funnel[T] {
  def apply(t: T, sink: PrimitiveSink): PrimitiveSink

  def funnel(t: T, sink: PrimitiveSink): Unit = apply(t, sink)

  /**
   * Funnels an S by funnelling the T that f takes from it.
   */
  def imap[S](f: S => T): ComposableFunnel[S] = ProvidesToFunnel(f).toFunnel(this)

  /**
   * Funnels a T with this funnel, then the value that f takes from it with the funnel found for
   * that value's type.
   */
  def >\>[U](f: T => U)(implicit next: Funnel[U]): ComposableFunnel[T] =
    (t: T, sink: PrimitiveSink) => {
      next.funnel(f(t), apply(t, sink))
      sink
    }
}

case class ProvidesToFunnel[A, B](f: A => B) {
  def toFunnel(funnel: Funnel[B]): ComposableFunnel[A] =
    (a: A, sink: PrimitiveSink) => {
      funnel.funnel(f(a), sink)
      sink
    }
}
