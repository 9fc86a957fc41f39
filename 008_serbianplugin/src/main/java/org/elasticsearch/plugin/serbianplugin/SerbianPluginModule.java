/*
 * A Guice-style module that wires the plugin's service into the node's injector when the plugin
 * loads.
 */
package org.elasticsearch.plugin.serbianplugin;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.common.settings.Settings;

public class SerbianPluginModule extends AbstractModule{

	private final Settings settings;
	
	public SerbianPluginModule(Settings settings) {
		this.settings = settings;
	}
	
	@Override
	protected void configure() {
		// Eager binding builds the service as soon as the injector is created, not on first
		// lookup.
		bind(SerbianPluginService.class).asEagerSingleton();
	}
}
