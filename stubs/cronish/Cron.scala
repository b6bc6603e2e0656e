// Stand-in for the cronish scheduling library (not served): seven-field cron expressions read by
// cron-utils, run on one scheduler thread until stopped.
package cronish

import java.time.{Duration, ZonedDateTime}
import java.util.concurrent.{Executors, ScheduledFuture, TimeUnit}

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser

import scala.util.Try

class Cron(second: String, minute: String, hour: String, dayOfMonth: String, month: String, dayOfWeek: String,
           year: String) {
  override def toString: String = Seq(second, minute, hour, dayOfMonth, month, dayOfWeek, year).mkString(" ")
}

object dsl {
  private val parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))

  private val scheduler = Executors.newSingleThreadScheduledExecutor(runnable => {
    val thread = new Thread(runnable, "cronish")
    thread.setDaemon(true)
    thread
  })

  class Scheduled private[dsl](work: () => Unit, executionTime: ExecutionTime) {
    private var stopped = false
    private var next: Option[ScheduledFuture[_]] = None

    // Each run is planned from the time of the one before, so that no time is run twice or skipped.
    private[dsl] def plan(after: ZonedDateTime): Unit = synchronized {
      val time = executionTime.nextExecution(after)
      if (!stopped && time.isPresent) {
        next = Some(scheduler.schedule(new Runnable {
          override def run(): Unit = {
            Try(work()).failed.foreach(_.printStackTrace())
            plan(time.get)
          }
        }, Math.max(0, Duration.between(ZonedDateTime.now(), time.get).toMillis), TimeUnit.MILLISECONDS))
      }
    }

    def stop(): Unit = synchronized {
      stopped = true
      next.foreach(_.cancel(false))
    }
  }

  class Task(work: => Unit) {
    def runs(cron: Cron): Scheduled = {
      val scheduled = new Scheduled(() => work, ExecutionTime.forCron(parser.parse(cron.toString)))
      scheduled.plan(ZonedDateTime.now())
      scheduled
    }
  }

  def task(work: => Unit): Task = new Task(work)
}
