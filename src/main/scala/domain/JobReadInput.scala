/*
 * JSON readers pull request fields out as tuples, a lone user name or an execution id, rather than
 * building the case class.
 */
package domain

import play.api.libs.json.Reads
import play.api.libs.functional.syntax._
import play.api.libs.json.JsPath

case class JobReadInput(id: Long, user: String)

object JobReadInput {
  /**
   * Fails with a JsError if either key is missing or has the wrong type.
   */
  val defaultReads: Reads[(Long, String)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "user").read[String])
    .tupled

  val jobTypeRead: Reads[(String, String)] = (
    (JsPath \ "jobType").read[String] and
      (JsPath \ "user").read[String])
    .tupled

  val userRead: Reads[String] = (JsPath \ "user").read[String]
  
  val executionRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]
}
