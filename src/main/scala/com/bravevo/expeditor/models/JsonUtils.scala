/*
 * Provides spray-json formats that carry URL and UUID values as JSON strings and Joda DateTime
 * values as epoch-millisecond numbers. NamedSchemaFormat wraps an inner format and ties it to a
 * "$schema" field: it writes that field on output and checks it before reading.
 */
package com.bravevo.expeditor.models

import java.net.URL
import java.util.UUID

import org.joda.time.DateTime
import spray.json._
import spray.json.DefaultJsonProtocol._
import spray.json.lenses.JsonLenses._

trait JsonUtils {
  implicit object UrlSerializer extends JsonFormat[URL] {
    def read(json: JsValue): URL = json match {
      case u: JsString => new URL(u.value)
      case _           => deserializationError(s"Unable to parse URL from $json")
    }

    def write(url: URL): JsString = JsString(url.toString)
  }

  implicit object UUIDSerializer extends JsonFormat[UUID] {
    def read(json: JsValue): UUID = json match {
      case u: JsString => UUID.fromString(u.value)
      case _           => deserializationError(s"Unable to parse UUID from $json")
    }

    def write(uuid: UUID): JsString = JsString(uuid.toString)
  }

  implicit object DateTimeSerializer extends JsonFormat[DateTime] {
    def read(json: JsValue): DateTime = json match {
      // A number such as 1500.9 becomes 1500 ms after the epoch, because toLong drops the
      // fraction.
      case d: JsNumber => new DateTime(d.value.toLong)
      case _           => deserializationError(s"Unable to parse DateTime from $json")
    }

    def write(date: DateTime) = JsNumber(date.getMillis)
  }

  trait SchemaDeserializer[M] extends JsonReader[M] {
    def schemaMatches(json: JsValue): Boolean
  }

  val schemaLens = field("$schema")

  class NamedSchemaFormat[M](schema: String, format: JsonFormat[M]) extends SchemaDeserializer[M] with JsonFormat[M] {
    /**
     * read rejects any object whose "$schema" differs, so the inner format never sees it.
     */
    def schemaMatches(json: JsValue) = json.extract[String](schemaLens) == schema

    def read(json: JsValue) = {
      if(schemaMatches(json)) {
        format.read(json)
      } else {
        // The doubled dollar escapes interpolation, so the message shows a literal "$schema="
        // followed by the expected name.
        deserializationError(s"Expected an object with $$schema=$schema")
      }
    }

    /**
     * The schema is set after the inner format writes, so its value wins over anything that format
     * placed in "$schema".
     */
    def write(value: M): JsValue = format.write(value).update(schemaLens ! set(schema))
  }
}
