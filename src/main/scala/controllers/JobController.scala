/*
 * Answers job-management messages carried as JSON and replies with a JSON string holding either
 * the result or an object of the form {"error": code}. Each public method validates the JsValue
 * with a JobInput or JobReadInput reader, then asks userDao about the login: an administrator flag
 * opens every job, otherwise only jobs found for that login. Creating, updating and deleting a job
 * also update ScheduledJobs after the database write. export builds an XLS workbook of recent
 * executions in memory. complete, called when an execution ends, marks it complete, pushes a
 * server-sent event to the job's login and mails error reports through the inherited Producer.
 */
package controllers

import java.io.ByteArrayOutputStream

import dao.itf._
import domain.{JobInput, JobParameter, JobReadInput}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import fr.aquasys.rabbitmq.util.{DateUtil, LogUtil, SSEUtil}
import javax.inject.{Inject, Singleton}
import job.AbstractFormat
import model.{Job, JobLog}
import org.apache.poi.hssf.usermodel._
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.util.CellRangeAddress
import play.api.db.Database
import play.api.libs.json._
import play.api.libs.ws._
import rpc.UserDao
import _root_.util.{JobTypeUtil, ScheduledJobs}

import scala.collection.mutable.ListBuffer

/**
 * The class keeps no mutable state of its own beyond locals in each call, so the single instance
 * shares only the injected DAOs and utilities.
 */
