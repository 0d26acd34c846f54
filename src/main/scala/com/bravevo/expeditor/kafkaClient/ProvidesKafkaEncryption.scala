/*
 * Supplies an encrypter and a decrypter, each picked by the "kind" string in encryptionConfig;
 * classes that mix this in provide the logger and that config.
 */
package com.bravevo.expeditor.kafkaClient

import com.bravevo.expeditor.utils.{AESEncrypterDecrypter, Decrypter, Encrypter, NullEncrypterDecrypter, RSAEncrypter}
import com.typesafe.config.Config
import org.slf4j.Logger

trait ProvidesKafkaEncryption {
  protected def log: Logger
  protected def encryptionConfig: Config

  /**
   * Built on first access, so encryptionConfig and log must be ready by then; a kind other than
   * None, AES or RSA throws a MatchError at that point.
   */
  lazy protected val encrypter: Encrypter = encryptionConfig.getString("kind") match {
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
   * Reads "kind" again on its own, so each lazy value logs its own message on first use.
   */
  lazy protected val decrypter: Decrypter = encryptionConfig.getString("kind") match {
    case "None" =>
      log.warn("Created ProvidesKafkaEncryption with NO ENCRYPTION! These messages are insecure!")
      NullEncrypterDecrypter
    case "AES" =>
      log.info("Created ProvidesKafkaEncryption with AES encryption")
      new AESEncrypterDecrypter(encryptionConfig.getString("aes_key"))
    case "RSA" => ???
  }
}
