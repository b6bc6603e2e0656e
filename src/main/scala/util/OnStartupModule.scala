/*
 * When constructed, loads every stored job and registers each one that has a cron expression with
 * ScheduledJobs, which uses the implicit database and execution DAO.
 */
package util

import javax.inject._

import dao.itf.{JobDao, JobExecutionDao}
import fr.aquasys.rabbitmq.util.LogUtil
import model.Job
import play.api.db.Database

@Singleton
class OnStartupModule @Inject() ()(implicit jobDao: JobDao, database: Database, logUtil: LogUtil, jobExecutionDao: JobExecutionDao) {
  jobDao.getAll()
    .filter(_.cron.isDefined)
    .foreach((job: Job) => ScheduledJobs.insert(job.id, job))
}
