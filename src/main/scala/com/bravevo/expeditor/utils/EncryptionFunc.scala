package com.bravevo.expeditor.utils

import java.security.Key
import javax.crypto.Cipher

/**
 * A cipher run as a function: subclasses give the mode and the key read from keyBase64.
 */
abstract class EncryptionFunc(keyBase64: String) extends (Array[Byte] => Array[Byte]) {
  protected val ALGORITHM = "RSA"

  def mode: Int
  def key: Key

  def apply(data: Array[Byte]): Array[Byte] = {
    val cipher = Cipher.getInstance(ALGORITHM)
    cipher.init(mode, key)
    cipher.doFinal(data)
  }
}
