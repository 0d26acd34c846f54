/*
 * Contract for turning ciphertext bytes back into plaintext bytes.
 */
package com.bravevo.expeditor.utils

trait Decrypter {
  def decrypt(data: Array[Byte]): Array[Byte]
}
