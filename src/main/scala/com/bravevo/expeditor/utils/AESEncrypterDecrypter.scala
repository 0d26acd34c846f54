/*
 * Symmetric AES cipher that serves as both Encrypter and Decrypter with one key, given directly or
 * as a Base64 string whose decoded bytes become the raw key.
 */
package com.bravevo.expeditor.utils

import javax.crypto.{Cipher, SecretKey}
import javax.crypto.spec.SecretKeySpec

import org.apache.commons.codec.binary.Base64

class AESEncrypterDecrypter(key: SecretKey) extends Encrypter with Decrypter {
  private val ALGORITHM = "AES"
  Encryption.removeCryptographyRestrictions

  def this(keyBase64: String) =
    this(new SecretKeySpec(Base64.decodeBase64(keyBase64), "AES"))

  def encrypt(data: Array[Byte]): Array[Byte] = {
    // A new Cipher on each call keeps calls from sharing cipher state.
    val cipher = Cipher.getInstance(ALGORITHM)
    cipher.init(Cipher.ENCRYPT_MODE, key)
    cipher.doFinal(data)
  }

  def decrypt(data: Array[Byte]): Array[Byte] = {
    val cipher = Cipher.getInstance(ALGORITHM)
    cipher.init(Cipher.DECRYPT_MODE, key)
    cipher.doFinal(data)
  }
}
