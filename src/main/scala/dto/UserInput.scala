package dto

import play.api.libs.json.{Json, Reads}

/**
 * A user as the user service answers it: "isAdmin" is present only for an administrator, "error"
 * only when the user could not be read.
 */
case class UserInput(isAdmin: Option[Boolean], error: Option[Int])

object UserInput {
  implicit val readUser: Reads[UserInput] = Json.reads[UserInput]
}
