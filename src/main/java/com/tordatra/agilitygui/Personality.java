package com.tordatra.agilitygui;

import java.util.List;
import java.util.Set;

/*
 * A personality instantiates GUI-specific objects, which in
 * this program are really just configuration tables.
 */
public interface Personality {
	
	/**
	 * Get parameter configuration tables for this program.
	 */
	ParamTablesInterface getParamTables();
	
	/**
	 * Get the list of personality plugins.
	 */
	List<Class<? extends Object>> getPluginList();
	
	/**
	 * Get the set of personality feature flags.
	 */
	Set<String> getFeatureFlags();
}
