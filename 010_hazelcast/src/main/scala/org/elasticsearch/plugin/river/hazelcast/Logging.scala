/*
 * Gives each class that mixes this in an SLF4J logger named after its runtime class.
 */
package org.elasticsearch.plugin.river.hazelcast

import org.slf4j.LoggerFactory

trait Logging {
  val logger = LoggerFactory.getLogger(this.getClass)
}
