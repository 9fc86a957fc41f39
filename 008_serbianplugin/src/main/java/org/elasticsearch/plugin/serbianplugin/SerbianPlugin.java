/*
 * Registers the Serbian analysis plugin with the node: a name and description, one module built
 * from the node settings, and SerbianPluginService as a lifecycle service the node starts along
 * with it.
 */
package org.elasticsearch.plugin.serbianplugin;

import java.util.Collection;
import java.util.Collections;

import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.analysis.AnalysisModule;
import org.elasticsearch.plugin.serbianplugin.analyzer.config.SerbianBinderProcessor;
import org.elasticsearch.plugins.AbstractPlugin;

public class SerbianPlugin extends AbstractPlugin {

	@Override
	public String name() {
		return "serbianplugin";
	}

	@Override
	public String description() {
		return "Analyzer for Serbian text written in Cyrillic or Latin: serbian_analyzer";
	}

	@Override
	public Collection<Module> modules(Settings settings) {
		return Collections.<Module>singletonList(new SerbianPluginModule(settings));
	}

	@Override
	public Collection<Class<? extends LifecycleComponent>> services() {
		return Collections.<Class<? extends LifecycleComponent>>singletonList(SerbianPluginService.class);
	}

	/**
	 * The node calls public onModule methods by their parameter type while it builds the analysis
	 * module, so the processor added here takes part in binding the index analysis components.
	 */
	public void onModule(AnalysisModule module) {
		module.addProcessor(new SerbianBinderProcessor());
	}
}
