package com.bravevo.expeditor.messagesender.httppush.common

import akka.http.scaladsl.model.headers.CustomHeader

/**
 * A header that the push services expect under its own name, rendered as given.
 */
case class HttpPushHeader(name: String, value: String) extends CustomHeader {
  def renderInRequests: Boolean = true
  def renderInResponses: Boolean = true
}
