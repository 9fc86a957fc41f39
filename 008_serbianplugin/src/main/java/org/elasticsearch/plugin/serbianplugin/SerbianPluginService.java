/*
 * A lifecycle component whose start, stop and close hooks are called by the base class as the node
 * changes state; only the start hook has a body, and it reads connection settings.
 */
package org.elasticsearch.plugin.serbianplugin;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;

public class SerbianPluginService extends AbstractLifecycleComponent<SerbianPluginService>{

	@Inject 
	public SerbianPluginService(Settings settings, SettingsFilter settingsFilter) {
		// The base class keeps these settings and derives the componentSettings read in doStart.
		super(settings);
	}

	@Override
	protected void doStart() throws ElasticsearchException {
		// Missing keys fall back to localhost and port 9300.
		String host = componentSettings.get("host", "localhost");
		int port = componentSettings.getAsInt("port", 9300);
	}

	@Override
	protected void doStop() throws ElasticsearchException {
	}

	@Override
	protected void doClose() throws ElasticsearchException {
	}
}
