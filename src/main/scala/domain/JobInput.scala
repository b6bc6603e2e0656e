package domain

import play.api.libs.json.{JsObject, Json, Reads, Writes}

case class JobInput(id: Option[Long], name: Option[String], description: Option[String], cron: Option[String],
                    parameters: Option[JsObject], jobType: Option[String], user: Option[String])

object JobInput {
  /**
   * Every key is optional, but a key of the wrong type fails the whole read.
   */
  implicit val readJob: Reads[JobInput] = Json.reads[JobInput]

  implicit val writeJob: Writes[JobInput] = Json.writes[JobInput]
}
