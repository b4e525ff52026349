/*
 * Builds the Burn-in tab around a TestModePanel that uses its own RadioConfigInterface, not the
 * one MainFrame shares. It routes the panel's test status to the main status bar. Each time input
 * controls are re-enabled while a node is selected and no test is running, it reads the radio's
 * bitrate into the panel.
 */
package com.tordatra.agilitygui;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;
import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioReadCallback;

/**
 * The "Burn-in" tab: the carrier tests of a TestModePanel, with a RadioConfigInterface of its own.
 */
public class BurninTabPanel extends JPanel implements Plugin {

	final TestModePanel testModePanel = new TestModePanel();

	public BurninTabPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		// The worker thread starts here, before the panel gets the interface, so requests the
		// panel enqueues have a thread to run them.
		RadioConfigInterface rci = new RadioConfigInterface();
		rci.startThread();
		testModePanel.setRadioConfigInterface(rci);
		add(testModePanel);
	}

	@Override
	public void initPlugin(final PluginInterface pluginInterface) {
		// A test that ends without error leaves the last status text shown; only a non-null error
		// replaces it.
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
		// MainFrame.registerTab drops this tab for a user whose hiddenTabs contain BURNIN.
		pluginInterface.registerTab(new TabInfo("Burn-in", this, TabIdent.BURNIN));
	}

	@Override
	public void setInputControlsEnabled(boolean b) {
		// The address comes from the current selection, not from b. The panel is enabled only when
		// b is true and a node is selected, and a null address also clears the panel's hostname.
		String address = PluginRegistry.getInterface().getConnectIpAddress();
		testModePanel.setHostname(address);
		testModePanel.setEnabled(b && address != null);
		// While a test runs no read is made, so the bitrate the panel holds is left alone.
		if (address != null && !testModePanel.isTestInProgress()) {
			readBitrate(address);
		}
	}

	/**
	 * Reads the radio's bitrate (low word first) into the TestModePanel, which writes it back
	 * when a carrier test stops. A failed read leaves the value as it is.
	 */
	private void readBitrate(String address) {
		// bitrateLo - 1 turns the 1-based register number into the 0-based reference that
		// readConfig takes, and the 2 words cover the low and high halves.
		testModePanel.getRadioConfigInterface().readConfig(address, RadioMdbInfo.bitrateLo - 1, 2, new RadioReadCallback() {
			@Override
			public void call(Throwable exc, final ReadMultipleRegistersResponse data, int firstRef) {
				if (exc != null) {
					return;
				}
				// The store runs on the event dispatch thread, where the panel's other fields are
				// used.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// For example, low word 0xAF08 (44808) and high word 0x002F (47) combine
						// to 0x2FAF08, which is 3125000.
						testModePanel.bitrate = data.getRegisterValue(0) | (data.getRegisterValue(1) << 16);
					}
				});
			}
		});
	}
}
