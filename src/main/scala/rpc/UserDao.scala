/*
 * Asks the user service over RPC about a login and reads the reply as a UserInput. When no reply
 * comes in time, it returns an error of 504 instead of throwing.
 */
package rpc

import dto.UserInput
import fr.aquasys.rabbitmq.api.RPCClient
import fr.aquasys.rabbitmq.api.constant.UserRouting
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json.Json

/**
 * Reads a user from the user service over RPC.
 */
@Singleton
class UserDao @Inject()(logUtil: LogUtil) {

  def get(login: String): UserInput =
    RPCClient.call(UserRouting.USER_EXCHANGE, UserRouting.USER_READ, Json.obj("login" -> login).toString) match {
      case Some(reply) => Json.parse(reply).as[UserInput]
      case None =>
        logUtil.error(s"No answer from the user service for login : $login")
        UserInput(None, Some(504))
    }
}
