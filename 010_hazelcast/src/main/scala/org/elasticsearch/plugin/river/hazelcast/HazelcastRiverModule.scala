/*
 * Makes the Elasticsearch injector supply the River as a single, eagerly created HazelcastDriver.
 */
package org.elasticsearch.plugin.river.hazelcast

import org.elasticsearch.common.inject.AbstractModule
import org.elasticsearch.river.River

class HazelcastRiverModule
  extends AbstractModule {

  override def configure() = bind(classOf[River])
    .to(classOf[HazelcastDriver])
    .asEagerSingleton()

}