@Singleton
class JobController @Inject()(implicit ws: WSClient,
                              jobDao: JobDao,
                              jobExecutionDao: JobExecutionDao,
                              jobLogDao: JobLogDao,
                              jobExecutionController : JobExecutionController,
                              jobLogController: JobLogController,
                              database: Database,
                              logUtil: LogUtil,
                              userDao: UserDao,
                              sieauParametersDao: SieauParametersDao,
                              sse: SSEUtil) extends Producer {
  /**
   * Replies with the inserted job and its database id, 400 when the message does not match
   * JobInput.readJob, or 500 when the insert yields no id.
   */
  def create(message: JsValue): String = {
    message.validate[JobInput](JobInput.readJob).fold(
      error => {
        logUtil.error(s"Error validate Json to create job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      jobInput => {
        // The stored parameters string exists only when both jobType and parameters are given,
        // otherwise it is None. It starts from jobType and the routing key JobTypeUtil derives
        // from it, and deepMerge lets same-named keys in the client's parameters win.
        val parameters = for {
          jType <- jobInput.jobType
          p <- jobInput.parameters
        } yield Json.obj("jobType" -> jType, "routingKey" -> JobTypeUtil.getRoutingKey(jType)).deepMerge(p).toString
        // Id 0 is a placeholder: the id returned by insert replaces it in the reply and is the key
        // handed to ScheduledJobs.
        val job = Job(0, jobInput.name, jobInput.description, jobInput.cron, parameters, jobInput.jobType, jobInput.user)
        jobDao.insert(job) match {
          case Some(id) =>
            logUtil.info(s"Insert job : ${job.name}")
            // Scheduling happens only after the row exists, so the scheduler is keyed by a real
            // id.
            ScheduledJobs.insert(id, job)(database, jobExecutionDao)
            Json.toJson(job.copy(id = id)).toString
          case _ =>
            logUtil.error("Error to insert job")
            Json.obj("error" -> 500).toString
        }
      }
    )
  }

  /**
   * Replies 200 after writing and 400 on invalid input. It replies 404 when no id was sent or when
   * the job is neither owned by the user nor visible to an administrator. The result of
   * jobDao.update is not checked.
   */
  def update(message: JsValue): String = {
    message.validate[JobInput](JobInput.readJob).fold(
      error => {
        logUtil.error(s"Error validate Json to update job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      jobInput => {
        // A missing user is looked up as the empty login, which findForUser treats like any other
        // login.
        jobInput.id.flatMap(id => findForUser(id, jobInput.user.getOrElse(""))) match {
          case Some(job) =>
            val parameters = for {
              jType <- jobInput.jobType
              p <- jobInput.parameters
            } yield Json.obj("jobType" -> jType, "routingKey" -> JobTypeUtil.getRoutingKey(jType)).deepMerge(p).toString
            // The id comes from the stored job and every other editable field from the message.
            // login is set to the requesting user, so an administrator editing another user's job
            // becomes its login.
            val newJob = job.copy(name = jobInput.name, description = jobInput.description, cron = jobInput.cron,
              parameters = parameters, jobType = jobInput.jobType, login = jobInput.user)
            jobDao.update(newJob)
            logUtil.info(s"Update job ${newJob.id} for user ${jobInput.user}")
            // Rescheduled from newJob so that a changed cron reaches ScheduledJobs.
            ScheduledJobs.update(newJob)(database, jobExecutionDao)
            Json.obj("status" -> 200).toString
          case _ =>
            logUtil.error(s"Job ${jobInput.name} not found for user ${jobInput.user}")
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
   * Replies 200 whenever the message parses, whatever was or was not deleted; the outcome only
   * reaches the log.
   */
  def delete(message: JsValue): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error(s"Error validate Json to delete job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      result => {
        val jobId = result._1
        val user = result._2

        // The logs of each execution are removed first, and only when the job is found for this
        // user, so rows referencing executions go before the executions themselves.
        val owned = jobDao.find(jobId, user).isDefined
        if (owned) jobExecutionDao.getByJobId(jobId).foreach(execution => jobLogDao.deleteByJobExecutionId(execution.id))

        // If the user owns the job but deleteByJobId reports nothing removed, the job row and its
        // schedule stay and only a debug line is written. Otherwise jobDao.delete, scoped by user,
        // decides: false logs an error, and true also drops the job from ScheduledJobs.
        if(owned && !jobExecutionDao.deleteByJobId(jobId)) {
          logUtil.debug("No execution to delete")
        } else if (!jobDao.delete(jobId, user)) {
          logUtil.error("No job to delete")
        } else {
          logUtil.info(s"Delete job : $jobId")
          ScheduledJobs.delete(jobId)
        }

        Json.obj("status" -> 200).toString
      }
    )
  }

  /**
   * Replies 403 when the user lookup returns an error. An administrator gets the job by id alone,
   * other users only when it is found with their login, and anything else gets 404.
   */
  def get(message: JsValue): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      result => {
        val jobId = result._1
        val user = result._2

        val authorization = userDao.get(user)
        if (authorization.error.isDefined) {
          logUtil.info(s"Error on get job after return error on get user with login : $user")
          Json.obj("error" -> 403).toString
        } else if (authorization.isAdmin.isDefined) {
          jobDao.findId(jobId) match {
            case Some(job) =>
              logUtil.info(s"Job found with all access and jobId : $jobId")
              Json.toJson(job).toString
            case _ =>
              logUtil.info(s"No job found with all access and jobId : $jobId")
              Json.obj("error" -> 404).toString
          }
        } else {
          jobDao.find(jobId, user) match {
            case Some(job) =>
              logUtil.info(s"Job found with user :$user and jobId : $jobId")
              Json.toJson(job).toString
            case _ =>
              logUtil.info(s"No job found with user :$user and jobId : $jobId")
              Json.obj("error" -> 404).toString
          }
        }
      }
    )
  }

  /**
   * Builds an XLS file of the job's newest executions, with one block of columns per execution and
   * one row per station. Replies 404 when a non-administrator does not own the job, 204 when it
   * has no executions and 400 on invalid input; the bytes go under file.content.
   */
  def export(message: JsValue): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads) match {
      case JsSuccess(idAndUser, _) =>
        val id = idAndUser._1
        val user = idAndUser._2
        val executions = jobExecutionDao.getByJobId(id)
        // Unlike get, an error from the user lookup gets no separate reply here: only the isAdmin
        // flag and ownership decide access.
        if (userDao.get(user).isAdmin.isEmpty && jobDao.find(id, user).isEmpty) {
          Json.obj("error" -> 404).toString
        } else if (executions.length == 0) {
          Json.obj("error" -> 204).toString
        } else {
          val byteOut = new ByteArrayOutputStream()
          val workbook = new HSSFWorkbook()

          // Worksheet
          val worksheet: HSSFSheet = workbook.createSheet("Executions")

          // Style
          val cellStyle = workbook.createCellStyle()
          val createHelper = workbook.getCreationHelper
          // Date cells use this day/month/year hour:minute pattern and are centred; centerStyle
          // only centres the execution titles.
          cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy h:mm"))
          cellStyle.setAlignment(CellStyle.ALIGN_CENTER)
          val centerStyle = workbook.createCellStyle()
          centerStyle.setAlignment(CellStyle.ALIGN_CENTER)

          // Header
          val rowJob: HSSFRow = worksheet.createRow(0)
          val cellJob: HSSFCell = rowJob.createCell(0)
          cellJob.setCellValue(s"Traitement d'intégration n° : $id")

          val row0: HSSFRow = worksheet.createRow(1)
          val row1: HSSFRow = worksheet.createRow(2)
          val row2: HSSFRow = worksheet.createRow(3)
          // counterCellDate is the first column of the next execution block; column 0 is left for
          // station names.
          var counterCellDate = 1
          var counterRowStation = 4

          // Logs are gathered from every execution of the job, including those beyond the 25
          // shown, so a station gets a row when it has logs in any execution.
          val logs = new ListBuffer[JobLog]()

          executions.foreach(execution => {
            logs ++= jobLogDao.getByJobExecutionId(execution.id)
          })

          // Keeps the 25 executions with the highest ids, highest first, and pairs each with its
          // starting column. Example: the first block starts at column 1, the next at 10 and the
          // third at 19, since each block advances 9 columns.
          val executionTables = executions.sortBy(_.id).reverse.take(25).map(execution => {

            // The pair is built before counterCellDate advances, so each execution keeps its own
            // starting column.
            val value = (execution, counterCellDate)

            val cellExecution = row0.createCell(counterCellDate)
            cellExecution.setCellValue(s"Exécution n° : ${execution.id}")
            cellExecution.setCellStyle(centerStyle)
            val cellDate = row1.createCell(counterCellDate)
            cellDate.setCellValue(execution.date.toDate)
            cellDate.setCellStyle(cellStyle)

            // Rows 1 and 2 are merged across nine columns, from the block start to start + 8; with
            // a start of 1 that is columns 1 to 9. The header row below labels eight of those
            // nine.
            worksheet.addMergedRegion(new CellRangeAddress(1, 1, counterCellDate, counterCellDate + 8))
            worksheet.addMergedRegion(new CellRangeAddress(2, 2, counterCellDate, counterCellDate + 8))

            row2.createCell(counterCellDate).setCellValue("Erreur")
            row2.createCell(counterCellDate + 1).setCellValue("Création")
            row2.createCell(counterCellDate + 2).setCellValue("Nombre de prélèvements")
            row2.createCell(counterCellDate + 3).setCellValue("Nombre d'analyses")
            row2.createCell(counterCellDate + 4).setCellValue("Date de début des données intégrées")
            row2.createCell(counterCellDate + 5).setCellValue("Date de fin des données intégrées")
            row2.createCell(counterCellDate + 6).setCellValue("Date de début de la recherche")
            row2.createCell(counterCellDate + 7).setCellValue("Date de fin de la recherche")

            // Advancing by 9 matches the merged width, so blocks never overlap.
            counterCellDate = counterCellDate + 9

            value
          })

          // One sheet row per distinct station value, in the grouping map's iteration order; l._1
          // is the station and l._2 its logs across all executions.
          for(l <- logs.groupBy(log => log.station)) {

            val rowStation: HSSFRow = worksheet.createRow(counterRowStation)
            val cellStation = rowStation.createCell(0)
            cellStation.setCellValue(l._1)

            executionTables.foreach(e => {
              // For each shown execution, the first ERROR log writes its value in the block's
              // first column, and the first CREATION_STATION log marks the next column with x.
              l._2.find(log => log.comment.equals(JobLog.ERROR) && log.jobExecutionId == e._1.id)
                .foreach(log => rowStation.createCell(e._2).setCellValue(log.value))

              l._2.find(log => log.comment.equals(JobLog.CREATION_STATION) && log.jobExecutionId == e._1.id)
                .foreach(_ => rowStation.createCell(e._2 + 1).setCellValue("x"))

              // Each comment kind is paired with its offset inside the execution block, matching
              // the header labels at start + 2 to start + 7.
              val comments = List((JobLog.VOLUME_SAMPLES, 2), (JobLog.VOLUME_ANALYSIS, 3), (JobLog.START_DATA, 4),
                (JobLog.END_DATA, 5), (JobLog.START_CALL_WS, 6), (JobLog.END_CALL_WS, 7))

              // Each log of this station and execution whose comment is in the list writes its
              // value at start plus offset; when several logs share a comment, later ones
              // overwrite the same cell.
              l._2.foreach(jobLog => {
                comments.find(c => c._1.equals(jobLog.comment) && jobLog.jobExecutionId == e._1.id)
                  .foreach(comment => rowStation.createCell(e._2 + comment._2).setCellValue(jobLog.value))
              })
            })

            counterRowStation = counterRowStation + 1
          }

          // The whole workbook is serialised into memory; closing a ByteArrayOutputStream does not
          // stop toByteArray from reading it afterwards.
          workbook.write(byteOut)

          byteOut.close()

          logUtil.info(s"Export integration$id.xls for job : $id and for user $user")

          // The filename embeds the job id, for example integration42.xls for job 42.
          Json.obj("file" -> Json.obj("filename" -> s"integration$id.xls", "content" -> byteOut.toByteArray)).toString
        }
      case error: JsError =>
        logUtil.error(s"Error validate Json to export xls job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
    }
  }

  /**
   * Lists the jobs of a login, or every job for an administrator. An error from the user lookup
   * yields an empty JSON array rather than an error code; invalid input yields 400.
   */
  def getAll(message: JsValue): String = {
    message.validate[String](JobReadInput.userRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get all jobs :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      login => {
        val authorization = userDao.get(login)
        if (authorization.error.isDefined) {
          logUtil.info(s"Error on get all jobs after return error on get user with login : $login")
          Json.toJson(Seq.empty[JobInput]).toString
        } else {
          val jobs =
            if (authorization.isAdmin.isDefined) {
              jobDao.getAll()
            } else {
              jobDao.find(login)
            }
          Json.toJson(jobs).toString
        }
      }
    )
  }

  /**
   * Works like getAll, but also returns every execution of the listed jobs, fetched in one
   * getByJobIds call, under jobs and executions.
   */
  def getFullJobs(message: JsValue): String = {

    message.validate[String](JobReadInput.userRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get all jobs :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      login => {
        val authorization = userDao.get(login)
        if (authorization.error.isDefined) {
          logUtil.info(s"Error on get all jobs after return error on get user with login : $login")
          Json.toJson(Seq.empty[JobInput]).toString
        } else {
          val jobs =
            if (authorization.isAdmin.isDefined) {
              jobDao.getAll()
            } else {
              jobDao.find(login)
            }
          val jobIds = jobs.map(_.id)
          val executions = jobExecutionDao.getByJobIds(jobIds)
          Json.obj(
            "jobs" -> Json.toJson(jobs),
            "executions" -> Json.toJson(executions)
          ).toString
        }
      }
    )
  }

  /**
   * The tuple is read as (job type, login). Administrators get every job of that type, other users
   * only their own jobs of that type.
   */
  def getJobsByType(message : JsValue): String = {
    message.validate[(String, String)](JobReadInput.jobTypeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get all jobs :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        val authorization = userDao.get(read._2)
        if (authorization.error.isDefined) {
          logUtil.info(s"Error on get all jobs after return error on get user with login : ${read._2}")
          Json.toJson(Seq.empty[JobInput]).toString
        } else {
          val jobs =
            if (authorization.isAdmin.isDefined) {
              jobDao.getAllByType(read._1)
            } else {
              jobDao.findByType(read._1, read._2)
            }
          Json.toJson(jobs).toString
        }
      }
    )
  }

  /**
   * Returns the job with its executions and their logs in one object. It has the same 403, 404 and
   * 400 outcomes as get.
   */
  def getFullJob(message: JsValue): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      result => {
        val jobId = result._1
        val user = result._2
        val authorization = userDao.get(user)
        if (authorization.error.isDefined) {
          logUtil.info(s"Error on get job after return error on get user with login : $user")
          Json.obj("error" -> 403).toString
        } else {
          val job =
            if (authorization.isAdmin.isDefined) {
              jobDao.findId(jobId)
            } else {
              jobDao.find(jobId, user)
            }

          job match {
            case Some(job) =>
              // Logs are fetched by the ids of this job's executions only.
              val executions = jobExecutionDao.getByJobIds(Seq(job.id))
              val executionIds = executions.map(_.id)
              val logs = jobLogDao.getLogsByExecutionIds(executionIds)
              Json.obj(
                "job" -> Json.toJson(job),
                "executions" -> Json.toJson(executions),
                "logs" -> Json.toJson(logs)
              ).toString
            case _ =>
              Json.obj("error" -> 404).toString
          }

        }
      }
    )
  }

  /**
   * Starts a run unless one is already running: 423 when getRunningExecutions finds any, 404 when
   * the job is not visible to the user, and 400 on invalid input. The reply's execution field
   * holds job.id.
   */
  def execute(message: JsValue): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error(s"Error validate Json to execute job :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      result => {
        val jobId = result._1
        val user = result._2
        // The running check comes before the access check, so any caller of a job with a running
        // execution receives 423.
        val runningExecutions = jobExecutionDao.getRunningExecutions(jobId)
        if(runningExecutions.isEmpty) {
          findForUser(jobId, user) match {
            case Some(job) =>
              logUtil.info(s"Execute job $jobId for user $user")
              // The job and jobExecutionDao are handed to AbstractFormat.execute; its result is
              // not used here.
              AbstractFormat.execute(job.id, job)(jobExecutionDao)
              Json.obj("execution" -> job.id).toString
            case _ =>
              logUtil.error(s"Job $jobId not found for user $user")
              Json.obj("error" -> 404).toString
          }
        } else {
          logUtil.error(s"An execution of the job $jobId is already running. Try to relaunch it later!")
          Json.obj("error" -> 423).toString
        }
      }
    )
  }

  /** The job, when the user is an administrator or its owner. */
  private def findForUser(jobId: Long, user: String): Option[Job] =
    if (userDao.get(user).isAdmin.isDefined) jobDao.findId(jobId) else jobDao.find(jobId, user)

  /**
   * Publishes an HTML mail request as JSON on the mail routing key through the inherited
   * sendTopic; the subject carries the execution number.
   */
  private def sendMail(email: String, message: String, executionId: Long): Unit = {
    val body = Json.obj(
      "message" -> message,
      "subject" -> s"Job Execution n°$executionId",
      "from" -> "contact@sender.example",
      "to" -> email,
      "isHtml" -> true
    )
    sendTopic(MailRouting.MAIL_SEND, body.toString())
  }

  /**
   * Fills the mail template resource. String.replace substitutes each placeholder wherever it
   * appears. A support parameter that is missing or has no value becomes an empty string, as does
   * an unset APPLICATION_URL.
   */
  private def getMailContent(content: String, executionId: Long, executionName: String): String = {
    val parameters = sieauParametersDao.getAll()
    val template = scala.io.Source.fromURL(getClass.getResource("/template-mail.html"))
    // Template lines are joined with no separator, and the source is closed in finally even when
    // reading or a replacement throws.
    try template.getLines().mkString("")
      .replace("{content}", content)
      .replace("{executionNum}", executionId.toString)
      .replace("{executionName}", executionName)
      .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
      .replace("{supportEmail}", parameters.find(_.parameter == "supportMailAddress").flatMap(_.value).getOrElse(""))
      .replace("{supportAddress}", parameters.find(_.parameter == "companyAddress").flatMap(_.value).getOrElse(""))
      .replace("{supportPhone}", parameters.find(_.parameter == "supportPhoneNumber").flatMap(_.value).getOrElse(""))
    finally template.close()
  }

  /**
   * Handles an execution-finished message and replies with nothing; an unknown execution id or job
   * is ignored silently. Otherwise the execution is marked complete before the job is looked up,
   * then an event is sent and, when configured, error mails.
   */
  def complete(message: JsValue): Unit = {
    message.validate[Long](JobReadInput.executionRead).fold(
      error => {
        logUtil.error(s"Error validate Json to complete execution :\n${JsError.toJson(error).toString}")
      },
      jobExecutionId => {
        jobExecutionDao.getById(jobExecutionId) match {
          case Some(jobExecution) =>
            logUtil.info(s"Complete execution $jobExecutionId")
            jobExecutionDao.updateComplete(jobExecution)

            jobDao.findId(jobExecution.jobId) match {
              case Some(job) =>
                // The event carries the job and the execution and is addressed to the job's login.
                sse.send(SSERouting.JOB_COMPLETED, Json.obj("job" -> Json.toJson(job),
                  "jobExecution" -> Json.toJson(jobExecution)).toString(), job.login.get)

                // A job without stored parameters is parsed as an empty object; whether emails is
                // then present depends on JobParameter's reader.
                Json.parse(job.parameters.getOrElse("{}")).validate[JobParameter].fold(
                  err => {
                    logUtil.error(s"Cannot get parameters fot job ${jobExecution.jobId} : $err")
                  },
                  params => {
                    params.emails.foreach(emails => {
                      // Mail goes out only when the execution logged at least one ERROR entry, so
                      // a run without errors sends none.
                      val seq = jobLogDao.getByJobExecutionId(jobExecutionId).filter(_.comment == JobLog.ERROR)
                      if(seq.nonEmpty) {
                        // Each error becomes one list item: its date as day/month/year
                        // hour:minute:second, then its station and value.
                        val errorContent = seq.map(e => {
                          s"""
                                                            <li style="color:red;font-weight:bold">
                                                                - ${DateUtil.format("dd/MM/yyyy HH:mm:ss", e.date)}, ${e.station} : ${e.value}
                                                            </li>
                                                        """
                        }).mkString("")
                        val content =
                          s"""
                                                        L'execution du traitement $jobExecutionId a &eacute;chou&eacute;.<br/>
                                                        <br/>
                                                        Erreurs survenues :
                                                        <ul>
                                                            $errorContent
                                                        </ul>
                                                    """
                        // The job type, or an empty string when there is none, fills the
                        // template's execution name.
                        val message = getMailContent(content, jobExecutionId, job.jobType.getOrElse(""))
                        // Addresses are mailed through a parallel collection, so the sends may run
                        // concurrently and in any order, each with the same message.
                        emails.par.foreach(email => sendMail(email, message, jobExecutionId))
                      }
                    })
                  }
                )

              case _ =>
            }

          case _ =>
        }
      }
    )
  }
}
