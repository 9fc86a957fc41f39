/*
 * Sends Hazelcast data to an indexer actor as IndexOperation messages that carry the source name
 * and the item's string form. A Runnable loop blocks on a queue, and a topic listener is
 * registered at construction until shutdown removes it.
 */
package org.elasticsearch.plugin.river.hazelcast

import akka.actor.ScalaActorRef
import com.hazelcast.core._

class HazelcastQueueConsumer(queue: IQueue[_], indexer: ScalaActorRef)
  extends Runnable
  with Logging {

  @volatile var running = true

  def run() = while (running) {
    try {
      val e = queue.take()
      logger.trace("Took {} from queue {}", e, queue.getName)
      indexer ! IndexOperation(queue.getName, e.toString)
      // An interrupt that arrives between takes ends the loop once the current item has been sent.
      if (Thread.interrupted()) running = false
    } catch {
      case e: java.lang.InterruptedException => running = false
    }
  }

}

class HazelcastTopicSubscriber(topic: ITopic[Any], indexer: ScalaActorRef)
  extends Logging {

  class Listener
    extends MessageListener[Any] {

    def onMessage(m: Message[Any]) = {
      logger.trace("Receieved {} from topic {}", m, topic.getName)
      indexer ! IndexOperation(topic.getName, m.getMessageObject.toString)
    }

  }

  val listener = new Listener

  topic.addMessageListener(listener)

  def shutdown() = topic.removeMessageListener(listener)

}
