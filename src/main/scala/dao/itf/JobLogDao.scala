/*
 * Contract for writing and reading job log entries grouped by job execution; Guice binds it to
 * AnormJobLogDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormJobLogDao
import model.JobLog

@ImplementedBy(classOf[AnormJobLogDao])
trait JobLogDao {

  def insert(jobLog: JobLog): Option[Long]

  def deleteByJobExecutionId(jobExecutionId: Long): Boolean

  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog]

  def getLogsByExecutionIds(jobExecutionIds: Seq[Long]): Seq[JobLog]
}
