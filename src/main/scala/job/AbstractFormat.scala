package job

import dao.itf.JobExecutionDao
import fr.aquasys.rabbitmq.api.{LogUtil, Producer}
import model.{Job, JobExecution}
import org.joda.time.DateTime
import play.api.libs.json.{JsObject, Json}

/**
 * Runs a job: records a running execution and hands the job's parameters to the engine that the
 * parameters' routing key names.
 */
object AbstractFormat extends Producer {

  def execute(id: Long, job: Job)(implicit jobExecutionDao: JobExecutionDao): Unit = job.parameters match {
    case Some(parameters) =>
      val params = Json.parse(parameters).as[JsObject]
      val routingKey = (params \ "routingKey").as[String]
      jobExecutionDao.insert(JobExecution(0, new DateTime(), id)).foreach(executionId => {
        LogUtil.info(s"Execution $executionId of job $id")
        sendTopic(routingKey, (params + ("jobExecutionId" -> Json.toJson(executionId))).toString)
      })
    case None =>
      LogUtil.error(s"Job $id has no parameters, it is not run")
  }
}
