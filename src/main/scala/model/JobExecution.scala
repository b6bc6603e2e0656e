/*
 * Converts a job execution between database rows and JSON: the Anorm parser builds it from a
 * result row, and the Writes serialises it.
 */
package model

import org.joda.time.DateTime

import anorm.SqlParser.long
import anorm.RowParser
import anorm.SqlParser.get
import anorm.{~}
import play.api.libs.json.JsPath
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.Writes

case class JobExecution(id: Long, date: DateTime, jobId: Long, duration: Option[Long] = None, status: Option[Boolean] = None)

object JobExecution {
  def parser: RowParser[JobExecution] = {
    // Duration and statut are read as Option, so SQL NULLs become None instead of failing the row.
    long("id") ~ get[DateTime]("execution_timestamp") ~ long("job_id") ~ get[Option[Long]]("duration") ~ get[Option[Boolean]]("statut") map {
      case id ~ date ~ jobId ~ duration ~ status => JobExecution(id, date, jobId, duration, status)
    }
  }

  implicit val writeJobExecution: Writes[JobExecution] = (
    (JsPath \ "id").write[Long] and
    (JsPath \ "date").write[DateTime] and
    (JsPath \ "jobId").write[Long] and
    (JsPath \ "duration").writeNullable[Long] and
    (JsPath \ "status").writeNullable[Boolean])(unlift(JobExecution.unapply))
}
