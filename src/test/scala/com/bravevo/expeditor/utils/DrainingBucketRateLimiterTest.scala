/*
 * Checks DrainingBucketRateLimiter with a limit of 60. Each inc lowers a key's quota by one, and
 * the bucket drains at 60 per hour, so the quota recovers over time. cleanup keeps only the keys
 * whose buckets still hold something.
 */
package com.bravevo.expeditor.utils

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class DrainingBucketRateLimiterTest {
  private val start = new DateTime(2020, 1, 1, 0, 0)

  @Test def quotaFallsByOneForEachIncAndRecoversAsTheBucketDrains(): Unit = {
    val limiter = new DrainingBucketRateLimiter[String](60)
    assertEquals(60, limiter.quota("customer", start))
    (1 to 60).foreach { i =>
      limiter.inc("customer", start)
      assertEquals(60 - i, limiter.quota("customer", start))
    }
    // Sixty incs, then 30 minutes of draining at 60 per hour removes 30, so the quota is 60 − 30 =
    // 30; after a full hour it is back to 60.
    assertEquals(30, limiter.quota("customer", start.plusMinutes(30)))
    assertEquals(60, limiter.quota("customer", start.plusHours(1)))
  }

  @Test def cleanupDropsTheKeysWhoseBucketsHaveDrained(): Unit = {
    val limiter = new DrainingBucketRateLimiter[String](60)
    limiter.inc("drained", start)
    (1 to 60).foreach(_ => limiter.inc("full", start))
    // After 59 minutes the one-inc bucket has drained while the full one still holds 1, so only
    // "full" remains, with a quota of 60 − 1 = 59.
    limiter.cleanup(start.plusMinutes(59))
    assertEquals(1, limiter.size)
    assertEquals(59, limiter.quota("full", start.plusMinutes(59)))
  }
}
