/*
 * Checks how jobs run. A run records an execution and hands the job's parameters to its engine,
 * and a second run or an unknown id is refused. Completion sends an event and error mails, and
 * cron jobs run until their cron is removed, including jobs scheduled at start.
 */
import Service._
import dao.itf.{JobDao, JobExecutionDao}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{INTEGRATION_CSV_ALL, INTEGRATION_MIS, INTEGRATION_SEBA}
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import fr.aquasys.rabbitmq.util.{JobType, LogUtil}
import model.Job
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsArray, JsObject, Json}
import util.OnStartupModule

class RunTest {
  @Test def runNow(): Unit = {
    // The listener must be bound before the run, because its queue receives only what is published
    // after binding.
    val engine = new Listener(INTEGRATION_SEBA)
    val id = create("bob", JobType.SEBA, Json.obj("parameters" -> Json.obj("file" -> "a.csv")))
    assertEquals(Json.obj("execution" -> id), rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "bob")))
    val executionId = (executions(id).head \ "id").as[Long]
    // Without its date, a running execution holds only its id and job id; status and duration come
    // with completion.
    assertEquals(Seq(Json.obj("id" -> executionId, "jobId" -> id)), executions(id).map(e => e.as[JsObject] - "date"))
    // The engine gets the job's parameters plus the new execution id, on the routing key named in
    // those parameters.
    assertEquals(Some((INTEGRATION_SEBA, Json.obj("file" -> "a.csv", "jobType" -> JobType.SEBA,
      "routingKey" -> INTEGRATION_SEBA, "jobExecutionId" -> executionId))), engine.next())

    // The first execution was never completed, so a second run answers 423. An unknown job answers
    // 404, and neither adds an execution.
    assertEquals(Json.obj("error" -> 423), rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "bob")))
    assertEquals(Json.obj("error" -> 404), rpc(JOB_EXECUTE_RPC, Json.obj("id" -> Long.MaxValue, "user" -> "bob")))
    assertEquals(1, executions(id).size)
  }

  @Test def unknownRoutingKeyChangesNothing(): Unit = {
    val engine = new Listener(INTEGRATION_SEBA)
    val (ignored, run) = (create("bob", JobType.SEBA), create("bob", JobType.SEBA))
    // A job-topic key with no route must change nothing: the ignored job gets no execution.
    publish(s"$JOB_TOPIC.unknown", Json.obj("id" -> ignored, "user" -> "bob"))
    publish(JOB_EXECUTE, Json.obj("id" -> run, "user" -> "bob"))
    // Both messages go through one queue in order: once the second is run, the first was handled.
    assertTrue(engine.next().isDefined)
    assertEquals((Nil, 1), (executions(ignored), executions(run).size))
  }

  @Test def completeSendsEventAndMailsErrors(): Unit = {
    // This is an upsert, so the test can run again on the same database.
    sql("INSERT INTO parametres VALUES (?, ?) ON CONFLICT (parameter) DO UPDATE SET value = EXCLUDED.value",
      "supportMailAddress", "support@example.org")
    val (events, mails) = (new Listener(SSERouting.JOB_COMPLETED), new Listener(MailRouting.MAIL_SEND))
    val id = create("bob", JobType.CSV_ALL, Json.obj("parameters" -> Json.obj("emails" -> Json.arr("a@example.org", "b@example.org"))))
    rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "bob"))
    val executionId = (executions(id).head \ "id").as[Long]
    publish(JOB_LOG_CREATED, Json.obj("executionId" -> executionId, "comment" -> "error", "value" -> "no file",
      "station" -> "S9", "date" -> 1700000000000L))
    // The log must be stored before completion, because the false status and the mails depend on
    // an error log.
    eventually(rpc(JOB_LOG_ALL_READ, Json.obj("executionId" -> executionId)).as[JsArray].value.nonEmpty)
    publish(JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> executionId))

    // The event goes to the job's owner and carries the job inside a JSON string.
    val event = events.next().get._2
    assertEquals("bob", (event \ "login").as[String])
    assertEquals(id, (Json.parse((event \ "message").as[String]) \ "job" \ "id").as[Long])
    assertEquals(Some(false), (executions(id).head \ "status").asOpt[Boolean])
    assertTrue((executions(id).head \ "duration").asOpt[Long].isDefined)
    // One mail goes to each address in the parameters, and each names the support address, the
    // logged error and the execution number.
    val sent = Seq(mails.next().get._2, mails.next().get._2)
    assertEquals(Set("a@example.org", "b@example.org"), sent.map(m => (m \ "to").as[String]).toSet)
    sent.map(m => (m \ "message").as[String]).foreach(body =>
      assertTrue(body, body.contains("support@example.org") && body.contains("no file") && body.contains(s"n°$executionId")))
  }

  @Test def completeWithoutErrorsSendsNoMail(): Unit = {
    val mails = new Listener(MailRouting.MAIL_SEND)
    val id = create("bob", JobType.CSV_ALL, Json.obj("parameters" -> Json.obj("emails" -> Json.arr("a@example.org"))))
    rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "bob"))
    publish(JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> (executions(id).head \ "id").as[Long]))
    // With no error log, the status turns true and no mail comes within a second.
    eventually((executions(id).head \ "status").asOpt[Boolean].contains(true))
    assertEquals(None, mails.next(1000))
  }

  @Test def cronRunsUntilItsCronIsRemoved(): Unit = {
    val engine = new Listener(INTEGRATION_MIS)
    val job = Json.obj("name" -> "every second", "parameters" -> Json.obj(), "jobType" -> JobType.MIS_FILES, "user" -> "bob")
    // "* * * * * ? *" is a seven-field cron that fires every second, so two runs arrive within the
    // wait.
    val id = create("bob", JobType.MIS_FILES, Json.obj("cron" -> "* * * * * ? *"))
    assertTrue(engine.next().isDefined && engine.next().isDefined)
    // The update body has no cron, which stops the schedule. Draining drops runs sent before that
    // took effect, and 2.5 s of silence spans two more periods.
    rpc(JOB_UPDATED, job + ("id" -> Json.toJson(id)))
    engine.drain()
    assertEquals(None, engine.next(2500))
  }

  @Test def jobsWithACronAreScheduledAtStart(): Unit = {
    val engine = new Listener(INTEGRATION_CSV_ALL)
    val injector = app.injector
    val jobDao = injector.instanceOf[JobDao]
    // Inserting through the DAO schedules nothing, as the 1.5 s of silence shows. Building
    // OnStartupModule then schedules the jobs with a cron that it finds in the database.
    val id = jobDao.insert(Job(0, Some("at start"), None, Some("* * * * * ? *"),
      Some(Json.obj("routingKey" -> INTEGRATION_CSV_ALL).toString), Some(JobType.CSV_ALL), Some("bob"))).get
    assertEquals(None, engine.next(1500))
    new OnStartupModule()(jobDao, injector.instanceOf[Database], injector.instanceOf[LogUtil], injector.instanceOf[JobExecutionDao])
    assertTrue(engine.next().isDefined && executions(id).nonEmpty)
    // Deleting the job stops its cron as well.
    rpc(JOB_DELETED, Json.obj("id" -> id, "user" -> "bob"))
    engine.drain()
    assertEquals(None, engine.next(2500))
  }
}
