/*
 * Registers the river type "hazelcast" with Elasticsearch, so that rivers of this type take their
 * bindings from HazelcastRiverModule.
 */
package org.elasticsearch.plugin.river.hazelcast

import org.elasticsearch.common.inject.Inject
import org.elasticsearch.plugins.AbstractPlugin
import org.elasticsearch.river.RiversModule

class HazelcastRiverPlugin @Inject()
  extends AbstractPlugin {

  def name() = "river-hazelcast"

  def description() = "River Hazelcast Plugin"

  def onModule(module: RiversModule) =
    module.registerRiver("hazelcast", classOf[HazelcastRiverModule])

}
