// Stand-in for the messaging library fr.aquasys.rabbitmq (not served): topic and RPC consumers,
// on RabbitMQ through amqp-client.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{DefaultConsumer, Envelope}
import play.api.libs.json.JsValue

/**
 * Consumes the queue named after the topic, bound to the topic exchange with "topic.#".
 */
trait Topic {
  def initTopic(): (String, (String, JsValue) => Unit)

  {
    val (topic, handler) = initTopic()
    val channel = Broker.connection.createChannel()
    channel.exchangeDeclare(Broker.TOPIC_EXCHANGE, "topic", true)
    channel.queueDeclare(topic, true, false, false, null)
    channel.queueBind(topic, Broker.TOPIC_EXCHANGE, s"$topic.#")
    channel.basicConsume(topic, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit =
        Broker.handle(envelope.getRoutingKey, body)(message => handler(envelope.getRoutingKey, message))
    })
    LogUtil.info(s"Consumer of topic $topic started")
  }
}

/**
 * Consumes the RPC queue bound to the direct exchange with each handler's routing key, and replies
 * with the handler's answer. The class of each route is not used.
 */
trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  lazy val logUtil: fr.aquasys.rabbitmq.util.LogUtil = new fr.aquasys.rabbitmq.util.LogUtil()

  {
    val (queue, exchange, handlers) = initRPC()
    val channel = Broker.connection.createChannel()
    channel.exchangeDeclare(exchange, "direct", true)
    channel.queueDeclare(queue, true, false, false, null)
    handlers.foreach(route => channel.queueBind(queue, exchange, route._2))
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit =
        handlers.find(_._2 == envelope.getRoutingKey) match {
          case Some((handler, routingKey, _)) =>
            Broker.handle(routingKey, body)(message => {
              val reply = handler(message)
              channel.basicPublish("", properties.getReplyTo,
                new BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), reply.getBytes("UTF-8"))
            })
          case None => LogUtil.error(s"Bad routing key : ${envelope.getRoutingKey}")
        }
    })
    LogUtil.info(s"Consumer of RPC queue $queue started")
  }
}
