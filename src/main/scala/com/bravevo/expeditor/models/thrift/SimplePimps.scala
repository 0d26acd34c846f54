/*
 * Implicit conversions between Java UUID/URL and Thrift TUUID/HttpURL. TUUID takes its
 * least-significant bits first, opposite to UUID.
 */
package com.bravevo.expeditor.models.thrift

import java.net.URL
import java.util.UUID

import scala.language.implicitConversions

/**
 * Implicit conversions (called pimps) for converting between
 * - java.util.UUID to and from thrift.TUUID
 * - java.net.URL to and from thrift.HttpURL
 */
trait SimplePimps {
  implicit def TUUIDToUUID(tuuid: TUUID): UUID =
    new UUID(tuuid.mostSignificantBits, tuuid.leastSignificantBits)

  implicit def UUIDToTUUID(uuid: UUID): TUUID =
    new TUUID(uuid.getLeastSignificantBits, uuid.getMostSignificantBits)

  implicit def HttpURLToURL(url: HttpURL): URL = {
    // The scheme is https only when isSSL is both set and true. Without a port, the three-argument
    // constructor leaves the scheme's default port.
    val urlScheme = if (url.isSetIsSSL && url.isSSL) "https" else "http"
    if (url.isSetPort)
      new URL(urlScheme, url.hostname, url.port, url.path)
    else
      new URL(urlScheme, url.hostname, url.path)
  }

  implicit def urlToHttpURL(url: URL): HttpURL = {
    val result = new HttpURL(url.getHost, url.getPath)
    // getPort returns -1 when no port is explicit, so the port stays unset.
    val port = url.getPort
    if (port > 0) { result.setPort(port) }

    result.setIsSSL(url.getProtocol == "https")

    result
  }

  /**
   * v is by-name and is evaluated only when b is true.
   */
  protected def toOption[V](b: Boolean, v: => V) = if (b) Some(v) else None
}
