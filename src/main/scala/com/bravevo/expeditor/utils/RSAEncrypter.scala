/*
 * Wraps a Base64 X.509 RSA public key as a byte function that doubles as an Encrypter.
 */
package com.bravevo.expeditor.utils

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

import org.apache.commons.codec.binary.Base64

object RSAEncrypter {
  def apply(keyBase64: String): (Array[Byte] => Array[Byte]) with Encrypter = new EncryptionFunc(keyBase64) with Encrypter {
    Encryption.removeCryptographyRestrictions
    override val mode = Cipher.ENCRYPT_MODE
    // Parsed when first read; KeyFactory rejects bytes that are not an X.509 public key with
    // InvalidKeySpecException.
    override lazy val key = {
      val kf = KeyFactory.getInstance(ALGORITHM)
      val keyBytes = Base64.decodeBase64(keyBase64)
      kf.generatePublic(new X509EncodedKeySpec(keyBytes))
    }
    def encrypt(bytes: Array[Byte]) = this(bytes)
  }
}
