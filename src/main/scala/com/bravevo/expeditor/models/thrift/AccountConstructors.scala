/*
 * Shorthand factories, one of which builds the Customer for a Subscriber from a plain string.
 */
package com.bravevo.expeditor.models.thrift

object AccountConstructors {
  def customer(hash: String) = new Customer(hash)
  def subscriber(id: String, customer: Customer) = new Subscriber(id, customer)
  def subscriber(id: String, customerId: String) = new Subscriber(id, customer(customerId))
}
