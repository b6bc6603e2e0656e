/*
 * Starts the service once per JVM, inside the test process. It gives tests helpers to call the
 * service over RPC, publish on the topic exchange, run SQL, create jobs, poll for a condition and
 * read what the service publishes.
 */
import java.io.FileInputStream

import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{Broker, RPCClient}
import org.junit.Assert.fail
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}
import play.api.{Application, Play}
import userservice.UserService

/**
 * The service as the README starts it, with the user-service stand-in, in this JVM; requests go
 * through the broker.
 */
object Service {
  lazy val app: Application = {
    // The user service answering from users.json starts before the application, so login checks
    // get answers.
    new UserService(Json.parse(new FileInputStream("stubs/users.json")).as[Seq[JsObject]])
    val application = new GuiceApplicationBuilder().build()
    Play.start(application)
    application
  }

  def rpc(routingKey: String, message: JsValue): JsValue = {
    // Forces the lazy start; every helper does this before it touches the broker.
    app
    // If no answer comes within 10 s, the test fails with an AssertionError instead of getting
    // None.
    RPCClient.call(JobRouting.JOB_EXCHANGE, routingKey, message.toString, 10000) match {
      case Some(reply) => Json.parse(reply)
      case None => throw new AssertionError(s"No answer on $routingKey")
    }
  }

  def executions(jobId: Long): Seq[JsValue] =
    rpc(JobRouting.JOB_EXECUTION_ALL_READ, Json.obj("jobId" -> jobId)).as[JsArray].value

  def ids(jobs: JsValue): Seq[Long] = jobs.as[JsArray].value.map(job => (job \ "id").as[Long])

  def publish(routingKey: String, message: JsValue): Unit = { app; Broker.publish(routingKey, message.toString) }

  def sql(statement: String, values: AnyRef*): Unit = app.injector.instanceOf[Database].withConnection { c =>
    val st = c.prepareStatement(statement)
    // JDBC parameters are numbered from 1.
    values.zipWithIndex.foreach { case (value, i) => st.setObject(i + 1, value) }
    st.execute()
  }

  /**
   * "more" is merged last, so its keys replace the defaults, such as "parameters" or an added
   * "cron".
   */
  def create(user: String, jobType: String, more: JsObject = Json.obj()): Long =
    (rpc(JobRouting.JOB_CREATED, Json.obj("name" -> "job", "parameters" -> Json.obj(), "jobType" -> jobType,
      "user" -> user) ++ more) \ "id").as[Long]

  /** Waits up to five seconds for the condition. */
  def eventually(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis() + 5000
    // The condition is tried before any sleep, so one that is already true returns at once; after
    // about five seconds, fail throws.
    while (!condition) {
      if (System.currentTimeMillis() > end) fail("Condition not met in time")
      Thread.sleep(100)
    }
  }

  /** A queue bound to the topic exchange, to read what the service publishes. */
  class Listener(bindingKey: String) {
    private val channel = { app; Broker.connection.createChannel() }
    /**
     * The queue is server-named, exclusive and auto-deleted, so each listener sees only messages
     * published after it is bound.
     */
    private val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, Broker.TOPIC_EXCHANGE, bindingKey)

    def next(millis: Long = 5000): Option[(String, JsValue)] = {
      val end = System.currentTimeMillis() + millis
      // basicGet with auto-ack removes the message. None after the wait means nothing came, which
      // tests use to prove silence.
      var message = Option(channel.basicGet(queue, true))
      while (message.isEmpty && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        message = Option(channel.basicGet(queue, true))
      }
      message.map(m => (m.getEnvelope.getRoutingKey, Json.parse(m.getBody)))
    }

    /**
     * Reads until 300 ms pass with nothing new.
     */
    def drain(): Unit = while (next(300).isDefined) {}
  }
}
