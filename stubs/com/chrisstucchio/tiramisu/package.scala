// Stand-in for com.chrisstucchio.tiramisu, written from this project's callers.
package com.chrisstucchio

import java.sql.PreparedStatement

package object tiramisu {
  /** The same injectors as ParameterInjector's, for callers that import them by name. */
  val ParameterInjectors: ParameterInjector.type = ParameterInjector

  implicit def toSqlParameter[T](value: T)(implicit injector: ParameterInjector[T]): SqlParameter = new SqlParameter {
    def setParam(position: Int, statement: PreparedStatement): Unit = injector.setParam(position, value, statement)
  }

  /** sql"... $value ..." puts a `?` in the text for each value and keeps the value as a parameter. */
  implicit class SqlInterpolator(context: StringContext) {
    def sql(parameters: SqlParameter*): SqlFragment =
      new SqlFragment(context.parts.map(StringContext.treatEscapes).mkString("?"), parameters)
  }

  /** "... ? ...".sqlP(values) takes SQL text that already has its `?` placeholders. */
  implicit class SqlString(sql: String) {
    def sqlP(parameters: SqlParameter*): SqlFragment = new SqlFragment(sql, parameters)
  }
}
