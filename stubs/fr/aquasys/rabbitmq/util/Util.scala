// Stand-in for the messaging library fr.aquasys.rabbitmq (not served): its utilities used here.
package fr.aquasys.rabbitmq.util

import fr.aquasys.rabbitmq.api.Producer
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.Json

class LogUtil {
  def info(message: String): Unit = fr.aquasys.rabbitmq.api.LogUtil.info(message)

  def error(message: String): Unit = fr.aquasys.rabbitmq.api.LogUtil.error(message)

  def debug(message: String): Unit = fr.aquasys.rabbitmq.api.LogUtil.debug(message)
}

object DateUtil {
  def format(pattern: String, date: DateTime): String = DateTimeFormat.forPattern(pattern).print(date)
}

/**
 * Pushes a message to a user's browser: publishes it with the login on the topic exchange.
 */
class SSEUtil extends Producer {
  def send(routingKey: String, message: String, login: String): Unit =
    sendTopic(routingKey, Json.obj("message" -> message, "login" -> login).toString)
}

object JobType {
  val WS_ADES_QUALITO = "wsAdesQualito"
  val WS_ADES_PIEZO = "wsAdesPiezo"
  val CHECK_PIEZO = "checkPiezo"
  val SEQEAU = "seqeau"
  val SYNOP = "synop"
  val HYDRO = "hydro"
  val SURFACE_QUALITOMETER = "surfaceQualitometer"
  val TIDEGAUGE = "tidegauge"
  val QUESU = "quesu"
  val QUESOUT = "quesout"
  val QUESOUT_ACK = "quesoutAck"
  val SEBA = "seba"
  val EDILABO = "edilabo"
  val QESOUT_QUALITO = "qesoutQualito"
  val QESOUT_PIEZO = "qesoutPiezo"
  val QUESU_EXPORT = "quesuExport"
  val EDILABO_EXPORT = "edilaboExport"
  val INTEGRATION_SCADA = "integrationScada"
  val INTEGRATION_AQUABOX_PIEZO = "integrationAquaboxPiezo"
  val REFERENCIAL_PARAMETER_PURGE = "referencialParameterPurge"
  val ALERT_PLUVIO = "alertPluvio"
  val ALERT_HYDRO = "alertHydro"
  val ALERT_PIEZO = "alertPiezo"
  val POST_FACEBOOK = "postFacebook"
  val CITY_CENTERS = "cityCenters"
  val INFO_TERRE_BOREHOLES_DEPARTMENT = "infoTerreBoreholesDepartment"
  val CSV_ALL = "csvAll"
  val PARATRONIC_LNS_XML = "paratronicLnsXml"
  val MIS_FILES = "misFiles"
  val INTEGRATION_HUBEAU_PIEZOMETRY = "integrationHubeauPiezometry"
  val MAIL_UPLOAD_TO_FTP = "mailUploadToFtp"
}
