/*
 * Declares the persistence operations on JobExecution records that callers depend on, leaving all
 * storage details to whichever implementation Guice injects.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormJobExecutionDao
import model.JobExecution

/**
 * Guice falls back to AnormJobExecutionDao when no module binds this trait explicitly.
 */
@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {

  def insert(jobExecution: JobExecution): Option[Long]

  /**
   * The field name is a plain string and the value is untyped, so neither is checked at compile
   * time.
   */
  def update(field: String, value: Any, id: Long): Unit

  def update(jobExecution: JobExecution): Unit

  def getById(jobExecutionId: Long): Option[JobExecution]

  def getByJobId(jobId: Long): Seq[JobExecution]

  def getByJobIds(jobIds: Seq[Long]): Seq[JobExecution]

  def get(jobExecutionId: Long): Option[JobExecution]

  def deleteByJobId(jobId: Long): Boolean

  def updateComplete(jobExecution: JobExecution): Unit

  def getRunningExecutions(jobId: Long): Seq[JobExecution]
  
}
