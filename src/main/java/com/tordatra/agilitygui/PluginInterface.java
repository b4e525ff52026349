package com.tordatra.agilitygui;

/**
 * Defines interfaces presented to the plugin module.
 */
public interface PluginInterface {
	
	/**
	 * Get the address of the connected device.
	 */
	String getConnectIpAddress();
	
	/**
	 * Set animation of the 'busy' icon.
	 * 
	 * @param b true to animate, false not to.
	 */
	void setBusyIconAnimationEnabled(boolean b);
	
	
	/**
	 * This method enables/disables Upload, Download and Apply buttons.  This is
	 * used by tabs such as Maintenance, which temporarily override button states
	 * for temporary behavior.
	 * 
	 * @param b - set them to enabled when value is true, disabled otherwise.
	 */
	void setButtonsEnabled(boolean b);
	
	/**
	 * Set message visible on the status bar's left side.
	 */
	void setStatusBarText(String text);
	
	/**
	 * Write data to device.
	 * 
	 * @param num
	 *   short-word number to which this value is written, starting at 1.
	 * @param value
	 *   value to write.
	 */
	void writeConfigShort(int num, int value);
	
    /**
     * For each Plugin implementation, register a tab corresponding to the
     * plugin.
     * 
     * @param tabInfo
     *   structure with parameters that define the tab.
     */
    void registerTab(TabInfo tabInfo);
}
