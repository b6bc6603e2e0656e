/*
 * Keeps an in-memory registry of cron tasks keyed by job id, each running AbstractFormat.execute
 * for its job. delete stops a task and removes it, and update deletes a task and then re-inserts
 * it.
 */
package util

import cronish.Cron
import cronish.dsl._
import dao.itf.JobExecutionDao
import fr.aquasys.rabbitmq.api.LogUtil
import job.AbstractFormat
import model.Job
import play.api.db.Database

object ScheduledJobs {
  /**
   * Inserting an id again overwrites its entry without stopping the earlier task, so update
   * deletes first.
   */
  private var jobs: Map[Long, Scheduled] = Map()

  def insert(id: Long, job: Job)(implicit database: Database, jobExecutionDao: JobExecutionDao) {
    if(job.cron.nonEmpty) {
      LogUtil.info(s"Insert scheduled job $id")
      val split: Seq[String] = job.cron.get.split(" ")

      // The seven space-separated fields go to Cron in order, and any other count schedules
      // nothing.
      if(split.length == 7) {
        println(split)
        val scheduled = task {
          AbstractFormat.execute(id, job)
        } runs new Cron(split(0), split(1), split(2), split(3), split(4), split(5), split(6))

        jobs += id -> scheduled
      }
    }
  }

  def delete(id: Long): Unit = {
    jobs.get(id) match {
      case None =>
        LogUtil.info(s"No job found for id : $id")
      case Some(scheduled) =>
        scheduled.stop()
        jobs -= id
        LogUtil.info(s"Delete scheduled job $id")
    }

  }

  def update(job: Job)(implicit database: Database, jobExecutionDao: JobExecutionDao) {
    job.cron match {
      case Some(cron) =>
        delete(job.id)
        insert(job.id, job)
      case None =>
        delete(job.id)
    }
  }
}
