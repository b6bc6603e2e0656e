/*
 * Registers the startup module and two job controllers with Guice as eager singletons.
 */
import com.google.inject.AbstractModule
import controllers.{JobLogController, JobServiceController}
import util.OnStartupModule

class Module extends AbstractModule {

  override def configure() = {
    // Eager binding builds each instance when the injector is created, not on first injection.
    bind(classOf[OnStartupModule]).asEagerSingleton
    bind(classOf[JobServiceController]).asEagerSingleton
    bind(classOf[JobLogController]).asEagerSingleton
  }
}
