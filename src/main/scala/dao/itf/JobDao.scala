/*
 * Contract for saving, finding, updating and deleting jobs, where many lookups also take a login;
 * Guice binds it to AnormJobDao unless another binding is given.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormJobDao
import model.Job

@ImplementedBy(classOf[AnormJobDao])
trait JobDao {

  def insert(job: Job): Option[Long]

  def delete(id: Long, login: String): Boolean

  def find(id: Long, login: String): Option[Job]

  def find(id: Long): Option[Job]
  
  def find(name:String, login: String):Option[Job]

  def find(login: String): Seq[Job]
  
  def findByType(jobType: String, login: String): Seq[Job]

  def findId(id: Long): Option[Job]

  def update(job: Job): Unit
  
  def getAll(): Seq[Job]
  
  def getAllByType(jobType: String): Seq[Job]
}
