/*
 * Checks the AES and RSA encrypters. Generated AES keys must have the configured 256-bit strength,
 * both ciphers must change the data and decrypt it back, and RSA ciphertext must not decrypt to
 * the data under another pair's private key. Keys are handed to the encrypters as Base64 strings
 * of their encoded form.
 */
package com.bravevo.expeditor.utils

import java.nio.charset.StandardCharsets.UTF_8

import com.typesafe.config.ConfigFactory
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.util.Try

object EncryptionTest {
  /**
   * This runs once before the class's tests and sets the AES strength before any of them load the
   * config.
   */
  @BeforeClass def configureStrength(): Unit = {
    System.setProperty("encryption.aes.strength", "256")
    ConfigFactory.invalidateCaches()
  }
}

class EncryptionTest {
  private val data = "some bytes to hide".getBytes(UTF_8)
  private def base64(bytes: Array[Byte]) = Base64.encodeBase64String(bytes)

  @Test def encryptersRoundTripAndKeysHaveTheConfiguredStrength(): Unit = {
    val aesKey = Encryption.AESKeyGenerator.generateKey().getEncoded
    // A 256-bit key encodes to 32 bytes, and 32 × 8 = 256.
    assertEquals(256, aesKey.length * 8)
    val aes = new AESEncrypterDecrypter(base64(aesKey))
    val rsaKeys = Encryption.RSAKeyGenerator.generateKeyPair()
    val rsaEncrypted = RSAEncrypter(base64(rsaKeys.getPublic.getEncoded)).encrypt(data)
    assertFalse(rsaEncrypted.sameElements(data))
    assertArrayEquals(data, RSADecrypter(base64(rsaKeys.getPrivate.getEncoded)).decrypt(rsaEncrypted))
    assertFalse(aes.encrypt(data).sameElements(data))
    assertArrayEquals(data, aes.decrypt(aes.encrypt(data)))
  }

  @Test def rsaDoesNotDecryptWithAnotherPrivateKey(): Unit = {
    val encrypted = RSAEncrypter(base64(Encryption.RSAKeyGenerator.generateKeyPair().getPublic.getEncoded)).encrypt(data)
    val other = RSADecrypter(base64(Encryption.RSAKeyGenerator.generateKeyPair().getPrivate.getEncoded))
    // The check passes whether decryption throws or returns other bytes; it fails only if the
    // original data comes back.
    assertTrue(Try(other.decrypt(encrypted)).toOption.forall(!_.sameElements(data)))
  }
}
