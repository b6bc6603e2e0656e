/*
 * Maps each job type identifier to the routing key string used to dispatch that job, drawing the
 * keys from the integration, referential, alert and export routing constants.
 */
package util

import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.api.constant.{AlertRouting, ExportRouting}
import fr.aquasys.rabbitmq.util.{JobType => JT}

object JobTypeUtil {

  /**
   * Looking up a type with apply throws NoSuchElementException when it has no entry, so callers
   * with arbitrary types should use get. SEQEAU is the only entry given as a literal string rather
   * than a constant.
   */
  val getRoutingKey : Map[String, String] = Map(
    JT.WS_ADES_QUALITO -> INTEGRATION_ADES_SIQ,
    JT.WS_ADES_PIEZO -> INTEGRATION_ADES_SIES,
    JT.CHECK_PIEZO -> INTEGRATION_CHECK_PIEZO,
    JT.SEQEAU -> "integration.seqeau",
    JT.SYNOP -> INTEGRATION_SYNOP,
    JT.HYDRO -> INTEGRATION_HYDRO,
    JT.SURFACE_QUALITOMETER -> INTEGRATION_SURFACE_QUALITOMETER,
    JT.TIDEGAUGE -> INTEGRATION_TIDEGAUGE,
    JT.QUESU -> INTEGRATION_QUESU,
    JT.QUESOUT -> ExportRouting.EXPORT_QESOUT,
    JT.QUESOUT_ACK -> ExportRouting.EXPORT_QESOUT_ACK,
    JT.SEBA -> INTEGRATION_SEBA,
    JT.EDILABO -> INTEGRATION_EDILABO,
    JT.QESOUT_QUALITO -> ExportRouting.EXPORT_QESOUT_QUALITO,
    JT.QESOUT_PIEZO -> ExportRouting.EXPORT_QESOUT_PIEZO,
    JT.QUESU_EXPORT -> ExportRouting.EXPORT_QUESU,
    JT.EDILABO_EXPORT -> ExportRouting.EXPORT_EDILABO,
    JT.INTEGRATION_SCADA -> INTEGRATION_SCADA_PIEZO,
    JT.INTEGRATION_AQUABOX_PIEZO -> INTEGRATION_AQUABOX_PIEZO,
    JT.REFERENCIAL_PARAMETER_PURGE -> PARAMETER_JOB_PURGE,
    JT.ALERT_PLUVIO -> AlertRouting.ALERT_PLUVIO,
    JT.ALERT_HYDRO -> AlertRouting.ALERT_HYDRO,
    JT.ALERT_PIEZO -> AlertRouting.ALERT_PIEZO,
    JT.POST_FACEBOOK -> ExportRouting.EXPORT_JOB_FACEBOOK,
    JT.CITY_CENTERS -> INTEGRATION_CITY_CENTERS,
    JT.INFO_TERRE_BOREHOLES_DEPARTMENT -> INTEGRATION_INFO_TERRE_BOREHOLE_DEPARTMENT,
    JT.CSV_ALL -> INTEGRATION_CSV_ALL,
    JT.PARATRONIC_LNS_XML -> INTEGRATION_PARATRONIC_LNS_XMS,
    JT.MIS_FILES -> INTEGRATION_MIS,
    JT.INTEGRATION_HUBEAU_PIEZOMETRY -> INTEGRATION_HUBEAU_PIEZOMETRY,
    JT.MAIL_UPLOAD_TO_FTP -> INTEGRATION_MAIL_UPLOAD_TO_FTP
  )
}
