package com.bravevo.expeditor.data_store

import java.sql.Connection
import java.util.UUID

import com.chrisstucchio.tiramisu.utils.ConnectionWithCommitHooks

class TransactionalConnectionWithCommitHooks(conn: Connection) extends ConnectionWithCommitHooks(conn) {
  /**
   * Random per instance, so every wrapped connection carries its own distinct id.
   */
  val commitId = UUID.randomUUID()
}
