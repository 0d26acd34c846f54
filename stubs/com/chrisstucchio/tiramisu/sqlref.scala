// Stand-in for com.chrisstucchio.tiramisu (package sqlref), written from this project's callers.
package com.chrisstucchio.tiramisu

package sqlref {
  class SqlTable(val name: String, val pkColumn: String)

  /** How a value of type T is referenced in SQL: its table, and a fragment that gives its primary key. */
  trait PolymorphicRefType[T] {
    def table: SqlTable
    def pkClause(ref: T): SqlFragment
  }
}

package object sqlref {
  implicit class PrimaryKeyReference[T](ref: T)(implicit refType: PolymorphicRefType[T]) {
    def pk: SqlFragment = refType.pkClause(ref)
  }
}
