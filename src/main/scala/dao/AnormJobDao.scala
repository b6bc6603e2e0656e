/*
 * Stores and reads rows of the jobs table through Anorm; each method borrows its own connection
 * from the injected Play database and releases it when its block ends. Lookups taking a login
 * match only rows owned by that login, and rows become Job values through Job.parser.
 */
package dao

import anorm._
import dao.itf.JobDao
import javax.inject.Inject
import model.Job
import play.api.db.Database

class AnormJobDao @Inject()(implicit database: Database) extends JobDao{

    /**
     * Fields name, cron and parameters fill columns nom, planification and parametres; the result
     * is the generated key, or None if the driver returns none.
     */
    override def insert(job: Job):Option[Long] = database.withConnection{ implicit c =>
        SQL"""
                INSERT INTO jobs(nom, description, planification, login, parametres, job_type)
                VALUES(${job.name}, ${job.description}, ${job.cron}, ${job.login}, ${job.parameters},${job.jobType})
            """.executeInsert()
    }
    
    /**
     * The row is chosen by job.id and the Boolean from execute is dropped, so an unknown id
     * changes nothing without any signal.
     */
    override def update(job: Job): Unit = database.withConnection{ implicit c =>
        SQL"""
                UPDATE jobs
                SET (nom, description, planification, login, parametres, job_type) = (${job.name}, ${job.description}, ${job.cron}, ${job.login}, ${job.parameters},${job.jobType})
                WHERE id=${job.id}
            """.execute()
    }
    
    override def delete(id: Long, login: String): Boolean = database.withConnection { implicit c =>
        // True only when exactly one row matched both id and login; a job owned by another login
        // gives false.
        SQL"""delete from jobs where id=$id and login=$login""".executeUpdate() == 1
    }
    
    override def find(id: Long, login: String): Option[Job] = database.withConnection { implicit c =>
        // singleOpt gives None for no row and throws if more than one row matches.
        SQL"""select * from jobs where id=$id and login=$login""".as(Job.parser.singleOpt)
    }

    override def find(id: Long): Option[Job] = database.withConnection { implicit c =>
        SQL"""select * from jobs where id=$id""".as(Job.parser.singleOpt)
    }

    override def find(login: String): Seq[Job] = database.withConnection { implicit c =>
        SQL"""select * from jobs where login=$login""".as(Job.parser.*)
    }

    override def findByType(jobType: String, login: String): Seq[Job] = database.withConnection { implicit c =>
        SQL"""SELECT * FROM jobs WHERE login=$login AND job_type=$jobType""".as(Job.parser.*)
    }
    
    override def getAll(): Seq[Job] = database.withConnection { implicit c =>
        SQL"""select * from jobs""".as(Job.parser.*)
    }

    override def getAllByType(jobType: String): Seq[Job] = database.withConnection { implicit c =>
        SQL"""SELECT * FROM jobs WHERE job_type=$jobType""".as(Job.parser.*)
    }
    
    /**
     * Runs the same query as find(id).
     */
    override def findId(id: Long):Option[Job] = database.withConnection { implicit c =>
        SQL"""select * from jobs where id=$id""".as(Job.parser.singleOpt)
    }

    /**
     * Throws rather than choosing one if two jobs share a name under one login.
     */
    override def find(name: String, login: String):Option[Job] = database.withConnection { implicit c =>
        SQL"""select * from jobs where nom=$name and login=$login""".as(Job.parser.singleOpt)
    }
}
