/*
 * Round-trips URL, UUID and DateTime through their spray-json formats and checks that each one
 * refuses JSON of the wrong kind. It also checks that NamedSchemaFormat writes a $schema field
 * with its name and refuses an object carrying another name.
 */
package com.bravevo.expeditor.models

import java.net.URL
import java.util.UUID

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import spray.json._
import spray.json.DefaultJsonProtocol._

object JsonUtilsTest {
  /**
   * Named is declared in the object rather than the class, so it has no outer-instance reference
   * and only one companion for jsonFormat1.
   */
  case class Named(name: String)
}

class JsonUtilsTest {
  import JsonUtilsTest.Named

  /**
   * This passes only if read throws DeserializationException. A normal return reaches fail, and
   * its AssertionError is not caught.
   */
  private def refused(read: => Any): Unit =
    try { read; fail("read JSON of the wrong kind") } catch { case _: DeserializationException => }

  @Test def urlUUIDAndDateTimeRoundTripAndRefuseTheWrongKind(): Unit = {
    val url = new URL("https://example.com/path?q=1")
    val uuid = UUID.randomUUID
    // A fixed instant with a 123 ms part means the round trip must keep milliseconds.
    val time = new DateTime(1500000000123L)
    assertEquals(url.toString, url.toJson.convertTo[URL].toString)
    assertEquals(uuid, uuid.toJson.convertTo[UUID])
    assertEquals(time, time.toJson.convertTo[DateTime])
    refused(JsNumber(1).convertTo[URL])
    refused(JsNumber(1).convertTo[UUID])
    // A date-only string must be refused, so the DateTime format needs more than a date.
    refused(JsString("2020-01-01").convertTo[DateTime])
  }

  @Test def namedSchemaFormatWritesItsSchemaAndRefusesAnother(): Unit = {
    val format = new NamedSchemaFormat[Named]("named", jsonFormat1(Named))
    val json = format.write(Named("a")).asJsObject
    assertEquals(JsString("named"), json.fields("$schema"))
    assertEquals(Named("a"), format.read(json))
    // The same fields with $schema changed to "other" must be refused.
    refused(format.read(JsObject(json.fields + ("$schema" -> JsString("other")))))
  }
}
