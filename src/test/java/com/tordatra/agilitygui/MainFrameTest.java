/*
 * Runs MainFrame end to end against one hub, serial 71, started by RadioStandIn. It covers the
 * log-in prompts and the tabs each user gets, the hash printed by the pwh command, restoring the
 * tree and selection after shutdown, rotation of tree backups, a two-register get and set on the
 * Maintenance tab, the write made by the software update Start button, and the enabling of the
 * file upload Start button. Frames are opened through TestFrames, which supplies the typed
 * passwords. The static radio, with its registers and write history, is shared by every test in
 * the class.
 */
package com.tordatra.agilitygui;

import static com.tordatra.agilitygui.TestFrames.field;
import static com.tordatra.agilitygui.TestFrames.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;
import com.tordatra.standin.RadioStandIn;

class MainFrameTest {

	static final String RADIO = "127.0.0.71";
	static RadioStandIn standIn;

	@BeforeAll
	static void startRadio() throws Exception {
		// Tests that don't call newStorage themselves keep using this folder.
		TestFrames.newStorage();
		standIn = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(), "71," + RADIO + ",hub");
	}

	@AfterAll
	static void stopRadio() {
		standIn.close();
	}

	/**
	 * Collects the tab titles on the event thread, where the tabbed pane is read.
	 */
	static List<String> tabTitles(final MainFrame frame) throws Exception {
		return onEdt(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				List<String> titles = new ArrayList<String>();
				for (int i = 0; i < frame.tabbedPane.getTabCount(); i++) {
					titles.add(frame.tabbedPane.getTitleAt(i));
				}
				return titles;
			}
		});
	}

	static MainFrame openWithRadioSelected() throws Exception {
		// Adds serial 71 to the tree as a hub named "Radio 71" and selects it; the tests then
		// expect the frame's connect address to be RADIO.
		return TestFrames.openWithRadioSelected("Radio 71", RADIO, true);
	}

	@Test
	void logInPicksTheUserAndItsTabs() throws Exception {
		List<String> prompts = new ArrayList<String>();
		// The first password is rejected, so there are two prompts and the second one reports the
		// wrong password before the operator is accepted.
		MainFrame operator = TestFrames.open(prompts, "wrong", "operator");
		assertEquals(2, prompts.size());
		assertTrue(prompts.get(1).startsWith("Wrong password"));
		assertEquals("Operator", operator.user.name);
		assertEquals(Arrays.asList("Network", "Statistics", "SW/HW"), tabTitles(operator));

		MainFrame admin = TestFrames.open("admin");
		// Admin gets the operator's three tabs plus Maintenance and Burn-in, in that order.
		assertEquals(Arrays.asList("Network", "Statistics", "SW/HW", "Maintenance", "Burn-in"), tabTitles(admin));
	}

	@Test
	void pwhPrintsTheHashThatParamTablesStores() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures what main prints for the pwh command given the user Admin and the password
		// admin.
		System.setOut(new PrintStream(out, true));
		try {
			AgilityApplication.main(new String[] { "pwh", "Admin", "admin" });
		} finally {
			System.setOut(stdout);
			// Clears the default uncaught exception handler after main, so no handler set there
			// stays in place for later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// The stand-in's threads may print their "radio <unit>: ..." lines meanwhile.
		String printed = out.toString().replaceAll("(?m)^radio \\d+: .*\\R", "");
		// Index 1 of getUserInfos must hold the password hash that was printed, as its first
		// stored password.
		assertEquals(new ParamTables().getUserInfos().get(1).passwords.get(0), printed.trim());
	}

	@Test
	void treeAndSelectionComeBackAfterExit() throws Exception {
		TestFrames.newStorage();
		final MainFrame frame = openWithRadioSelected();
		assertEquals(RADIO, frame.getConnectIpAddress());
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				// Runs on the event thread, as a real exit would; the frame opened next from the
				// same storage must bring back the node and the connect address.
				frame.prepareForApplicationShutdown();
				return null;
			}
		});

		final MainFrame again = TestFrames.open("admin");
		assertEquals(RADIO, again.getConnectIpAddress());
		NetworkNodeInfo node = TestFrames.node(again, RADIO);
		assertEquals("Radio 71", node.getName());
		assertEquals(NetworkNodeInfo.NodeType.HUB, node.getNodeType());
	}

	@Test
	void savingKeepsFiveBackups() throws Exception {
		TestFrames.newStorage();
		NetworkTreeModel model = new NetworkTreeModel();
		for (int i = 0; i < 7; i++) {
			// Seven saves must leave the current file plus exactly five numbered backups, with no
			// sixth.
			model.saveState();
		}
		String[] names = TestFrames.storage.list();
		// list() returns names in no set order, so they are sorted before comparing;
		// "NetworkTree.xml" sorts before "NetworkTree.xml-1".
		Arrays.sort(names);
		assertArrayEquals(new String[] { "NetworkTree.xml", "NetworkTree.xml-1", "NetworkTree.xml-2",
				"NetworkTree.xml-3", "NetworkTree.xml-4", "NetworkTree.xml-5" }, names);
	}

	@Test
	void maintenanceGetsAndSetsALongRegister() throws Exception {
		MainFrame frame = openWithRadioSelected();
		final MaintenanceTabPanel maintenance = (MaintenanceTabPanel) frame.plugins.get(0);
		final JComboBox<?> variable = field(maintenance, "cbManualVariable");
		final JTextField value = field(maintenance, "tManualValue");
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				// The variable is looked up by its lower-case name and spans two registers.
				variable.setSelectedItem(RadioMdbInfo.mdbVariableInfoByLowerNameMap.get("bitrate"));
				return null;
			}
		});
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// 6250000 needs more than 16 bits, so Set has to split it over bitrateLo and
				// bitrateHi.
				value.setText("6250000");
				TestFrames.<JButton>field(maintenance, "bManualSet").doClick();
				return null;
			}
		});
		RadioStandIn.Radio radio = standIn.radio(71);
		// Low word 6250000 & 0xffff = 24080 and high word 6250000 >> 16 = 95, since 95 × 65536 +
		// 24080 = 6250000.
		assertEquals(6250000 & 0xffff, radio.getRegister(RadioMdbInfo.bitrateLo));
		assertEquals(6250000 >> 16, radio.getRegister(RadioMdbInfo.bitrateHi));

		String read = onEdt(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// The field is cleared first, so the assert proves that Get filled it in before
				// doClick returned.
				value.setText("");
				TestFrames.<JButton>field(maintenance, "bManualGet").doClick();
				return value.getText();
			}
		});
		assertEquals("6250000", read);

		// Item numbers start at 1: a bare 0 names no register, so neither Get nor Set is offered.
		final JTextField editor = (JTextField) variable.getEditor().getEditorComponent();
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				// The variable is typed into the combo box's editor, as a user would enter it.
				editor.setText("0");
				return null;
			}
		});
		boolean offered = onEdt(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// A value is filled in so that the variable 0 is the only thing that can leave
				// both buttons disabled.
				value.setText("5");
				return TestFrames.<JButton>field(maintenance, "bManualGet").isEnabled()
						|| TestFrames.<JButton>field(maintenance, "bManualSet").isEnabled();
			}
		});
		assertFalse(offered);
	}

	@Test
	void tftpStartWritesRegister42() throws Exception {
		final MainFrame frame = openWithRadioSelected();
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Start on the software update panel must write 1 to register 42 of the selected
				// radio.
				TestFrames.<JButton>field(frame.softwareUpdatePanel, "bStart").doClick();
				return null;
			}
		});
		final RadioStandIn.Radio radio = standIn.radio(71);
		TestFrames.waitFor(10, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return radio.getRegister(42) == 1;
			}
		});
		// The radio records each write as a register and value pair, and the last one must be
		// exactly register 42 set to 1.
		assertArrayEquals(new int[] { 42, 1 }, radio.writes.get(radio.writes.size() - 1));
	}

	@Test
	void fileUploadStartFollowsTheInputControls() throws Exception {
		// No radio has been selected in this frame, so Start begins disabled.
		MainFrame frame = TestFrames.open("admin");
		MaintenanceTabPanel maintenance = (MaintenanceTabPanel) frame.plugins.get(0);
		final JButton start = field(field(maintenance, "fileUploadPanel"), "bStart");
		// No radio is selected yet.
		assertFalse(start.isEnabled());
		// setButtonsEnabled must switch the Start button both on and off.
		frame.setButtonsEnabled(true);
		assertTrue(start.isEnabled());
		frame.setButtonsEnabled(false);
		assertFalse(start.isEnabled());
	}
}
