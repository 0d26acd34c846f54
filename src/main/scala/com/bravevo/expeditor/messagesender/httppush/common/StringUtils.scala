package com.bravevo.expeditor.messagesender.httppush.common

object StringUtils {
  /**
   * False for null and for text that is empty or only whitespace.
   */
  def isPresent(s: String): Boolean = s != null && s.trim.nonEmpty
}
