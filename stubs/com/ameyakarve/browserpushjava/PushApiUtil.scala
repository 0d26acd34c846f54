// Stand-in for com.ameyakarve.browserpushjava.PushApiUtil, written from this project's callers.
package com.ameyakarve.browserpushjava

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{KeyPair, SecureRandom}
import java.security.interfaces.ECPublicKey
import java.util.Base64
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, Mac}

/**
 * The "aesgcm" content encoding of Web Push (draft-ietf-webpush-encryption-04), sent with the
 * headers Content-Encoding: aesgcm, Encryption: salt=... and Crypto-Key: dh=...
 */
object PushApiUtil {

  private val random = new SecureRandom()

  def generateSalt(): Array[Byte] = {
    val salt = new Array[Byte](16)
    random.nextBytes(salt)
    salt
  }

  /**
   * "Content-Encoding: " type 0x00 "P-256" 0x00, then the receiver's (client's) key and the
   * sender's (server's) key, each after its 2-byte length.
   */
  def generateInfo(serverPublicKeyBytes: Array[Byte], clientPublicKeyBytes: Array[Byte], typeBytes: Array[Byte]): Array[Byte] =
    "Content-Encoding: ".getBytes(UTF_8) ++ typeBytes ++ Array[Byte](0) ++ "P-256".getBytes(UTF_8) ++ Array[Byte](0) ++
      lengthPrefixed(clientPublicKeyBytes) ++ lengthPrefixed(serverPublicKeyBytes)

  private def lengthPrefixed(bytes: Array[Byte]): Array[Byte] =
    Array((bytes.length >> 8).toByte, bytes.length.toByte) ++ bytes

  /**
   * The record is 2 zero bytes of padding length, then the UTF-8 payload, under AES-128-GCM.
   */
  def encryptPayloadToByteArray(payload: String, sharedSecret: Array[Byte], salt: Array[Byte],
                                contentEncryptionKeyInfo: Array[Byte], nonceInfo: Array[Byte],
                                clientAuth: Array[Byte]): Array[Byte] =
    cipher(Cipher.ENCRYPT_MODE, sharedSecret, salt, contentEncryptionKeyInfo, nonceInfo, clientAuth)
      .doFinal(Array[Byte](0, 0) ++ payload.getBytes(UTF_8))

  /**
   * The receiving side: undoes encryptPayloadToByteArray with the receiver's key pair, the
   * sender's public key bytes (from Crypto-Key: dh=...), the salt (from Encryption: salt=...) and
   * the receiver's auth secret.
   */
  def decryptPayload(cipherBytes: Array[Byte], receiverKeys: KeyPair, senderPublicKeyBytes: Array[Byte],
                     salt: Array[Byte], auth: Array[Byte]): String = {
    val keyUtil = new EllipticCurveKeyUtil()
    val sharedSecret = keyUtil.generateSharedSecret(receiverKeys, keyUtil.bytesToPublicKey(senderPublicKeyBytes))
    val receiverPublicKeyBytes = keyUtil.publicKeyToBytes(receiverKeys.getPublic.asInstanceOf[ECPublicKey])
    val contentEncryptionKeyInfo = generateInfo(senderPublicKeyBytes, receiverPublicKeyBytes, "aesgcm".getBytes(UTF_8))
    val nonceInfo = generateInfo(senderPublicKeyBytes, receiverPublicKeyBytes, "nonce".getBytes(UTF_8))
    val plaintext = cipher(Cipher.DECRYPT_MODE, sharedSecret, salt, contentEncryptionKeyInfo, nonceInfo, auth)
      .doFinal(cipherBytes)
    val start = 2 + (((plaintext(0) & 0xff) << 8) | (plaintext(1) & 0xff))
    new String(plaintext, start, plaintext.length - start, UTF_8)
  }

  def createEncryptionHeader(salt: Array[Byte]): String =
    "salt=" + Base64.getUrlEncoder.withoutPadding.encodeToString(salt)

  def createCryptoKeyHeader(serverPublicKeyBytes: Array[Byte]): String =
    "dh=" + Base64.getUrlEncoder.withoutPadding.encodeToString(serverPublicKeyBytes)

  private def cipher(mode: Int, sharedSecret: Array[Byte], salt: Array[Byte], contentEncryptionKeyInfo: Array[Byte],
                     nonceInfo: Array[Byte], auth: Array[Byte]): Cipher = {
    val inputKeyingMaterial = expand(hmacSha256(auth, sharedSecret), "Content-Encoding: auth\u0000".getBytes(UTF_8), 32)
    val pseudoRandomKey = hmacSha256(salt, inputKeyingMaterial)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(mode, new SecretKeySpec(expand(pseudoRandomKey, contentEncryptionKeyInfo, 16), "AES"),
      new GCMParameterSpec(128, expand(pseudoRandomKey, nonceInfo, 12)))
    cipher
  }

  /**
   * HKDF-Expand for at most 32 bytes, which one HMAC-SHA256 block gives.
   */
  private def expand(pseudoRandomKey: Array[Byte], info: Array[Byte], length: Int): Array[Byte] =
    hmacSha256(pseudoRandomKey, info :+ 1.toByte).take(length)

  private def hmacSha256(key: Array[Byte], data: Array[Byte]): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key, "HmacSHA256"))
    mac.doFinal(data)
  }
}
