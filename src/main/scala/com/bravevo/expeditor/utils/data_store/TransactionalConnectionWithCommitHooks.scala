/*
 * Wraps a JDBC connection with commit hooks, giving each wrapper instance its own random commitId.
 */
package com.bravevo.expeditor.utils.data_store

import java.sql.Connection
import java.util.UUID

import com.chrisstucchio.tiramisu.utils.ConnectionWithCommitHooks

class TransactionalConnectionWithCommitHooks(conn: Connection) extends ConnectionWithCommitHooks(conn) {
  val commitId = UUID.randomUUID()
}
