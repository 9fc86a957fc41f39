/*
 * Turns IndexOperation messages into Elasticsearch index requests on one fixed index, wrapping
 * each message's content with the current time in milliseconds. The companion's props builds the
 * actor, and any other message is dropped.
 */
package org.elasticsearch.plugin.river.hazelcast

import akka.actor.Actor
import akka.actor.Props
import org.elasticsearch.client.Client
import org.elasticsearch.common.xcontent.XContentFactory

object HazelcastIndexer {
  def props(index: String, client: Client) = Props(new HazelcastIndexer(index, client))
}
class HazelcastIndexer(index: String, client: Client) extends Actor with Logging {

  def receive = {
    case op: IndexOperation => _index(op)
    // other messages are ignored
    case _ =>
  }
  
  /**
   * No document id is set, so repeated content becomes separate documents.
   */
  def _index(op: IndexOperation) {
    logger.debug(s"Executing index operation [$op]")
    // The returned future is not kept, so the actor handles its next message without waiting for
    // the index result.
    client.prepareIndex(index, op.`type`)
      .setSource(XContentFactory.jsonBuilder()
        .startObject()
        .field("content", op.content)
        .field("timestamp", System.currentTimeMillis)
        .endObject())
      .execute()
  }
  
  // actor stopped, log it
  override def postStop() {
    logger.debug("Indexer actor shutdown")
  }
}

/**
 * The backticks are needed because type is a Scala keyword; the value becomes the document type.
 */
case class IndexOperation(`type`: String, content: String)
