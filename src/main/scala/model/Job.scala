/*
 * Maps job rows from a SQL result into Job values with Anorm and writes them back out as JSON
 * objects whose keys are English field names rather than the column names.
 */
package model

import anorm.{RowParser, ~}
import anorm.SqlParser._
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, OWrites}

case class Job(id: Long, name: Option[String], description: Option[String], cron: Option[String],
               parameters: Option[String], jobType: Option[String], login: Option[String])

object Job {
  /**
   * Only id must be non-null; every other column is read as Option, so a NULL becomes None.
   */
  val parser: RowParser[Job] = {
    get[Long]("id") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("description") ~
      get[Option[String]]("planification") ~
      get[Option[String]]("parametres") ~
      get[Option[String]]("job_type") ~
      get[Option[String]]("login") map { case id ~ name ~ description ~ cron ~ parameters ~ jobType ~ login =>
      Job(id, name, description, cron, parameters, jobType, login)
    }
  }
  /**
   * writeNullable drops a key whose value is None; for example, Job(1, None, None, None, None,
   * None, None) serialises as {"id":1}.
   */
  implicit val writes: OWrites[Job] = (
    (JsPath \ "id").write[Long] and
      (JsPath \ "name").writeNullable[String] and
      (JsPath \ "description").writeNullable[String] and
      (JsPath \ "cron").writeNullable[String] and
      (JsPath \ "parameters").writeNullable[String] and
      (JsPath \ "jobType").writeNullable[String] and
      (JsPath \ "login").writeNullable[String]
    )(unlift(Job.unapply))
}
