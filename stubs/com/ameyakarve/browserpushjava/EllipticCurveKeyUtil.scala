// Stand-in for com.ameyakarve.browserpushjava.EllipticCurveKeyUtil, written from this project's callers.
package com.ameyakarve.browserpushjava

import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import java.security.spec.{ECGenParameterSpec, ECParameterSpec, ECPoint, ECPublicKeySpec}
import java.security.{AlgorithmParameters, KeyFactory, KeyPair, KeyPairGenerator}
import java.util.Base64
import javax.crypto.KeyAgreement

/**
 * P-256 keys as Web Push uses them: public keys travel as 65-byte uncompressed points
 * (0x04, then X and Y in 32 bytes each).
 */
class EllipticCurveKeyUtil {

  private val curve: ECParameterSpec = {
    val parameters = AlgorithmParameters.getInstance("EC")
    parameters.init(new ECGenParameterSpec("secp256r1"))
    parameters.getParameterSpec(classOf[ECParameterSpec])
  }

  def generateServerKeyPair(): KeyPair = {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(curve)
    generator.generateKeyPair()
  }

  /**
   * Reads a browser's p256dh key, URL-safe base64 with or without padding.
   */
  def loadP256Dh(p256dh: String): ECPublicKey =
    bytesToPublicKey(Base64.getUrlDecoder.decode(p256dh))

  private[browserpushjava] def bytesToPublicKey(bytes: Array[Byte]): ECPublicKey = {
    val point = new ECPoint(new BigInteger(1, bytes.slice(1, 33)), new BigInteger(1, bytes.slice(33, 65)))
    KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve)).asInstanceOf[ECPublicKey]
  }

  def generateSharedSecret(serverKeys: KeyPair, clientPublicKey: ECPublicKey): Array[Byte] = {
    val agreement = KeyAgreement.getInstance("ECDH")
    agreement.init(serverKeys.getPrivate)
    agreement.doPhase(clientPublicKey, true)
    agreement.generateSecret()
  }

  def publicKeyToBytes(publicKey: ECPublicKey): Array[Byte] =
    Array[Byte](4) ++ coordinateBytes(publicKey.getW.getAffineX) ++ coordinateBytes(publicKey.getW.getAffineY)

  private def coordinateBytes(coordinate: BigInteger): Array[Byte] = {
    // toByteArray may add a sign byte or give fewer than 32 bytes.
    val bytes = coordinate.toByteArray.takeRight(32)
    Array.fill[Byte](32 - bytes.length)(0) ++ bytes
  }
}
