/*
 * Wraps a Base64 PKCS#8 RSA private key as a byte function that doubles as a Decrypter.
 */
package com.bravevo.expeditor.utils

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

import org.apache.commons.codec.binary.Base64

object RSADecrypter {
  def apply(keyBase64: String): (Array[Byte] => Array[Byte]) with Decrypter = new EncryptionFunc(keyBase64) with Decrypter {
    Encryption.removeCryptographyRestrictions
    override val mode = Cipher.DECRYPT_MODE
    // Parsed when first read; KeyFactory rejects bytes that are not a PKCS#8 private key with
    // InvalidKeySpecException.
    override lazy val key = {
      val kf = KeyFactory.getInstance(ALGORITHM)
      val keyBytes = Base64.decodeBase64(keyBase64)
      kf.generatePrivate(new PKCS8EncodedKeySpec(keyBytes))
    }
    def decrypt(bytes: Array[Byte]) = this(bytes)
  }
}
