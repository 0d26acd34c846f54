/*
 * Tests the customer records of ProductionDataStore against the database. setFullCustomer must
 * store a customer's quota and active flag, then replace them on a second call. getFullCustomer
 * must give None for an unknown customer, and for an inactive one when requireActive is set.
 * customerExists must report whether a record is stored.
 */
package com.bravevo.expeditor.data_store

import java.util.UUID

import com.bravevo.expeditor.interpreter.data_store.FullCustomer
import com.bravevo.expeditor.models.thrift.AccountConstructors
import org.junit.Assert._
import org.junit.Test

class ProductionDataStoreCustomerTest {
  /**
   * A def, so each call makes a customer with a new random id.
   */
  private def freshCustomer = AccountConstructors.customer(UUID.randomUUID.toString)

  @Test def setFullCustomerInsertsThenUpdatesByHash(): Unit = {
    val customer = freshCustomer
    ProductionDataStore.setFullCustomer(FullCustomer(customer, 10, isActive = true))
    assertEquals(Some(FullCustomer(customer, 10, isActive = true)), ProductionDataStore.getFullCustomer(customer))
    // A second set for the same customer overwrites quota and flag rather than adding another
    // record.
    ProductionDataStore.setFullCustomer(FullCustomer(customer, 20, isActive = false))
    assertEquals(Some(FullCustomer(customer, 20, isActive = false)), ProductionDataStore.getFullCustomer(customer))
    assertTrue(ProductionDataStore.customerExists(customer))
  }

  @Test def unknownAndRequiredButInactiveCustomersAreNone(): Unit = {
    val unknown = freshCustomer
    assertEquals(None, ProductionDataStore.getFullCustomer(unknown))
    assertFalse(ProductionDataStore.customerExists(unknown))
    val inactive = freshCustomer
    ProductionDataStore.setFullCustomer(FullCustomer(inactive, 5, isActive = false))
    // Without requireActive an inactive customer is still returned, as the first test shows with
    // isActive false.
    assertEquals(None, ProductionDataStore.getFullCustomer(inactive, requireActive = true))
  }
}
