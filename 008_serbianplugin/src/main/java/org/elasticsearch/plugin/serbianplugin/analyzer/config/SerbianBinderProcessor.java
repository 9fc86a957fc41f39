/*
 * Registers the Serbian analyzer provider with the index analysis module so that index settings
 * can refer to it by name.
 */
package org.elasticsearch.plugin.serbianplugin.analyzer.config;

import org.elasticsearch.index.analysis.AnalysisModule;

public class SerbianBinderProcessor extends AnalysisModule.AnalysisBinderProcessor{
	
	@Override
	public void processAnalyzers(AnalyzersBindings analyzersBindings) {
	  // Index settings must use this exact name to select the analyzer.
	  analyzersBindings.processAnalyzer("serbian_analyzer", SerbianAnalyzerProvider.class);
	}

}
