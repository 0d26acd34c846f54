/*
 * Mixes the four pimp traits into one object, so all their members are reachable through it.
 */
package com.bravevo.expeditor.models.thrift

object ThriftPimps extends SimplePimps
  with MessagePimps
  with CommandPimps
  with SubscriptionPimps
