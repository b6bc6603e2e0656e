/*
 * Connects the job service to RabbitMQ messaging through two tables. The topic handler sends
 * one-way messages to job execution or completion according to their routing key. The RPC table
 * maps each request routing key to a controller function that returns a String reply. The three
 * controllers are implicit constructor parameters, so they can also be supplied implicitly within
 * the class.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain._
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{RPC, Topic}
import play.api.libs.json.JsValue

@Singleton
class JobServiceController @Inject() (implicit jobExecutionController: JobExecutionController,
                                      jobLogController: JobLogController,
                                      jobController: JobController) extends Topic with RPC {

  /**
   * Returns the topic name paired with a callback that receives each message's routing key and
   * JSON body.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) = {
    (JobRouting.JOB_TOPIC,
      (routingKey, message) => routingKey match {
        case JobRouting.JOB_EXECUTE => jobController.execute(message)
        case JobRouting.JOB_EXECUTION_COMPLETE => jobController.complete(message)
        // An unknown routing key is only logged, so a stray message does not raise an exception in
        // the callback.
        case _ =>
          logUtil.error("Bad routing key : " + routingKey)
      })
  }

  /**
   * Each entry pairs a JSON-to-String handler with its routing key and the Class of a matching
   * read or input object. JOB_EXECUTE_RPC reaches the same execute as the JOB_EXECUTE topic
   * message, but with a reply.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = {
    (JobRouting.JOB_RPC, JobRouting.JOB_EXCHANGE, Seq(
      (jobController.getAll, JobRouting.JOB_ALL_READ, Some(JobReadInput.userRead.getClass)),
      (jobController.getFullJobs, JobRouting.JOB_ALL_FULL_READ, Some(JobReadInput.userRead.getClass)),
      (jobController.getJobsByType, JobRouting.JOB_ALL_BY_TYPE_READ, Some(JobReadInput.jobTypeRead.getClass)),
      (jobController.get, JobRouting.JOB_READ, Some(JobReadInput.defaultReads.getClass)),
      (jobController.getFullJob, JobRouting.JOB_FULL_READ, Some(JobReadInput.defaultReads.getClass)),
      (jobController.export, JobRouting.JOB_EXPORT, Some(JobReadInput.defaultReads.getClass)),
      (jobController.delete, JobRouting.JOB_DELETED, Some(JobReadInput.defaultReads.getClass)),
      (jobController.update, JobRouting.JOB_UPDATED, Some(JobInput.getClass)),
      (jobController.create, JobRouting.JOB_CREATED, Some(JobInput.getClass)),
      (jobController.execute, JobRouting.JOB_EXECUTE_RPC, Some(JobReadInput.defaultReads.getClass)),
      (jobExecutionController.getRunningExecutions, JobRouting.JOB_EXECUTION_RUNNING_READ, Some(JobReadInput.defaultReads.getClass)),
      (jobExecutionController.getExecutions, JobRouting.JOB_EXECUTION_ALL_READ, Some(jobExecutionController.jobRead.getClass)),
      (jobLogController.getAllLogs, JobRouting.JOB_LOG_ALL_READ, Some(jobLogController.logRead.getClass))
    ))
  }
}
