package util

import anorm.{Row, SQL, SimpleSql}

object AbstractDao {

  /**
   * UPDATE table SET field={field}, ... WHERE idField={idField}: the caller binds each value with on.
   */
  def update(table: String, fields: Seq[String], idField: String): SimpleSql[Row] =
    SQL(s"UPDATE $table SET ${fields.map(field => s"$field={$field}").mkString(", ")} WHERE $idField={$idField}")
}
