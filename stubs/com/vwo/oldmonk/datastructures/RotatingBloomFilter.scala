// Stand-in for com.vwo.oldmonk.datastructures.RotatingBloomFilter, written from this project's callers.
package com.vwo.oldmonk.datastructures

import com.google.common.hash.{BloomFilter, Funnel}

/**
 * Two Guava bloom filters: additions go to the current one, lookups ask both. After
 * insertionsBeforeRotate additions, or on rotate(), the current filter becomes the previous one
 * and a fresh filter becomes current, so a key is remembered for one to two rotations.
 */
class RotatingBloomFilter[T](insertionsBeforeRotate: Int, falsePositiveProbability: Double, funnel: Funnel[T]) {

  // The DummyImplicit keeps this constructor's erased signature apart from the primary one.
  def this(insertionsBeforeRotate: Int, falsePositiveProbability: Double)(implicit funnel: Funnel[T], dummy: DummyImplicit) =
    this(insertionsBeforeRotate, falsePositiveProbability, funnel)

  private var current = freshFilter()
  private var previous = freshFilter()
  private var insertions = 0

  private def freshFilter(): BloomFilter[T] =
    BloomFilter.create[T](funnel, insertionsBeforeRotate.toLong, falsePositiveProbability)

  def add(t: T): Unit = synchronized {
    current.put(t)
    insertions += 1
    if (insertions >= insertionsBeforeRotate) {
      rotate()
    }
  }

  def mightContain(t: T): Boolean = synchronized {
    current.mightContain(t) || previous.mightContain(t)
  }

  def rotate(): Unit = synchronized {
    previous = current
    current = freshFilter()
    insertions = 0
  }
}
