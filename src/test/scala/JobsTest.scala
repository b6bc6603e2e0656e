/*
 * Drives jobs end to end through the broker. It covers create, read, update and delete, bodies
 * that fail to read, two executions with their logs, the full reads and the exported workbook.
 */
import java.io.ByteArrayInputStream

import Service._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SYNOP
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.JobType
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, Json}

class JobsTest {
  /**
   * Logs are published on the topic with no reply, so callers poll with eventually before reading
   * them back.
   */
  private def log(executionId: Long, comment: String, value: String, station: String): Unit =
    publish(JOB_LOG_CREATED, Json.obj("executionId" -> executionId, "comment" -> comment, "value" -> value,
      "station" -> station, "date" -> 1700000000000L))

  @Test def createReadUpdateDelete(): Unit = {
    val id = create("alice", JobType.SYNOP, Json.obj("parameters" -> Json.obj("station" -> "S1")))
    val job = rpc(JOB_READ, Json.obj("id" -> id, "user" -> "alice"))
    // Parameters come back as a JSON string, with the job type and that type's engine routing key
    // added to what was given.
    assertEquals(Json.obj("station" -> "S1", "jobType" -> JobType.SYNOP, "routingKey" -> INTEGRATION_SYNOP),
      Json.parse((job \ "parameters").as[String]))
    assertTrue(ids(rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> JobType.SYNOP, "user" -> "alice"))).contains(id))
    assertFalse(ids(rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> JobType.HYDRO, "user" -> "alice"))).contains(id))

    assertEquals(Json.obj("status" -> 200), rpc(JOB_UPDATED, Json.obj("id" -> id, "name" -> "renamed",
      "parameters" -> Json.obj(), "jobType" -> JobType.HYDRO, "user" -> "alice")))
    val updated = rpc(JOB_READ, Json.obj("id" -> id, "user" -> "alice"))
    assertEquals(("renamed", JobType.HYDRO), ((updated \ "name").as[String], (updated \ "jobType").as[String]))

    // The job runs before it is deleted, so the last check shows that the delete removes its
    // executions too.
    rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "alice"))
    assertEquals(Json.obj("status" -> 200), rpc(JOB_DELETED, Json.obj("id" -> id, "user" -> "alice")))
    assertEquals(Json.obj("error" -> 404), rpc(JOB_READ, Json.obj("id" -> id, "user" -> "alice")))
    assertEquals(Nil, executions(id))
  }

  @Test def badBodiesAnswer400(): Unit = {
    assertEquals(Json.obj("error" -> 400), rpc(JOB_CREATED, Json.obj("name" -> 5)))
    // A field of the wrong type answers 400, on create and on read alike.
    assertEquals(Json.obj("error" -> 400), rpc(JOB_READ, Json.obj("id" -> "one", "user" -> "alice")))
  }

  @Test def executionsLogsAndExport(): Unit = {
    val id = create("alice", JobType.SYNOP)
    // With no execution there is nothing to export, and the answer is error 204.
    assertEquals(Json.obj("error" -> 204), rpc(JOB_EXPORT, Json.obj("id" -> id, "user" -> "alice")))
    rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "alice"))
    val first = (executions(id).head \ "id").as[Long]
    log(first, "error", "old", "S1")
    publish(JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> first))
    // This waits until the completion is stored, shown by no execution still running; while one
    // runs, a new run would be refused with 423.
    eventually(rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> id, "user" -> "alice")) == Json.arr())
    rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "alice"))
    val both = executions(id).sortBy(e => (e \ "id").as[Long])
    val second = (both.last \ "id").as[Long]
    assertEquals((2, first), (both.size, (both.head \ "id").as[Long]))
    // Only the second execution, which was never completed, still counts as running.
    assertEquals(Json.arr(both.last), rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> id, "user" -> "alice")))

    log(second, "error", "boom", "S1")
    log(second, "volume_samples", "12", "S1")
    log(second, "file_processed", "data.csv", "S2")
    log(second, "volume_samples", "3", "S2")
    // Four logs were published for the second execution, but the list gives three: the
    // "file_processed" entry is left out.
    eventually(rpc(JOB_LOG_ALL_READ, Json.obj("executionId" -> second)).as[JsArray].value.size == 3)
    assertEquals(Seq("error", "volume_samples", "volume_samples"),
      rpc(JOB_LOG_ALL_READ, Json.obj("executionId" -> second)).as[JsArray].value.map(l => (l \ "comment").as[String]))

    val full = rpc(JOB_FULL_READ, Json.obj("id" -> id, "user" -> "alice"))
    // The full read counts every log of the job, "file_processed" included: one for the first
    // execution and four for the second make 5.
    assertEquals((id, 2, 5), ((full \ "job" \ "id").as[Long], (full \ "executions").as[JsArray].value.size,
      (full \ "logs").as[JsArray].value.size))
    val fullJobs = rpc(JOB_ALL_FULL_READ, Json.obj("user" -> "alice"))
    assertTrue(ids((fullJobs \ "jobs").get).contains(id))
    // The full list can also hold other jobs, so only this job's executions are compared.
    assertEquals(both.toSet, (fullJobs \ "executions").as[JsArray].value.filter(e => (e \ "jobId").as[Long] == id).toSet)

    val file = rpc(JOB_EXPORT, Json.obj("id" -> id, "user" -> "alice")) \ "file"
    assertEquals(s"integration$id.xls", (file \ "filename").as[String])
    val sheet = new HSSFWorkbook(new ByteArrayInputStream((file \ "content").as[Array[Byte]])).getSheetAt(0)
    // The rows from index 4 on are searched for the one whose first cell is station S1.
    val row = (4 to sheet.getLastRowNum).map(sheet.getRow).find(_.getCell(0).getStringCellValue == "S1").get
    // The newest execution comes first, from column 1, then the older one, nine columns further.
    assertEquals(Seq("boom", "12", "old"), Seq(1, 3, 10).map(row.getCell(_).getStringCellValue))
  }
}
