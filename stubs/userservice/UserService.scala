// Stand-in for the user service, another program: answers the user RPC from a JSON file of users,
// {"login": ..., "isAdmin": true} for an administrator, and {"error": 404} for an unknown login.
package userservice

import java.io.FileInputStream

import fr.aquasys.rabbitmq.api.RPC
import fr.aquasys.rabbitmq.api.constant.UserRouting
import play.api.libs.json.{JsObject, JsValue, Json}

class UserService(users: Seq[JsObject]) extends RPC {
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (UserRouting.USER_RPC, UserRouting.USER_EXCHANGE, Seq(((message: JsValue) =>
      (message \ "login").asOpt[String].flatMap(login => users.find(user => (user \ "login").asOpt[String].contains(login)))
        .getOrElse(Json.obj("error" -> 404)).toString, UserRouting.USER_READ, None)))
}

object UserService {
  /**
   * The users file is the first argument, else USERS_FILE, else stubs/users.json.
   */
  def main(args: Array[String]): Unit = {
    val path = args.headOption.orElse(sys.env.get("USERS_FILE")).getOrElse("stubs/users.json")
    new UserService(Json.parse(new FileInputStream(path)).as[Seq[JsObject]])
  }
}
