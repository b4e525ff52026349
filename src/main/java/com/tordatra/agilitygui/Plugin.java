package com.tordatra.agilitygui;

/**
 * Defines an interface implemented by pluggable parts of the user interface
 * (namely, tabs).
 * 
 * Each implementation of this interface is a named plug-in class. Plug-in
 * classes are listed by a personality object (class Personality).
 */
interface Plugin {
	
	/**
	 * Initialize plug-in and register any new tabs with the plugin interface.
	 * 
	 * @param pluginInterface
	 */
	void initPlugin(PluginInterface pluginInterface);
	
    
    /**
     * Set enable condition for all input controls.
     * 
     * @param b
     *   true if controls should be enabled, false if not.
     */
    void setInputControlsEnabled(boolean b);
}
