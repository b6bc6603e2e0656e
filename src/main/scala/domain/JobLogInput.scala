/*
 * Models an incoming job log entry and reads it from JSON.
 */
package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

case class JobLogInput(executionId : Long, comment: String, value: String, station: String, date:Long)

object JobLogInput {
  /**
   * Every field is required; a missing or mistyped one fails the read with a JsError.
   */
  implicit val readJobLog: Reads[JobLogInput] = (
    (JsPath \ "executionId").read[Long] and
      (JsPath \ "comment").read[String] and
      (JsPath \ "value").read[String] and
      (JsPath \ "station").read[String] and
      (JsPath \ "date").read[Long]
    ) (JobLogInput.apply _)
}
