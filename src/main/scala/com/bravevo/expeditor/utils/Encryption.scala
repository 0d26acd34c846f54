/*
 * Shared cryptography setup. It widens the JCE key-strength policy when running on the runtime it
 * detects as restricted. It also hands out AES and RSA key generators sized from the encryption
 * config section. Every cipher constructor and key generator in this package calls
 * removeCryptographyRestrictions first, so the policy is widened before any key is used.
 */
package com.bravevo.expeditor.utils

import org.slf4j.LoggerFactory

import javax.crypto.KeyGenerator
import java.security.KeyPairGenerator

import com.typesafe.config.ConfigFactory

object Encryption {
  private lazy val log = LoggerFactory.getLogger(getClass)
  /**
   * True only when java.runtime.name equals this exact string. Other runtimes, or an unset
   * property, give false and skip the reflection.
   */
  def isRestrictedCryptography = System.getProperty("java.runtime.name") == "Java(TM) SE Runtime Environment"

  /**
   * Set once removal succeeds or is found unneeded. It stays false after a failure, so the next
   * call retries.
   */
  private var removedCryptographyRestrictions = false

  def removeCryptographyRestrictions: Unit = {
    if (!removedCryptographyRestrictions) {
      synchronized {
        if (!isRestrictedCryptography) {
          log.debug("Cryptography restrictions removal not needed")
          removedCryptographyRestrictions = true
        } else {
          try {
            /*
             * Do the following, but with reflection to bypass access checks:
             *
             * JceSecurity.isRestricted = false;
             * JceSecurity.defaultPolicy.perms.clear();
             * JceSecurity.defaultPolicy.add(CryptoAllPermission.INSTANCE);
             */
            val jceSecurity           = Class.forName("javax.crypto.JceSecurity")
            val cryptoPermissions     = Class.forName("javax.crypto.CryptoPermissions")
            val cryptoAllPermission   = Class.forName("javax.crypto.CryptoAllPermission")

            // Through reflection on the static JCE fields, this clears isRestricted, empties the
            // default policy's permission map, then adds the all-permission singleton.
            val isRestrictedField = jceSecurity.getDeclaredField("isRestricted")
            isRestrictedField.setAccessible(true)
            isRestrictedField.set(null, false)

            val defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy")
            defaultPolicyField.setAccessible(true)
            val defaultPolicy = defaultPolicyField.get(null).asInstanceOf[java.security.PermissionCollection]

            val perms = cryptoPermissions.getDeclaredField("perms")
            perms.setAccessible(true)
            perms.get(defaultPolicy).asInstanceOf[java.util.Map[_, _]].clear()

            val instance = cryptoAllPermission.getDeclaredField("INSTANCE")
            instance.setAccessible(true)
            defaultPolicy.add(instance.get(null).asInstanceOf[java.security.Permission])

            log.debug("Removed cryptography restrictions.")
            removedCryptographyRestrictions = true
          } catch {
            // A missing field or denied access is only logged, so callers carry on under the
            // existing policy.
            case ex: Exception => log.error("Failed to remove cryptography restrictions: {}", ex)
          }
        }
      }
    }
  }

  /**
   * Loaded on first use. A missing encryption section or strength key throws at that point.
   */
  private lazy val config = ConfigFactory.load().getConfig("encryption")

  lazy val AES_STRENGTH = config.getInt("aes.strength")

  def AESKeyGenerator: KeyGenerator = {
    removeCryptographyRestrictions
    val kg = KeyGenerator.getInstance("AES")
    kg.init(AES_STRENGTH)
    kg
  }

  lazy val RSA_STRENGTH = config.getInt("rsa.strength") 

  def RSAKeyGenerator: KeyPairGenerator = {
    removeCryptographyRestrictions
    val kpg = KeyPairGenerator.getInstance("RSA")
    kpg.initialize(RSA_STRENGTH)
    kpg
  }
}
