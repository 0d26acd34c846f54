/*
 * Hashes message bodies with murmur3_128 through MessageBodyFunnel. Equal bodies must hash
 * equally, while bodies of different kinds, or the same parts under sendToAll versus sendToFirst,
 * must hash differently. A body with no field set must raise IllegalArgumentException.
 */
package com.bravevo.expeditor.models.thrift

import java.net.URL

import com.google.common.hash.Hashing
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ProvidesThriftFunnelsTest {
  import ThriftPimps._

  private val url = new URL("https://example.com/")
  private def hash(body: MessageBody) = Hashing.murmur3_128().hashObject(body, MessageBodyFunnel)

  @Test def bodiesOfAnotherKindOrModeWithTheSameContentHashDifferently(): Unit = {
    // Both bodies carry the same "Text", so only their kind tells them apart.
    val push = MessageConstructors.pushNotificationBody("", "Text", url, Some(url))
    val sms = MessageConstructors.smsLikeBody("Text")
    // deepCopy gives an equal but separate object, so the hash depends on content, not on
    // identity.
    assertEquals(hash(push.toBody), hash(push.deepCopy.toBody))
    assertNotEquals(hash(push.toBody), hash(sms.toBody))
    val bodies = List(push, sms).asJava
    assertNotEquals(hash(MessageBody.sendToAll(new SendToAll(bodies))), hash(MessageBody.sendToFirst(new SendToFirst(bodies))))
  }

  @Test def aBodyWithNothingSetIsRefused(): Unit =
    try { hash(new MessageBody()); fail("funnelled a body with nothing set") } catch { case _: IllegalArgumentException => }
}
