package com.bravevo.expeditor.utils.stream

import akka.NotUsed
import akka.stream.scaladsl.Flow
import com.google.common.hash.Funnel
import com.vwo.oldmonk.datastructures.RotatingBloomFilter
import scalaz._
import Scalaz._

object FilterDuplicates {
  /**
    * A flow that filters out duplicate messags where the given property of the message is used as the key for duplicate
    * detection
    */
  def apply[M, P, E](rbf: RotatingBloomFilter[P], property: M ⇒ P, errorCreator: M ⇒ E): Flow[M, E \/ M, NotUsed] =
    // The factory runs once per materialization, but all state lives in rbf, so materializations
    // sharing one filter also share which keys count as seen.
    Flow[M].statefulMapConcat(() ⇒ {
      message: M ⇒ {
        val p = property(message)
        // A bloom filter never misses a key it holds, so repeats are always rejected; an unseen
        // key may also be rejected, at roughly falsePositiveProbability.
        if (rbf.mightContain(p)) {
          // This can be a duplicate message
          List(errorCreator(message).left)
        } else {
          // This message has never been seen before
          rbf.add(p)
          List(message.right)
        }
      }
    })

  /**
    * A flow that filters out duplicate messages where the messages itself is used as the key for duplicate detection
    */
  def apply[M, E](rbf: RotatingBloomFilter[M], errorCreator: M ⇒ E): Flow[M, E \/ M, NotUsed] =
    apply(rbf, identity, errorCreator)

  // Create the bloom filter implicitly
  def apply[M, P, E](property: M ⇒ P, errorCreator: M ⇒ E)(
    insertionsBeforeRotate: Int = 1 << 20,
    falsePositiveProbability: Double = 1e-12)(implicit funnel: Funnel[P]): Flow[M, E \/ M, NotUsed] =
    // Defaults: 1 << 20 = 1,048,576 insertions before rotating, and a false positive rate of
    // 1e-12.
    apply(new RotatingBloomFilter[P](insertionsBeforeRotate, falsePositiveProbability), property, errorCreator)

  /**
    * A flow that filters out duplicate messages where the given property of the message is used as the key for duplicate
    * detection.<br>
    * The underlying double buffered bloom filter is rotated every time at least 'rotateTimeMillis' is elapsed and a
    * new message arrives in the flow. This is not ideal since time between rotations can be higher than
    * rotateTimeMillis.<br>
    * TODO: Better to actively rotate the filter in a separate thread
    */
  def timedDuplicateFilter[M, P, E](rbf:          RotatingBloomFilter[P],
                                    property:     M ⇒ P,
                                    errorCreator: M ⇒ E,
                                    rotateTimeMillis: Long): Flow[M, E \/ M, NotUsed] =
    Flow[M].statefulMapConcat(() ⇒ {
      // Starting at 0 makes the first message rotate the filter and start the timer.
      var nextRotate: Long = 0
      message: M ⇒ {
        val now = System.currentTimeMillis()
        // Rotation is checked only when a message arrives, so an idle stream never rotates.
        if (now > nextRotate) {
          rbf.rotate()
          nextRotate = now + rotateTimeMillis
        }

        val p = property(message)
        if (rbf.mightContain(p)) {
          // This can be a duplicate message
          List(errorCreator(message).left)
        } else {
          // This message has never been seen before
          rbf.add(p)
          List(message.right)
        }
      }
    })

  def timedDuplicateFilter[M, P, E](property: M ⇒ P, errorCreator: M ⇒ E, rotateTimeMillis: Long)(
    insertionsBeforeRotate: Int    = 1 << 20,
    falsePositiveProbability: Double = 1e-12)(implicit funnel: Funnel[P]): Flow[M, E \/ M, NotUsed] =
    timedDuplicateFilter(new RotatingBloomFilter[P](insertionsBeforeRotate,
      falsePositiveProbability), property, errorCreator, rotateTimeMillis)
}
