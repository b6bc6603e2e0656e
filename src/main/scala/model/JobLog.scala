/*
 * Models one job log entry and converts it three ways: from a JobLogInput, from a database row
 * through an Anorm parser, and to JSON through a Play Writes. Both the parser and the writer
 * combine fields in the case class's order.
 */
package model

import anorm.{ RowParser, SqlParser }
import domain.JobLogInput
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{ JsPath, Writes }

case class JobLog(id: Long,
                  comment: String,
                  value: String,
                  date: DateTime,
                  station: String,
                  jobExecutionId: Long)

object JobLog {

  val CREATION_STATION = "creation_station"
  val START_DATA = "start_data"
  val END_DATA = "end_data"
  val START_CALL_WS = "start_call_ws"
  val END_CALL_WS = "end_call_ws"
  val VOLUME = "volume"
  val VOLUME_ANALYSIS = "volume_analysis"
  val VOLUME_SAMPLES = "volume_samples"
  val ERROR = "error"

  def parseJobLogInput(input: JobLogInput): JobLog =
    // The id is fixed at 0 here; only parser fills it from the id column.
    JobLog(
      id = 0L,
      comment = input.comment,
      value = input.value,
      date = new DateTime(input.date),
      station = input.station,
      jobExecutionId = input.executionId
    )

  /**
   * Column names differ from field names: commentaire becomes comment, valeur becomes value,
   * execution_timestamp becomes date. A missing or null column fails the row.
   */
  def parser: RowParser[JobLog] = {
    import anorm.~

    (SqlParser.long("id") ~
      SqlParser.get[String]("commentaire") ~
      SqlParser.get[String]("valeur") ~
      SqlParser.get[DateTime]("execution_timestamp") ~
      SqlParser.get[String]("station") ~
      SqlParser.get[Long]("job_execution_id")).map {

        case id ~ comment ~ value ~ date ~ station ~ jobExecutionId =>
          JobLog(id = id,
            comment = comment,
            value = value,
            date = date,
            station = station,
            jobExecutionId = jobExecutionId)
      }

  }

  /**
   * JSON keys follow the field names, not the column names; the date is written through the
   * imported JodaWrites.
   */
  implicit val writeJobLog: Writes[JobLog] = (
    (JsPath \ "id").write[Long] and
    (JsPath \ "comment").write[String] and
    (JsPath \ "value").write[String] and
    (JsPath \ "date").write[DateTime] and
    (JsPath \ "station").write[String] and
    (JsPath \ "jobExecutionId").write[Long]
  )(unlift(JobLog.unapply))

}
