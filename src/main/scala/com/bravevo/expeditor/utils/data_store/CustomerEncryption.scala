/*
 * Keeps one AES-256 key per customer in a Postgresql customer_keys table, stored Base64-encoded
 * after passing through a master encrypter picked by configuration. Lookups go through a bounded
 * cache whose loader reads the row and, when that read returns an error, inserts a freshly
 * generated key and reads again. The matching decrypter turns stored strings back into
 * SecretKeySpec objects, so writing and reading must use the same configured kind and key. Callers
 * get either the raw key or an AES encrypter-decrypter built from it.
 */
package com.bravevo.expeditor.utils.data_store

import javax.crypto.{KeyGenerator, SecretKey}
import javax.crypto.spec.SecretKeySpec

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.typesafe.config._
import org.apache.commons.codec.binary.Base64
import org.slf4j.LoggerFactory
import scalaz.\/
import com.chrisstucchio.tiramisu._
import com.bravevo.expeditor.utils._
import com.bravevo.expeditor.utils.data_store.JDBCSQLDataStore.Postgresql

import scala.collection.JavaConversions._

object GlobalEncryption extends JDBCSQLDataStore with Metrics {
  lazy protected val log               = LoggerFactory.getLogger(getClass)

  lazy val encryptionConfig : Config   = ConfigFactory.load().getConfig("global_encryption.data_store.encryption")

  protected val metricPrefix = "production_data_store"
  protected val database = Postgresql
  protected val databaseConfig = ConfigFactory.load().getConfig("global_encryption.data_store")

  private val keyGenerator : KeyGenerator = KeyGenerator.getInstance("AES")
  // Fixes the size of every generated key at 256 bits; this one generator serves all genNewKey
  // calls.
  keyGenerator.init(256)

  private def genNewKey : SecretKey = keyGenerator.generateKey()

  private def encryptedBase64Key(key: SecretKey) : String = Base64.encodeBase64String(encrypter.encrypt(key.getEncoded))
  private def getKeyFromBase64(keyString : String) : SecretKey = {
    new SecretKeySpec(decrypter.decrypt(Base64.decodeBase64(keyString)),"AES")
  }

  def getCustomerEncrypter(customerId : String) : Encrypter with Decrypter = new AESEncrypterDecrypter(getCustomerKey(customerId))

  def getCustomerKey(customerId : String ) : SecretKey = {
    // Guava loads each missing id once through the loader below, keeps at most 1024 keys and
    // evicts beyond that; loader exceptions reach the caller wrapped by Guava.
    keyCache.get(customerId)
  }

  // A customer without a stored key gets a new one on first lookup
  private val keyCache : LoadingCache[String, SecretKey]= CacheBuilder.newBuilder().maximumSize(1024)
    .build[String, SecretKey](
      new CacheLoader[String, SecretKey](){
        def load(customerId: String) : SecretKey = {
          getCustomerKeyImpl(customerId) fold (
            e => {
              // Reading back instead of using a locally generated key means that if another writer
              // stored a key first, the stored key wins and every caller agrees on it.
              addCustomerKey(customerId)
              getCustomerKeyImpl(customerId) fold (
                e =>{
                  log.error(s"This should never occur {}",e)
                  ???
                },
                r => r
              )
            },
            r => r
          )
        }
      }
      )

  private def getCustomerKeyImpl(customerId : String) : Exception\/SecretKey = {
    import com.chrisstucchio.tiramisu.ParameterInjectors.StringInjector
    // The ? placeholder is bound to customerId through the imported StringInjector.
    val query = "SELECT aes_encryption_key FROM customer_keys WHERE customer_id = ?".sqlP(customerId)

    runRead { conn=>
      val resultSet = query.executeQuery(conn)
      // Only the first matching row is used; an empty result throws, which the loader treats as a
      // missing key.
      if(resultSet.next()){
        getKeyFromBase64(resultSet.getString("aes_encryption_key"))
      }else throw new IllegalArgumentException("could not find customer")
    }
  }

  def addCustomerKey(customerId : String) : Unit = {
    import com.chrisstucchio.tiramisu.ParameterInjectors.StringInjector
    runWrite { conn =>
      val key = genNewKey
      val base64Key = encryptedBase64Key(key)

      // A conflict on customer_keys_pkey is ignored, so a concurrent insert for the same customer
      // leaves the existing key in place.
      executeInsertIgnoreConstraintError (
        conn =>"INSERT INTO customer_keys (customer_id, aes_encryption_key) VALUES (?, ?)".sqlP(customerId, base64Key).executeUpdate(conn),
        "customer_keys_pkey"
      )(conn)

      key
    }
  }

  /**
   * Chosen on first access from the exact kind string; a value outside the three cases throws a
   * MatchError there.
   */
  lazy protected val encrypter : Encrypter = encryptionConfig.getString("kind") match {
    case "None" =>
     log.warn("Created ProvidesKafkaEncryption with NO ENCRYPTION! These messages are insecure!")
     NullEncrypterDecrypter
    case "AES" =>
      log.info("Created ProvidesKafkaEncryption with AES encryption")
      new AESEncrypterDecrypter(encryptionConfig.getString("aes_key"))
    case "RSA" =>
      log.info("Created ProvidesKafkaEncryption with RSA encryption")
      RSAEncrypter(encryptionConfig.getString("rsa_public_key"))
  }

  /**
   * Must share kind and aes_key with the encrypter above, or stored keys cannot be read back.
   */
  lazy protected val decrypter : Decrypter = encryptionConfig.getString("kind") match {
    case "None" =>
      log.warn("Created ProvidesKafkaEncryption with NO ENCRYPTION! These messages are insecure!")
      NullEncrypterDecrypter
    case "AES" =>
      log.info("Created ProvidesKafkaEncryption with AES encryption")
      new AESEncrypterDecrypter(encryptionConfig.getString("aes_key"))
    case "RSA" =>
      ???
  }
}
