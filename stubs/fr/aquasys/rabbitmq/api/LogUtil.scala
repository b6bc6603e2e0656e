// Stand-in for the messaging library fr.aquasys.rabbitmq (not served): its logger.
package fr.aquasys.rabbitmq.api

import play.api.Logger

object LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)

  def debug(message: String): Unit = logger.debug(message)
}
