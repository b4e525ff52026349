package com.tordatra.agilitygui;

import static com.tordatra.agilitygui.TestFrames.click;
import static com.tordatra.agilitygui.TestFrames.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;
import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.standin.RadioStandIn;

class TestModePanelTest {

	static final String RADIO = "127.0.0.81";
	static RadioStandIn standIn;

	/**
	 * Synchronized because the panel's callback adds to these lists while the waitFor polls read
	 * them.
	 */
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	final List<String> ended = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void startRadio() throws Exception {
		// The long bitrate register receives 1000000, which the first test later expects to find
		// restored.
		standIn = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(), "81," + RADIO + ",remote,bitrate=1000000");
	}

	@AfterAll
	static void stopRadio() {
		standIn.close();
	}

	TestModePanel newPanel(RadioConfigInterface rci, String hostname) throws Exception {
		TestModePanel panel = onEdt(new Callable<TestModePanel>() {
			@Override
			public TestModePanel call() {
				TestModePanel p = new TestModePanel();
				p.setEnabled(true);
				return p;
			}
		});
		// The callback is installed before the radio and hostname are handed over, so any status
		// caused by those calls is recorded.
		recordStatus(panel);
		panel.setRadioConfigInterface(rci);
		panel.setHostname(hostname);
		return panel;
	}

	/**
	 * The Burn-in tab of a MainFrame in which the radio is selected.
	 */
	TestModePanel burninTabWithRadio(final String address) throws Exception {
		TestFrames.newStorage();
		MainFrame frame = TestFrames.openWithRadioSelected("Radio 81", address, false);
		// Index 1 of the plugins is taken to be the BurninTabPanel; the cast fails if the tab
		// order differs.
		TestModePanel panel = ((BurninTabPanel) frame.plugins.get(1)).testModePanel;
		recordStatus(panel);
		return panel;
	}

	void recordStatus(TestModePanel panel) {
		panel.testStatusCallback = new TestModePanel.TestStatusCallback() {
			@Override
			public void notifyMessage(String text) {
				messages.add(text);
			}

			@Override
			public void notifyEnded(String error) {
				// A null error becomes the string "null", which the tests read as an end without
				// error.
				ended.add(String.valueOf(error));
			}
		};
	}

	static Callable<Boolean> enabled(final TestModePanel panel, final String button) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return TestFrames.<JToggleButton>field(panel, button).isEnabled();
			}
		};
	}

	Callable<Boolean> endedCount(final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ended.size() == count;
			}
		};
	}

	@Test
	void normalModeStopsARunningTestAndRestoresTheRadiosBitrate() throws Exception {
		final TestModePanel panel = burninTabWithRadio(RADIO);
		// The tab reads the radio's bitrate when it is handed the radio.
		TestFrames.waitFor(10, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return panel.bitrate != 0;
			}
		});
		click(panel, "tbtnModulatedCarrierTest");
		TestFrames.waitFor(20, enabled(panel, "tbtnNoTest"));
		long started = System.nanoTime();

		click(panel, "tbtnNoTest");
		TestFrames.waitFor(34, endedCount(1));
		// The stop must complete within 35 s of the click, 1 s more than the waitFor limit.
		assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(35));
		assertEquals("null", ended.get(0));
		RadioStandIn.Radio radio = standIn.radio(81);
		// Puts the two 16-bit words back together, for example 0x4240 | 0x000F << 16 = 1000000.
		assertEquals(1000000, radio.getRegister(RadioMdbInfo.bitrateLo) | radio.getRegister(RadioMdbInfo.bitrateHi) << 16);
	}

	@Test
	void afterAFailedStartNormalModeSendsTheStop() throws Exception {
		// Not started yet, so the start is canceled before it runs.
		RadioConfigInterface rci = new RadioConfigInterface();
		// No simulated radio listens at 127.0.0.99.
		TestModePanel panel = newPanel(rci, "127.0.0.99");
		click(panel, "tbtnModulatedCarrierTest");
		panel.cancel();
		rci.startThread();
		TestFrames.waitFor(10, endedCount(1));
		// After the failed start, Normal mode stays enabled and the carrier test stays disabled.
		assertTrue(onEdt(enabled(panel, "tbtnNoTest")));
		assertFalse(onEdt(enabled(panel, "tbtnModulatedCarrierTest")));

		click(panel, "tbtnNoTest");
		assertTrue(messages.contains("Stopping test: Unknown..."));
		// The second cancel aborts the stop, so the second end reports "Canceled".
		panel.cancel();
		TestFrames.waitFor(15, endedCount(2));
		assertTrue(ended.get(1).contains("Canceled"));
	}
}
