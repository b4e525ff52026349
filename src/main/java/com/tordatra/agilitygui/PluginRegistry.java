package com.tordatra.agilitygui;

/**
 * Static registry interface for module to locate the PluginInterface object
 * at run time.
 */
public class PluginRegistry {

	/**
	 * Return the PluginInterface instance associated with the user interface and/or
	 * entire application.
     * 
     * @return an instance of PluginInterface, else null.
	 */
	public static PluginInterface getInterface()
	{
		// Returns null until the package-private static interfaceInstance field is assigned.
		return interfaceInstance;
	}
	
	/**
	 * This is the actual holder of the singleton.
	 */
	static PluginInterface interfaceInstance;
}
