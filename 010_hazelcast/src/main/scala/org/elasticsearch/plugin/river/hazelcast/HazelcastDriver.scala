/*
 * Reads settings for a Hazelcast host and port, comma-separated queue and topic names, and a
 * target index, then on start creates an actor system, a Hazelcast client and an indexer actor,
 * and asks Elasticsearch to create the index. It then starts one consumer thread per queue and one
 * subscriber per topic, and each one is given the indexer. close tears these down in order:
 * interrupt and join the consumer threads, shut down the subscribers, stop the indexer, then shut
 * down the client and the actor system.
 */
package org.elasticsearch.plugin.river.hazelcast

import akka.actor.ActorSystem
import akka.actor.ActorRef
import akka.actor.PoisonPill
import com.hazelcast.client.HazelcastClient
import com.hazelcast.client.ClientConfig
import org.elasticsearch.client.Client
import org.elasticsearch.common.inject.Inject
import org.elasticsearch.common.xcontent.support.XContentMapValues
import org.elasticsearch.indices.IndexAlreadyExistsException
import org.elasticsearch.river.AbstractRiverComponent
import org.elasticsearch.river.River
import org.elasticsearch.river.RiverIndexName
import org.elasticsearch.river.RiverName
import org.elasticsearch.river.RiverSettings

import scala.collection.mutable.ArrayBuffer

/**
 * These defaults apply when a key is absent from the river settings; the port stays a string
 * because it is only joined into "host:port".
 */
object HazelcastDriver {
  val DefaultHazelcastHostname = "localhost"
  val DefaultHazelcastPort = "5701"
  val DefaultHazelcastIndex = "hazelcast-index"
}

class HazelcastDriver @Inject()(riverName: RiverName, settings: RiverSettings, @RiverIndexName riverIndexName: String, 
  elasticClient: Client) extends AbstractRiverComponent(riverName, settings) with River {

  import HazelcastDriver._

  // config
  logger.debug(s"Creating river $riverName")
  
  // hazelcast config
  val _hostname = XContentMapValues.nodeStringValue(XContentMapValues.extractValue("hazelcast.hostname", settings.settings), DefaultHazelcastHostname)
  val _port = XContentMapValues.nodeStringValue(XContentMapValues.extractValue("hazelcast.port", settings.settings), DefaultHazelcastPort)
  /**
   * A missing hazelcast.queue gives Nil, so no consumers start; "a,b" gives Seq("a", "b"), and
   * names are not trimmed, so "a, b" yields " b".
   */
  val _queues = Option(XContentMapValues.nodeStringValue(XContentMapValues.extractValue("hazelcast.queue", settings.settings), null)).map(_.split(",").toSeq).getOrElse(Nil)
  val _topics = Option(XContentMapValues.nodeStringValue(XContentMapValues.extractValue("hazelcast.topic", settings.settings), null)).map(_.split(",").toSeq).getOrElse(Nil)
  
  // elasticsearch config
  val _index = XContentMapValues.nodeStringValue(XContentMapValues.extractValue("index.name", settings.settings), DefaultHazelcastIndex)
  
  logger.debug(s"Hazelcast settings [hostname=${_hostname}, port=${_port}]")
  logger.debug(s"River settings [indexName=${_index}]")

  /**
   * These stay null until start assigns them, which is why close tests them for null before use.
   */
  var system: ActorSystem = _
  var indexer: ActorRef = _
  var hazelcastClient: HazelcastClient = _
  val threads = ArrayBuffer[Thread]()
  val subscribers = ArrayBuffer[HazelcastTopicSubscriber]()
  
  /**
   * Connects to exactly one address, e.g. "localhost:5701" with the defaults.
   */
  def _getClient(hostname: String, port: String): HazelcastClient = {
    val clientConfig = new ClientConfig()
    clientConfig.addAddress(s"$hostname:$port")
    HazelcastClient.newHazelcastClient(clientConfig)
  }
  
  def _ensureIndex(index: String, elasticClient: Client) {
    logger.debug("Creating index [{}]", index)
    try {
      elasticClient.admin.indices.prepareCreate(index).execute
    } catch {
      // an existing index is fine
      case e: IndexAlreadyExistsException =>
    }
  }
  
  def start() {
    logger.debug("Starting hazelcast driver")
    system = ActorSystem("elasticsearch-river-hazelcast-actorsystem")
    logger.debug(s"Created actor system=$system")
    
    hazelcastClient = _getClient(_hostname, _port)
    logger.debug(s"Created hazelcast client=$hazelcastClient")
    
    // The indexer must exist before the queues and topics start, because each consumer and
    // subscriber receives this reference when it is built.
    indexer = system.actorOf(HazelcastIndexer.props(_index, elasticClient), "indexer")
    logger.debug(s"Created indexer actor=$indexer")
    
    _ensureIndex(_index, elasticClient)
    
    _startQueues(_queues, hazelcastClient)
    _startTopics(_topics, hazelcastClient)
  }
  
  /**
   * Each queue gets its own thread, recorded in threads so close can interrupt and join it.
   */
  def _startQueues(queues: Iterable[String], hazelcastClient: HazelcastClient) {
    queues.foreach { q =>
      logger.debug(s"Consuming queue [$q]")
      val consumer = new HazelcastQueueConsumer(hazelcastClient.getQueue(q), indexer)
      val thread = new Thread(consumer)
      threads.append(thread)
      thread.start
    }
  }
  
  /**
   * Subscribers get no thread; each is kept only so close can shut it down.
   */
  def _startTopics(topics: Iterable[String], hazelcastClient: HazelcastClient) {
    topics.foreach { t =>
      logger.debug(s"Subscribing to topic [$t]")
      val subscriber = new HazelcastTopicSubscriber(hazelcastClient.getTopic(t), indexer)
      subscribers.append(subscriber)
    }
  }
 
  def close() {
    logger.debug("shutting down hazelcast river...")
    // The consumers and subscribers stop first, so no item is taken after the indexer is gone.
    _shutdownThreads
    _shutdownSubscribers
    _shutdownIndexer
    // A take still pending on the member would otherwise remove the next item offered.
    if (hazelcastClient != null) hazelcastClient.shutdown
    if (system != null) system.shutdown
    logger.debug("...shutdown")
  }
  
  def _shutdownSubscribers() {
    for (s <- subscribers) {
      s.shutdown
    }
    subscribers.clear
  }
  
  def _shutdownThreads() {
    for (t <- threads) t.interrupt
    // a consumer that has just taken an item sends it on before it ends
    for (t <- threads) t.join(10000)
    threads.clear
  }
  
  def _shutdownIndexer() {
    // PoisonPill is queued behind messages already sent, so the indexer handles those before it
    // stops.
    if (indexer != null) indexer ! PoisonPill
  }
 
}
