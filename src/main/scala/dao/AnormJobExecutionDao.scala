/*
 * Stores and reads job execution rows in the jobs_execution table through Anorm, with each method
 * opening its own connection from the injected Play database. An execution is inserted with its
 * start time and later changed one column at a time or as a whole. updateComplete closes it,
 * deriving its duration from the clock and its success from error entries in jobs_journal. A null
 * statut marks an execution that is still running, which getRunningExecutions relies on.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.itf.JobExecutionDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.{JobExecution, JobLog}
import org.joda.time.{DateTime, Seconds}
import play.api.db._
import play.api.libs.json.Json
import util.AbstractDao

class AnormJobExecutionDao @Inject()(implicit database: Database, logUtil: LogUtil) extends JobExecutionDao {

    /**
     * Returns the key generated by executeInsert, or None if the driver reports none.
     */
    def insert(jobExecution : JobExecution) : Option[Long] = {
        database.withConnection { implicit c =>
            SQL"""
                INSERT INTO jobs_execution (execution_timestamp, duration, statut, job_id)
                VALUES (${jobExecution.date.toDate}, ${jobExecution.duration}, ${jobExecution.status}, ${jobExecution.jobId})
            """.executeInsert()
        }
    }

    def update(field : String, value : Any,  id : Long) {
        database.withConnection { implicit c =>
            val sql = AbstractDao.update("jobs_execution", List(field), "id")
            // The match has no default case, so a value of any other type, such as a Double,
            // throws MatchError before the statement runs; a DateTime is bound as a
            // java.util.Date.
            val parameterValue = value match {
                case castedValue: Int => castedValue: ParameterValue
                case castedValue: String => castedValue: ParameterValue
                case castedValue: Long => castedValue: ParameterValue
                case castedValue: DateTime => castedValue.toDate: ParameterValue
                case castedValue: Boolean => castedValue: ParameterValue
            }
            sql.on(
                NamedParameter(field, parameterValue),
                'id -> id
            ).execute()
        }

    }

    def update(jobExecution : JobExecution) {
        database.withConnection { implicit c =>
            // All three columns are overwritten, so a None duration or status is written as NULL
            // and makes the execution count as running again.
            SQL"""
                UPDATE jobs_execution set execution_timestamp=${jobExecution.date.toDate},
                duration=${jobExecution.duration}, statut=${jobExecution.status} where id=${jobExecution.id}
            """.executeUpdate()
        }
    }

    def updateComplete(jobExecution : JobExecution) {
        database.withConnection { implicit c =>
            // The #$ interpolation splices JobLog.ERROR into the SQL text instead of binding it,
            // and the count covers only this execution's journal lines.
            val errorCount = SQL"""
                SELECT COUNT (*)
                FROM jobs_journal
                WHERE commentaire='#${JobLog.ERROR}'
                AND job_execution_id=${jobExecution.id}
            """.as(scalar[Long].single)
            // For example, an execution started 90 seconds ago with no error lines gets duration
            // 90 and status true, while a single error line gives status false.
            update(jobExecution.copy(
                duration = Some(Seconds.secondsBetween(jobExecution.date, new DateTime()).getSeconds),
                status = Some(errorCount == 0)))
        }
    }

    /**
      * Return a job execution regarding an id
      *
      * @param jobExecutionId id used to find job execution
      * @return Option[JobExecution] an option which can contain a job execution else None
      */
    def getById(jobExecutionId : Long) : Option[JobExecution] = {
        try {
            database.withConnection { implicit c =>
                SQL"Select * from jobs_execution where id=$jobExecutionId LIMIT 1".as(JobExecution.parser.singleOpt)
            }
        }
        catch {
            // Any failure is logged with its stack trace and returned as None, just like a missing
            // row; get below lets exceptions propagate instead.
            case e : Exception =>
                logUtil.error(s"${e.getMessage} :\n${e.getStackTrace.map(_.toString).mkString("\n")}")
                None
        }
    }

    /**
      * Return all job executions realized by a job
      *
      * @param jobId job identifier
      * @return Seq[JobExecution]
      */
    def getByJobId(jobId : Long) : Seq[JobExecution] = {
        database.withConnection { implicit c =>
            SQL"Select * from jobs_execution where job_id=$jobId".as(JobExecution.parser.*)
        }
    }

    def getByJobIds(jobIds : Seq[Long]) : Seq[JobExecution] = {
        database.withConnection { implicit c =>
            // Seq(3, 7) becomes "[3,7]", bound as one parameter, and job_id is compared as text
            // with each array element; an empty Seq gives "[]" and returns no rows.
            val ids = Json.toJson(jobIds).toString()
            SQL"""
                 SELECT * FROM jobs_execution
                 WHERE job_id::text IN (
                        SELECT * FROM
                        json_array_elements_text($ids::json))
               """.as(JobExecution.parser.*)
        }
    }

    def deleteByJobId(jobId : Long) : Boolean = {
        database.withConnection { implicit c =>
            // The affected-row count is never negative, so this returns true whenever the
            // statement completes; failures throw instead.
            SQL"delete from jobs_execution where job_id=$jobId".executeUpdate() >= 0
        }
    }

    def get(jobExecutionId : Long) : Option[JobExecution] = {
        database.withConnection { implicit c =>
            SQL"""SELECT * from jobs_execution where id=$jobExecutionId""".as(JobExecution.parser.singleOpt)
        }
    }

    def getRunningExecutions(jobId : Long): Seq[JobExecution] = {
        database.withConnection { implicit c =>
            SQL"""SELECT * FROM jobs_execution WHERE job_id=$jobId AND statut IS NULL""".as(JobExecution.parser.*)
        }
    }

}
