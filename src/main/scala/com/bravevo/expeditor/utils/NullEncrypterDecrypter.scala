package com.bravevo.expeditor.utils

/**
 * Leaves the data as it is, for queues and stores configured with encryption kind "None".
 */
object NullEncrypterDecrypter extends Encrypter with Decrypter {
  def encrypt(data: Array[Byte]): Array[Byte] = data

  def decrypt(data: Array[Byte]): Array[Byte] = data
}
