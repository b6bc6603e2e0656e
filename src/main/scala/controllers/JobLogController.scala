package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.{JobExecutionDao, JobLogDao}
import domain.JobLogInput
import fr.aquasys.rabbitmq.api.Topic
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.LogUtil
import model.JobLog
import play.api.libs.json.{JsError, JsPath, JsValue, Json, Reads}
import play.api.libs.ws.WSClient

/**
  * Controller for the log of job's interface
  *
  * @param ws - injection of WSClient
  * @param jobLogDao - instance of JobLogDao
  * @param jobExecutionDao - instance of JobExecutionDao
  * @param logUtil - instance of LogUtil in order to logg info
  */
@Singleton
class JobLogController @Inject()(implicit ws : WSClient, jobLogDao : JobLogDao, jobExecutionDao:JobExecutionDao,
                                 logUtil : LogUtil) extends Topic {

  /**
   * Returns the topic name with its handler; only JOB_LOG_CREATED is acted on.
   */
  override def initTopic() : (String, (String, JsValue) => Unit) =
    (JobRouting.JOB_LOG_TOPIC, (routingKey : String, message : JsValue) => {
      routingKey match {
        case JobRouting.JOB_LOG_CREATED =>
          create(message)
        case _ =>
          // Messages with any other routing key are logged and dropped, without a reply.
          logUtil.error(s"Bad routing key : $routingKey")
      }
    })

  /**
   * Reads only "executionId", as a Long.
   */
  val logRead: Reads[Long] = (JsPath \ "executionId").read[Long]

  /**
    * Insert job log to database
    *
    * @param message Minimum, must contain execution of the job and a comment(log)
    */
  @Deprecated
  def create(message: JsValue): Unit = {

    // Returns Unit, so a validation failure or a failed insert is only visible in the log.
    message.validate[JobLogInput](JobLogInput.readJobLog).fold(
      error => {
        logUtil.error("Error validate Json to created job log :\n" + JsError.toJson(error).toString())
      },
      jobLogInput => jobLogDao.insert(JobLog.parseJobLogInput(jobLogInput)) match {
        // The generated id is not used; Some only confirms the insert.
        case Some(id) =>
          logUtil.info(s"Log for job execution ${jobLogInput.executionId} created")
        case None =>
          logUtil.error(s"Error to insert log for job execution ${jobLogInput.executionId}")
      }
    )
  }

  /**
    * Get logs of a specified job execution, except the "file_processed" ones
    *
    * @param message - get logs of job execution with this json inside
    * @return sequence of JSON objects
    */
  def getAllLogs(message: JsValue): String = {
    message.validate[Long](logRead).fold(
      error => {
        logUtil.error("Error validate Json to get job logs :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      executionId => {
        logUtil.info("Get job logs for job : " + executionId)
        // Exact string match, so comments differing in case or whitespace from "file_processed"
        // are kept. Failure yields {"error":400} as a string.
        Json.toJson(jobLogDao.getByJobExecutionId(executionId).filter(jL => jL.comment != "file_processed"))
          .toString()
      }
    )
  }

}
