/*
 * Checks each job route against the caller's login. Another user's job answers 404 on read, full
 * read, run, export and update, a delete by that user leaves the job in place, and list reads
 * leave it out. An unknown login gets 403, or an empty list on list reads.
 */
import Service._
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.JobType
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

/**
 * Reads check the caller with the user service (stubs/users.json): admin is an administrator,
 * alice and bob are users, nobody is unknown.
 */
class AccessTest {
  /**
   * JUnit makes one instance per test, so each test that touches this pair creates its own two
   * HYDRO jobs on first use. The values are job ids.
   */
  private lazy val (aliceJob, bobJob) = (create("alice", JobType.HYDRO), create("bob", JobType.HYDRO))

  private def read(id: Long, user: String): JsValue = rpc(JOB_READ, Json.obj("id" -> id, "user" -> user))

  @Test def administratorReadsEveryJob(): Unit = {
    assertEquals(bobJob, (read(bobJob, "admin") \ "id").as[Long])
    assertEquals(bobJob, (rpc(JOB_FULL_READ, Json.obj("id" -> bobJob, "user" -> "admin")) \ "job" \ "id").as[Long])
    // The database is shared, so other jobs may be listed too; the test checks only that both ids
    // are present.
    assertTrue(Seq(aliceJob, bobJob).forall(ids(rpc(JOB_ALL_READ, Json.obj("user" -> "admin"))).contains))
    assertTrue(ids(rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> JobType.HYDRO, "user" -> "admin"))).contains(bobJob))
  }

  @Test def userReadsOnlyOwnJobs(): Unit = {
    assertEquals(aliceJob, (read(aliceJob, "alice") \ "id").as[Long])
    // Another user's job gets the same 404 as a job that does not exist.
    assertEquals(Json.obj("error" -> 404), read(bobJob, "alice"))
    assertEquals(Json.obj("error" -> 404), rpc(JOB_FULL_READ, Json.obj("id" -> bobJob, "user" -> "alice")))
    val jobs = ids(rpc(JOB_ALL_READ, Json.obj("user" -> "alice")))
    assertTrue(jobs.contains(aliceJob) && !jobs.contains(bobJob))
    assertFalse(ids((rpc(JOB_ALL_FULL_READ, Json.obj("user" -> "alice")) \ "jobs").get).contains(bobJob))
  }

  @Test def userRunsExportsUpdatesAndDeletesOnlyOwnJobs(): Unit = {
    val id = create("alice", JobType.HYDRO)
    assertEquals(Json.obj("error" -> 404), rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "bob")))
    assertEquals(Json.obj("execution" -> id), rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "admin")))
    assertEquals(Json.obj("error" -> 404), rpc(JOB_EXPORT, Json.obj("id" -> id, "user" -> "bob")))
    assertEquals(Json.obj("error" -> 404), rpc(JOB_UPDATED, Json.obj("id" -> id, "name" -> "mine", "user" -> "bob")))
    rpc(JOB_DELETED, Json.obj("id" -> id, "user" -> "bob"))
    // Bob's run, update and delete all failed, and only the administrator's run counted. So the
    // job still belongs to alice and has exactly one execution.
    assertEquals(("alice", 1), ((read(id, "alice") \ "login").as[String], executions(id).size))
  }

  @Test def unknownLoginIsRefused(): Unit = {
    assertEquals(Json.obj("error" -> 403), read(aliceJob, "nobody"))
    assertEquals(Json.obj("error" -> 403), rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> aliceJob, "user" -> "nobody")))
    assertEquals(Json.arr(), rpc(JOB_ALL_READ, Json.obj("user" -> "nobody")))
    assertEquals(Json.arr(), rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> JobType.HYDRO, "user" -> "nobody")))
  }
}
