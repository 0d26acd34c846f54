/*
 * Contract for turning plaintext bytes into ciphertext bytes.
 */
package com.bravevo.expeditor.utils

trait Encrypter {
  def encrypt(data: Array[Byte]): Array[Byte]
}
