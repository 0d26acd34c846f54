/*
 * Pairs a customer with its subscriber quota and active flag, and declares reading and writing
 * these records.
 */
package com.bravevo.expeditor.interpreter.data_store

import com.bravevo.expeditor.models.thrift.Customer

case class FullCustomer(customer: Customer, subscriberQuota: Long, isActive: Boolean) {
  def customerHash: String = customer.customerHash
}

trait CustomerDataStore {
  def getFullCustomer(customer: Customer, requireActive: Boolean = false): Option[FullCustomer]

  /**
   * Uses the default requireActive of false, so an inactive customer still counts as existing.
   */
  def customerExists(customer: Customer): Boolean = getFullCustomer(customer).isDefined

  def setFullCustomer(fullCustomer: FullCustomer): Unit
}
