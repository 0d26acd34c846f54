// Stand-in for com.chrisstucchio.tiramisu, written from this project's callers.
package com.chrisstucchio.tiramisu

import java.sql.{Connection, PreparedStatement, ResultSet, Timestamp}

import org.joda.time.DateTime

/** Binds a value of type T to a prepared statement's parameter at a 1-based position. */
trait ParameterInjector[T] {
  def setParam(position: Int, value: T, statement: PreparedStatement): Unit
}

/** The injectors here are in the implicit scope of ParameterInjector; they can also be imported as ParameterInjectors. */
object ParameterInjector {
  implicit object StringInjector extends ParameterInjector[String] {
    def setParam(position: Int, value: String, statement: PreparedStatement): Unit = statement.setString(position, value)
  }

  implicit object IntInjector extends ParameterInjector[Int] {
    def setParam(position: Int, value: Int, statement: PreparedStatement): Unit = statement.setInt(position, value)
  }

  implicit object LongInjector extends ParameterInjector[Long] {
    def setParam(position: Int, value: Long, statement: PreparedStatement): Unit = statement.setLong(position, value)
  }

  implicit object BooleanInjector extends ParameterInjector[Boolean] {
    def setParam(position: Int, value: Boolean, statement: PreparedStatement): Unit = statement.setBoolean(position, value)
  }

  implicit object DateTimeInjector extends ParameterInjector[DateTime] {
    def setParam(position: Int, value: DateTime, statement: PreparedStatement): Unit =
      statement.setTimestamp(position, new Timestamp(value.getMillis))
  }
}

/** A value together with the injector that binds it. */
trait SqlParameter {
  def setParam(position: Int, statement: PreparedStatement): Unit
}

/** SQL text with a `?` for each parameter, the parameters in the same order. */
class SqlFragment(val sql: String, val parameters: Seq[SqlParameter]) {
  def +(other: SqlFragment): SqlFragment = new SqlFragment(sql + other.sql, parameters ++ other.parameters)

  // The DummyImplicit only keeps the explicit-connection forms apart from the implicit ones after erasure.
  def executeQuery()(implicit conn: Connection): ResultSet = prepare(conn).executeQuery()
  def executeQuery(conn: Connection)(implicit dummy: DummyImplicit): ResultSet = executeQuery()(conn)

  def executeUpdate()(implicit conn: Connection): Int = prepare(conn).executeUpdate()
  def executeUpdate(conn: Connection)(implicit dummy: DummyImplicit): Int = executeUpdate()(conn)

  def execute()(implicit conn: Connection): Boolean = prepare(conn).execute()

  private def prepare(conn: Connection): PreparedStatement = {
    val statement = conn.prepareStatement(sql)
    parameters.zipWithIndex.foreach { case (parameter, index) => parameter.setParam(index + 1, statement) }
    statement
  }
}
