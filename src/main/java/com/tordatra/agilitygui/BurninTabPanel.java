package com.tordatra.agilitygui;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import com.tordatra.agility.rci.RadioConfigInterface;

/**
 * The "Burn-in" tab: the carrier tests of a TestModePanel, with a RadioConfigInterface of its own.
 */
public class BurninTabPanel extends JPanel implements Plugin {

	final TestModePanel testModePanel = new TestModePanel();

	public BurninTabPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		RadioConfigInterface rci = new RadioConfigInterface();
		rci.startThread();
		testModePanel.setRadioConfigInterface(rci);
		add(testModePanel);
	}

	@Override
	public void initPlugin(final PluginInterface pluginInterface) {
		testModePanel.testStatusCallback = new TestModePanel.TestStatusCallback() {
			@Override
			public void notifyStarting(String text) {
				pluginInterface.setStatusBarText(text);
			}

			@Override
			public void notifyMessage(String text) {
				pluginInterface.setStatusBarText(text);
			}

			@Override
			public void notifyEnded(String error) {
				if (error != null) {
					pluginInterface.setStatusBarText(error);
				}
			}
		};
		pluginInterface.registerTab(new TabInfo("Burn-in", this, TabIdent.BURNIN));
	}

	@Override
	public void setInputControlsEnabled(boolean b) {
		String address = PluginRegistry.getInterface().getConnectIpAddress();
		testModePanel.setHostname(address);
		testModePanel.setEnabled(b && address != null);
	}
}
