package com.bravevo.expeditor.utils

import org.apache.thrift.{TDeserializer, TSerializer}

/** Mixin providing per-thread Thrift serializers, as they are not thread-safe
  * and can be reused.
  */
trait HasThriftSerializer {
  /**
   * Each thread lazily gets its own instance on its first get.
   */
  private val thriftDeserializerThreadLocal = new ThreadLocal[TDeserializer] {
    override def initialValue(): TDeserializer = {
      new TDeserializer()
    }
  }

  /**
   * The returned instance belongs to the calling thread and must not be handed to another.
   */
  protected def thriftDeserializer: TDeserializer = thriftDeserializerThreadLocal.get()

  private val thriftSerializerThreadLocal = new ThreadLocal[TSerializer] {
    override def initialValue(): TSerializer = {
      new TSerializer()
    }
  }

  protected def thriftSerializer: TSerializer = thriftSerializerThreadLocal.get()

}
