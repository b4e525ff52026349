/*
 * Supplies the default personality. main installs it in AgilityApplication before delegating to
 * it, and it reports parameter tables, two plugin panel classes and a fixed feature flag set.
 */
package com.tordatra.agilitygui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Factory and start interface for the generic Agility GUI.
 */
public class DefaultMain implements Personality {
	
	/**
	 * Built once and wrapped as unmodifiable, so every caller gets the same two flags and cannot
	 * change them.
	 */
	private static final Set<String> featureFlags;
	static {
		Set<String> set = new HashSet<String>();
		set.add("AutoNumberLinkConfigs");
		set.add("GeneralCryptoMode");
		featureFlags = Collections.unmodifiableSet(set);
	}
	
	public static void main(String[] args) {
		AgilityApplication.personality = new DefaultMain();
		AgilityApplication.main(args);
	}
	
	@Override public ParamTablesInterface getParamTables() {
		return new ParamTables();
	}
	
	@Override public List<Class<? extends Object>> getPluginList() {
		ArrayList<Class<? extends Object>> list = new ArrayList<Class<? extends Object>>();
		list.add(MaintenanceTabPanel.class);
		list.add(BurninTabPanel.class);
		return list;
	}
	
	@Override public Set<String> getFeatureFlags() {
		return featureFlags;
	}
	
}
