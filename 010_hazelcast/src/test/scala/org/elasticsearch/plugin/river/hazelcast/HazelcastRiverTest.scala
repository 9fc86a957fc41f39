/*
 * Integration tests that start one Hazelcast member and one local Elasticsearch node and register
 * hazelcast rivers on the node by indexing their _meta documents. They then feed the member's
 * queues and topics and poll document counts until the expected results appear. The companion
 * object holds the lazily created member and node that all tests share, along with polling and
 * counting helpers. Because the member and node outlive each test, the tests use their own queue,
 * topic and index names.
 */
package org.elasticsearch.plugin.river.hazelcast

import java.nio.file.Files

import scala.collection.JavaConverters._

import com.hazelcast.config.Config
import com.hazelcast.core.{Hazelcast, HazelcastInstance}
import org.elasticsearch.common.settings.ImmutableSettings
import org.elasticsearch.node.{Node, NodeBuilder}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

object HazelcastRiverTest {

  /** A Hazelcast 2.6.9 member on 127.0.0.1:5701, the address the rivers are given. */
  lazy val member: HazelcastInstance = {
    System.setProperty("hazelcast.socket.bind.any", "false")
    System.setProperty("hazelcast.version.check.enabled", "false")
    // Auto-increment is off, so the member fails to start rather than moving to a port other than
    // the 5701 that every river config names.
    val config = new Config().setPort(5701).setPortAutoIncrement(false)
    val join = config.getNetworkConfig.getJoin
    join.getMulticastConfig.setEnabled(false)
    join.getTcpIpConfig.setEnabled(true).addMember("127.0.0.1")
    config.getNetworkConfig.getInterfaces.setEnabled(true).addInterface("127.0.0.1")
    Hazelcast.newHazelcastInstance(config)
  }

  /**
   * Zero replicas lets indices be fully allocated on this single node.
   */
  lazy val node: Node = NodeBuilder.nodeBuilder().local(true).settings(ImmutableSettings.settingsBuilder()
    .put("path.home", Files.createTempDirectory("es1").toString).put("cluster.name", "river-test")
    .put("http.enabled", false).put("index.number_of_replicas", 0)).node()

  def client = node.client()

  /**
   * The check is by-name, so it is re-evaluated every 200 ms; the assertion fails with the message
   * `what` once 30 seconds pass with the check still false.
   */
  def eventually(what: String)(check: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 30000
    while (!check) {
      assertTrue(what, System.currentTimeMillis < deadline)
      Thread.sleep(200)
    }
  }

  /**
   * Refreshing first makes just-indexed documents countable; any exception, such as a missing
   * index, yields -1, so polling callers keep waiting instead of failing.
   */
  def count(index: String, kind: String): Long = try {
    client.admin.indices.prepareRefresh(index).get
    client.prepareCount(index).setTypes(kind).get.getCount
  } catch {
    case _: Exception => -1
  }

  /** Starts a river and waits until the node has started it, which its _status document tells. */
  def startRiver(name: String, meta: String): Unit = {
    // Touching the lazy member starts Hazelcast before the river tries to connect to it.
    member
    client.prepareIndex("_river", name, "_meta").setSource(meta).get
    eventually(s"river $name starts")(client.prepareGet("_river", name, "_status").get.isExists)
  }

  /**
   * The second test relies on this deletion of the river's type in _river to stop the river.
   */
  def deleteRiver(name: String): Unit = client.admin.indices.prepareDeleteMapping("_river").setType(name).get

  def actorSystemThreads: Int =
    Thread.getAllStackTraces.keySet.asScala.count(_.getName.startsWith("elasticsearch-river-hazelcast-actorsystem"))
}

class HazelcastRiverTest {
  import HazelcastRiverTest._

  @Test def itemsOfTheQueuesAndMessagesOfTheTopicBecomeDocuments(): Unit = {
    startRiver("jobs", """{"type":"hazelcast","hazelcast":{"hostname":"127.0.0.1","port":"5701","queue":"q1,q2","topic":"t1"},"index":{"name":"events"}}""")
    try {
      for (i <- 1 to 3) {
        member.getQueue[String]("q1").offer(s"first $i")
        member.getQueue[String]("q2").offer(s"second $i")
        member.getTopic[String]("t1").publish(s"news $i")
      }
      // Each queue or topic name becomes the document type in the river's index.
      eventually("three documents of each type")(Seq("q1", "q2", "t1").forall(count("events", _) == 3))
      val hits = client.prepareSearch("events").setTypes("t1").get.getHits.getHits
      assertEquals(Set("news 1", "news 2", "news 3"), hits.map(_.getSource.get("content")).toSet)
      assertTrue(hits.forall(_.getSource.get("timestamp").isInstanceOf[Number]))
    } finally deleteRiver("jobs")
  }

  @Test def aDeletedRiverStopsConsumingAndShutsItsActorSystemDown(): Unit = {
    startRiver("closing", """{"type":"hazelcast","hazelcast":{"hostname":"127.0.0.1","port":"5701","queue":"q5","topic":"t5"},"index":{"name":"closed"}}""")
    member.getQueue[String]("q5").offer("before")
    member.getTopic[String]("t5").publish("before")
    eventually("both indexed")(count("closed", "q5") == 1 && count("closed", "t5") == 1)
    deleteRiver("closing")
    eventually("the actor system shuts down")(actorSystemThreads == 0)
    member.getQueue[String]("q5").offer("after")
    member.getTopic[String]("t5").publish("after")
    // A fixed wait gives a still-running consumer time to act, since an absence cannot be polled
    // for.
    Thread.sleep(2000)
    assertEquals("the item offered afterwards stays on the queue", 1, member.getQueue[String]("q5").size)
    assertEquals(1L, count("closed", "q5"))
    assertEquals(1L, count("closed", "t5"))
  }

  @Test def withoutQueuesItConsumesNothingAndWithoutAnIndexNameItWritesToTheDefault(): Unit = {
    startRiver("idle", """{"type":"hazelcast","hazelcast":{"hostname":"127.0.0.1","port":"5701"}}""")
    try {
      startRiver("plain", """{"type":"hazelcast","hazelcast":{"hostname":"127.0.0.1","port":"5701","queue":"q3"}}""")
      try {
        member.getQueue[String]("q3").offer("default index")
        eventually("indexed into hazelcast-index")(count(HazelcastDriver.DefaultHazelcastIndex, "q3") == 1)
        // The pause lets the idle river write anything it would; a count of exactly 1 then shows
        // that it wrote nothing.
        Thread.sleep(1000)
        assertEquals(1L, client.prepareCount(HazelcastDriver.DefaultHazelcastIndex).get.getCount)
      } finally deleteRiver("plain")
    } finally deleteRiver("idle")
  }
}
