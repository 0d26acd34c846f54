package com.bravevo.expeditor.utils

import org.joda.time.{DateTime, Interval}

import collection.mutable

/** Rate limits operations on a key to a maximum value within a time window (1 hour).
  *
  * It implements the Leaky Bucket (draining bucket) algorithm as a meter.
  *
  * The bucket drains maxMessagesPerHour units per hour, and maxMessagesPerHour
  * is also its capacity.
  *
  * This class can be used to implement a per customer message rate limiter.
  */
class DrainingBucketRateLimiter[K](maxMessagesPerHour: Int) {

  /** Used to hold the water drop counter meter for the key. */
  case class Bucket(time: DateTime, startValue: Double) {
    def currentValue(now: DateTime): Double = {
      val duration = new Interval(time, now).toDurationMillis
      // Drains maxMessagesPerHour per elapsed hour, never below zero. Example: max 60, startValue
      // 10, 5 minutes elapsed gives 10 - 60 * (300000 / 3600000) = 5. Joda's Interval rejects a
      // now earlier than time.
      math.max(startValue - maxMessagesPerHour * (duration / MILLISECONDS_PER_HOUR), 0.0)
    }

    /**
     * Drains up to now before adding one, so the stored time always moves to the latest inc.
     */
    def inc(now: DateTime) = Bucket(now, currentValue(now) + 1)
  }

  private val MILLISECONDS_PER_HOUR = 3600 * 1000d
  private val messagesPerHourD = maxMessagesPerHour.toDouble
  private val mapping = new mutable.HashMap[K, Bucket]

  /** Returns the number of cached keys */
  def size: Int = mapping.size

  /** Clean up values that have reached their max quota */
  def cleanup(now: DateTime): Unit = {
    mapping.retain { case (k,v) => quota(k, now) < maxMessagesPerHour }
  }

  /** Returns the remaining units that can be consumed for the key */
  def quota(k: K, now: DateTime) : Int = {
    mapping.get(k).fold(maxMessagesPerHour) { bucket =>
      // Example: max 60, bucket at 5.5 gives floor(54.5) = 54. inc never caps the bucket, so this
      // goes negative past capacity.
      math.floor(maxMessagesPerHour - bucket.currentValue(now)).toInt
    } match {
      // Equal to max only when the bucket holds under one unit, so reading quota also drops such
      // keys.
      case n if n == maxMessagesPerHour =>
        // Remove buckets that have expired
        mapping.remove(k)
        n
      case n => n
    }
  }

  /** Records one consumed unit for the key */
  def inc(k: K, now: DateTime): Unit = {
    // A key seen for the first time starts at one unit.
    val newBucket = mapping.get(k).fold(Bucket(now, 1)) { bucket => bucket.inc(now) }
    mapping.put(k, newBucket)
  }

}
