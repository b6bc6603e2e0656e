// Stand-in for the administration library's parameters DAO (not served): reads the parameters
// table of the service's database, created here when it is missing.
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.{get, str}
import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

case class SieauParameter(parameter: String, value: Option[String])

@Singleton
class SieauParametersDao @Inject()(database: Database) {
  database.withConnection { implicit c =>
    SQL"CREATE TABLE IF NOT EXISTS parametres (parameter VARCHAR PRIMARY KEY, value VARCHAR)".execute()
  }

  def getAll(): Seq[SieauParameter] = database.withConnection { implicit c =>
    SQL"SELECT parameter, value FROM parametres".as((str("parameter") ~ get[Option[String]]("value")).map {
      case parameter ~ value => SieauParameter(parameter, value)
    }.*)
  }
}
