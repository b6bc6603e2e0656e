// Stand-in for the messaging library fr.aquasys.rabbitmq (not served): the routing constants used
// here. A topic's routing keys start with the topic's name and a dot.
package fr.aquasys.rabbitmq.api.constant

object JobRouting {
  val JOB_TOPIC = "job"
  val JOB_EXECUTE = "job.execute"
  val JOB_EXECUTION_COMPLETE = "job.execution.complete"

  val JOB_LOG_TOPIC = "joblog"
  val JOB_LOG_CREATED = "joblog.created"

  val JOB_RPC = "job.rpc"
  val JOB_EXCHANGE = "job.exchange"
  val JOB_ALL_READ = "job.all.read"
  val JOB_ALL_FULL_READ = "job.all.full.read"
  val JOB_ALL_BY_TYPE_READ = "job.all.by.type.read"
  val JOB_READ = "job.read"
  val JOB_FULL_READ = "job.full.read"
  val JOB_EXPORT = "job.export"
  val JOB_DELETED = "job.deleted"
  val JOB_UPDATED = "job.updated"
  val JOB_CREATED = "job.created"
  val JOB_EXECUTE_RPC = "job.execute.rpc"
  val JOB_EXECUTION_RUNNING_READ = "job.execution.running.read"
  val JOB_EXECUTION_ALL_READ = "job.execution.all.read"
  val JOB_LOG_ALL_READ = "job.log.all.read"
}

object UserRouting {
  val USER_RPC = "user.rpc"
  val USER_EXCHANGE = "user.exchange"
  val USER_READ = "user.read"
}

object MailRouting {
  val MAIL_SEND = "mail.send"
}

object SSERouting {
  val JOB_COMPLETED = "sse.job.completed"
}

object IntegrationEngineRouting {
  val INTEGRATION_ADES_SIQ = "integration.ades.siq"
  val INTEGRATION_ADES_SIES = "integration.ades.sies"
  val INTEGRATION_CHECK_PIEZO = "integration.check.piezo"
  val INTEGRATION_SYNOP = "integration.synop"
  val INTEGRATION_HYDRO = "integration.hydro"
  val INTEGRATION_SURFACE_QUALITOMETER = "integration.surface.qualitometer"
  val INTEGRATION_TIDEGAUGE = "integration.tidegauge"
  val INTEGRATION_QUESU = "integration.quesu"
  val INTEGRATION_SEBA = "integration.seba"
  val INTEGRATION_EDILABO = "integration.edilabo"
  val INTEGRATION_SCADA_PIEZO = "integration.scada.piezo"
  val INTEGRATION_AQUABOX_PIEZO = "integration.aquabox.piezo"
  val INTEGRATION_CITY_CENTERS = "integration.city.centers"
  val INTEGRATION_INFO_TERRE_BOREHOLE_DEPARTMENT = "integration.info.terre.borehole.department"
  val INTEGRATION_CSV_ALL = "integration.csv.all"
  val INTEGRATION_PARATRONIC_LNS_XMS = "integration.paratronic.lns.xml"
  val INTEGRATION_MIS = "integration.mis"
  val INTEGRATION_HUBEAU_PIEZOMETRY = "integration.hubeau.piezometry"
  val INTEGRATION_MAIL_UPLOAD_TO_FTP = "integration.mail.upload.to.ftp"
}

object ReferencialRouting {
  val PARAMETER_JOB_PURGE = "referencial.parameter.job.purge"
}

object AlertRouting {
  val ALERT_PLUVIO = "alert.pluvio"
  val ALERT_HYDRO = "alert.hydro"
  val ALERT_PIEZO = "alert.piezo"
}

object ExportRouting {
  val EXPORT_QESOUT = "export.qesout"
  val EXPORT_QESOUT_ACK = "export.qesout.ack"
  val EXPORT_QESOUT_QUALITO = "export.qesout.qualito"
  val EXPORT_QESOUT_PIEZO = "export.qesout.piezo"
  val EXPORT_QUESU = "export.quesu"
  val EXPORT_EDILABO = "export.edilabo"
  val EXPORT_JOB_FACEBOOK = "export.job.facebook"
}
