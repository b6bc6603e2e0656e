package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.JobExecutionDao
import domain.JobReadInput
import dto.UserInput
import fr.aquasys.rabbitmq.util.LogUtil
import model.JobExecution
import play.api.libs.json.{JsError, JsPath, JsSuccess, JsValue, Json, Reads}
import rpc.UserDao

/**
  * Controller for the execution of job's interface
  *
  * @param jobExecutionDao - instance of jobExecutionDao
  * @param logUtil - instance of LogUtil in order to logg info
  */
@Singleton
class JobExecutionController @Inject()(implicit jobExecutionDao : JobExecutionDao, logUtil : LogUtil,
                                       userDao: UserDao) {

  /**
   * Only the "jobId" field is read, as a Long; other fields are ignored.
   */
  val jobRead: Reads[Long] = (JsPath \ "jobId").read[Long]

  /**
    * Get executions of job
    *
    * @param message - JSON containing the job id
    * @return sequence of JSON objects
    */
  def getExecutions(message: JsValue): String = {
    // Errors are returned as a JSON string {"error":400}, never thrown, so callers must inspect
    // the body.
    message.validate[Long](jobRead) match {
      case s: JsSuccess[Long] =>
        logUtil.info("Get job executions for job : " + s.get)
        Json.toJson(jobExecutionDao.getByJobId(s.get)).toString()
      case e: JsError =>
        logUtil.error("Error validate Json to get job executions :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400).toString()
    }
  }

  /**
    * Get unfinished job executions, for given job
    *
    * @param message Minimum, must contain job id and user login
    * @return JSON array of running job executions, or an error object if any problem occurs
    */
  def getRunningExecutions(message: JsValue): String = {

    // The reads yield a (jobId, user login) pair; failing validation gives 400 before any user
    // lookup.
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error("Error validate Json to get job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      { case (jobId, user) =>

        val authorization: UserInput = userDao.get(user)

        // Any error from the user lookup gives 403, and the executions are then never queried.
        if (authorization.error.isDefined) {
          logUtil.info("Error on get job after return error on get user with login : " + user)
          Json.obj("error" -> 403).toString()
        }else{
          Json.toJson(jobExecutionDao.getRunningExecutions(jobId)).toString()
        }
      }
    )
  }
}
