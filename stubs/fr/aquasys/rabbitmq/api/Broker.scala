// Stand-in for the messaging library fr.aquasys.rabbitmq (not served): the broker connection,
// Producer and the RPC call, on RabbitMQ through amqp-client.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{Connection, ConnectionFactory, RpcClient, RpcClientParams}
import play.api.libs.json.{JsValue, Json}

import scala.util.{Failure, Success, Try}

object Broker {
  val TOPIC_EXCHANGE = "topic"

  private def factory: ConnectionFactory = {
    val factory = new ConnectionFactory()
    factory.setHost(sys.env.getOrElse("RABBITMQ_HOST", "localhost"))
    factory.setPort(sys.env.getOrElse("RABBITMQ_PORT", "5672").toInt)
    factory.setUsername(sys.env.getOrElse("RABBITMQ_USER", "guest"))
    factory.setPassword(sys.env.getOrElse("RABBITMQ_PASSWORD", "guest"))
    factory
  }

  lazy val connection: Connection = factory.newConnection()

  // An RPC call waits for its answer inside a consumer: its own connection keeps it from waiting on itself.
  lazy val rpcConnection: Connection = factory.newConnection()

  private lazy val publisher = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(TOPIC_EXCHANGE, "topic", true)
    channel
  }

  def publish(routingKey: String, message: String): Unit = publisher.synchronized {
    publisher.basicPublish(TOPIC_EXCHANGE, routingKey, null, message.getBytes("UTF-8"))
  }

  /**
   * Hands a JSON body to the handler; a body that is not JSON, or a handler that fails, is logged.
   */
  def handle(routingKey: String, body: Array[Byte])(handler: JsValue => Unit): Unit =
    Try(Json.parse(body)) match {
      case Failure(e) => LogUtil.error(s"Message on $routingKey is not JSON : ${e.getMessage}")
      case Success(message) => Try(handler(message)).failed.foreach(e =>
        LogUtil.error(s"Error on $routingKey : ${e.getStackTrace.map(_.toString).mkString(s"$e\n", "\n", "")}"))
    }
}

trait Producer {
  def sendTopic(routingKey: String, message: String): Unit = Broker.publish(routingKey, message)
}

object RPCClient {
  /**
   * Sends the message on the exchange and waits for the answer; None when none comes in time.
   */
  def call(exchange: String, routingKey: String, message: String, timeoutMillis: Int = 5000): Option[String] = {
    val channel = Broker.rpcConnection.createChannel()
    try {
      val client = new RpcClient(new RpcClientParams().channel(channel).exchange(exchange).routingKey(routingKey)
        .timeout(timeoutMillis))
      Try(client.stringCall(message)).toOption
    } finally Try(channel.close())
  }
}
