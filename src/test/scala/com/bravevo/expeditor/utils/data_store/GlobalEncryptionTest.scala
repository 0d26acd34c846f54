/*
 * Checks three things against the database. A customer's key is made once. It is kept in
 * customer_keys encrypted under the global AES key from config. It reads back unchanged after the
 * in-memory cache is cleared. A second test checks that one customer's encrypter cannot recover
 * what another customer's encrypter produced.
 */
package com.bravevo.expeditor.utils.data_store

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import javax.crypto.SecretKey

import com.bravevo.expeditor.Programs.rows
import com.bravevo.expeditor.utils.AESEncrypterDecrypter
import com.google.common.cache.LoadingCache
import com.typesafe.config.ConfigFactory
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class GlobalEncryptionTest {
  private val config = ConfigFactory.load().getConfig("global_encryption.data_store")

  private def storedKey(customerId: String): String =
    // head.head takes the first column of the first row and throws when the customer has no row.
    rows("SELECT aes_encryption_key FROM customer_keys WHERE customer_id = ?", customerId).head.head

  @Test def customerKeyIsMadeOnceStoredWrappedAndReadBackAfterLeavingTheCache(): Unit = {
    val customerId = UUID.randomUUID.toString
    val key = GlobalEncryption.getCustomerKey(customerId).getEncoded
    GlobalEncryption.addCustomerKey(customerId)
    val cacheField = GlobalEncryption.getClass.getDeclaredField("keyCache")
    cacheField.setAccessible(true)
    // keyCache is private, so reflection is used to clear it; the next get then has to load the
    // key again instead of returning the cached one.
    cacheField.get(GlobalEncryption).asInstanceOf[LoadingCache[String, SecretKey]].invalidateAll()
    assertArrayEquals(key, GlobalEncryption.getCustomerKey(customerId).getEncoded)
    val globalKey = new AESEncrypterDecrypter(config.getString("encryption.aes_key"))
    assertArrayEquals(key, globalKey.decrypt(Base64.decodeBase64(storedKey(customerId))))
  }

  @Test def whatIsEncryptedForOneCustomerDoesNotDecryptWithAnothersKey(): Unit = {
    val customerId = UUID.randomUUID.toString
    val data = "for one customer".getBytes(UTF_8)
    val encrypted = GlobalEncryption.getCustomerEncrypter(customerId).encrypt(data)
    assertArrayEquals(data, GlobalEncryption.getCustomerEncrypter(customerId).decrypt(encrypted))
    val other = GlobalEncryption.getCustomerEncrypter(UUID.randomUUID.toString)
    // Passes when decrypt throws, because Try gives None and forall on None is true. It also
    // passes when decrypt returns bytes other than the original data.
    assertTrue(Try(other.decrypt(encrypted)).toOption.forall(!_.sameElements(data)))
  }
}
