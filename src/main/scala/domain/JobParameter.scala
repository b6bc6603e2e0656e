/*
 * Reads JSON with an optional "emails" string list; a missing key gives None.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class JobParameter(emails: Option[Seq[String]])

object JobParameter {
  implicit val readJobParameter: Reads[JobParameter] = Json.reads[JobParameter]
}
