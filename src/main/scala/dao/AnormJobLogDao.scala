/*
 * Stores and reads job log rows in jobs_journal with Anorm, borrowing a connection from the
 * injected Play Database for each call. Rows link to a job execution through job_execution_id and
 * are mapped back by JobLog.parser.
 */
package dao

import anorm._
import dao.itf.JobLogDao
import javax.inject.Inject
import model.JobLog
import play.api.db.Database
import play.api.libs.json.Json

class AnormJobLogDao @Inject()(implicit database: Database) extends JobLogDao {

  override def insert(jobLog: JobLog): Option[Long] = {
    database.withConnection {
      implicit c =>
        SQL"""
             INSERT INTO jobs_journal (commentaire, valeur, execution_timestamp, station, job_execution_id)
             VALUES (${jobLog.comment}, ${jobLog.value}, ${jobLog.date.toDate}, ${jobLog.station},${jobLog.jobExecutionId})
         """.executeInsert()
    }
  }

  override def deleteByJobExecutionId(jobExecutionId: Long): Boolean = {
    database.withConnection {
      implicit c =>
        // Yields true even when no row matched, since the updated row count is never negative.
        SQL"delete from jobs_journal where job_execution_id=$jobExecutionId".executeUpdate() >= 0
    }
  }

  override def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog] = {
    database.withConnection {
      implicit c =>
        SQL"Select * from jobs_journal where job_execution_id=$jobExecutionId".as(JobLog.parser.*)
    }
  }

  override def getLogsByExecutionIds(jobExecutionIds: Seq[Long]): Seq[JobLog] = {
    database.withConnection { implicit c =>
      // The ids are passed as a JSON array and expanded on the database side
      val ids = Json.toJson(jobExecutionIds).toString()
      // For Seq(3, 7) the text [3,7] expands to rows 3 and 7, which are matched against the column
      // cast to text; an empty Seq gives [] and matches nothing.
      SQL"""
                 SELECT * FROM jobs_journal
                 WHERE job_execution_id::text IN (
                        SELECT * FROM
                        json_array_elements_text($ids::json))
               """.as(JobLog.parser.*)
    }
  }
}
