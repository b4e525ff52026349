/*
 * Drives the Find Radios dialog of MainFrame against two radios from RadioStandIn, a hub (serial
 * 21) and a radio flagged unreachable (serial 22), plus a RadioLink that holds the hub's replies.
 * findRadios opens the dialog through the frame and polls on the event thread until both serial
 * numbers are in the panel's units list; pick then selects a row by serial number. The tests check
 * three things: a reachable pick is added to the tree and selected, an unreachable pick keeps the
 * address entry shown while discovery goes on, and a connection test that ends after Cancel
 * publishes no selection. The latch and semaphore are static, so the held-reply path works only
 * until the latch is first counted down.
 */
package com.tordatra.agilitygui;

import static com.tordatra.agilitygui.TestFrames.field;
import static com.tordatra.agilitygui.TestFrames.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.agilitygui.RadioDiscoveryProtocol.UnitInfo;
import com.tordatra.standin.RadioStandIn;

class FindRadiosTest {

	/**
	 * Serial 21 is configured as a hub here; after it is picked, the frame's connect address must
	 * equal this value.
	 */
	static final String HUB = "127.0.0.21";
	/**
	 * Serial 22 carries the unreachable flag, so picking it must leave the address entry shown
	 * instead of connecting.
	 */
	static final String UNREACHABLE = "127.0.0.22";
	/** A link in front of the hub that holds each reply until the test lets it pass. */
	static final String HOLDING_LINK = "127.0.0.23";
	static RadioStandIn standIn;

	/**
	 * Closed until a test counts it down. Until then every reply through HOLDING_LINK blocks in
	 * reply; after that, every reply passes at once.
	 */
	static final CountDownLatch replyHeld = new CountDownLatch(1);
	/**
	 * Gains one permit per request that reaches the link, so a test can wait until its read is
	 * actually being held.
	 */
	static final Semaphore requestArrived = new Semaphore(0);

	@BeforeAll
	static void startRadios() throws Exception {
		standIn = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(), "21," + HUB + ",hub",
				"22," + UNREACHABLE + ",remote,unreachable");
		// The override releases a permit, blocks on the latch and only then forwards the hub's
		// reply, so whatever the client queued behind that request waits too.
		new RadioLink() {
			@Override
			void reply(OutputStream out, byte[] request, byte[] frame) throws Exception {
				requestArrived.release();
				replyHeld.await();
				send(out, frame);
			}
		}.start(HOLDING_LINK, HUB);
	}

	@AfterAll
	static void stopRadios() {
		standIn.close();
	}

	/**
	 * Opens Find Radios from the File menu's action and waits until both radios are listed.
	 */
	static RadioDiscoveryPanel findRadios(final MainFrame frame) throws Exception {
		// invokeLater returns at once, so this thread can go on polling while the dialog opens.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.findRadios();
			}
		});
		final RadioDiscoveryPanel[] panel = new RadioDiscoveryPanel[1];
		TestFrames.waitFor(10, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The dialog is taken to be the showing window owned by this frame; the cast fails
				// if its first content component is not a RadioDiscoveryPanel.
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window.getOwner() == frame) {
						panel[0] = (RadioDiscoveryPanel) ((JDialog) window).getContentPane().getComponent(0);
					}
				}
				// Keeps polling until serials 21 and 22 are both listed, so a later pick can rely
				// on their rows being present.
				return panel[0] != null && listed(panel[0], 21) && listed(panel[0], 22);
			}
		});
		return panel[0];
	}

	static boolean listed(RadioDiscoveryPanel panel, int unit) throws Exception {
		// Reads the panel's private units list by reflection. In this class it is only called from
		// conditions that waitFor runs on the event thread.
		for (UnitInfo info : TestFrames.<List<UnitInfo>>field(panel, "units")) {
			if (info.serialNumber == unit) {
				return true;
			}
		}
		return false;
	}

	/** Picks the radio in the list, as a click on its row does. */
	static void pick(final RadioDiscoveryPanel panel, final int unit) throws Exception {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				List<UnitInfo> units = field(panel, "units");
				// Setting the list's selected index triggers the same selection handling as a
				// click. If no serial matches, nothing gets selected.
				for (int i = 0; i < units.size(); i++) {
					if (units.get(i).serialNumber == unit) {
						TestFrames.<JList<?>>field(panel, "listUnitsList").setSelectedIndex(i);
					}
				}
				return null;
			}
		});
	}

	static MainFrame newFrame() throws Exception {
		TestFrames.newStorage();
		return TestFrames.open("admin");
	}

	@Test
	void aReachableRadioIsAddedToTheTreeAsItsNodeTypeAndSelected() throws Exception {
		final MainFrame frame = newFrame();
		pick(findRadios(frame), 21);
		TestFrames.waitFor(10, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The pick counts as done once the frame's connect address becomes the hub's.
				return HUB.equals(frame.getConnectIpAddress());
			}
		});
		NetworkNodeInfo node = TestFrames.node(frame, HUB);
		// The node takes the serial number as its name and the hub role as its node type.
		assertEquals("21", node.getName());
		assertEquals(NetworkNodeInfo.NodeType.HUB, node.getNodeType());
	}

	@Test
	void theAddressEntryStaysShownWhenAnotherRadioAnswers() throws Exception {
		final RadioDiscoveryPanel panel = findRadios(newFrame());
		pick(panel, 22);
		final JPanel addressEntry = field(panel, "panelNewIpAddress");
		TestFrames.waitFor(10, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return addressEntry.isVisible();
			}
		});
		// Serial 24 starts only after the dialog is up, so only a later periodic request can find
		// it.
		RadioStandIn another = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(),
				"24,127.0.0.24,remote");
		try {
			// The next periodic request, within 5 s, finds it.
			TestFrames.waitFor(10, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return listed(panel, 24);
				}
			});
		} finally {
			another.close();
		}
		// After the list has changed, the panel named panelPingTest must still be visible.
		assertTrue(onEdt(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return TestFrames.<JPanel>field(panel, "panelPingTest").isVisible();
			}
		}));
	}

	@Test
	void aConnectionTestThatSucceedsAfterCancelSelectsNothing() throws Exception {
		final MainFrame frame = newFrame();
		final RadioDiscoveryPanel panel = findRadios(frame);
		// Only non-null new values are collected, so clearing the selection does not count as
		// publishing one.
		final List<Object> published = Collections.synchronizedList(new ArrayList<Object>());
		panel.addPropertyChangeListener(RadioDiscoveryPanel.SELECTED_UNIT_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() != null) {
					published.add(evt.getNewValue());
				}
			}
		});
		// A read held on the link keeps the connection test waiting in the queue.
		TestFrames.queueRead(frame.rci, HOLDING_LINK);
		// Makes sure the held read occupies the link before the pick, so the connection test
		// queued by the pick waits behind it.
		assertTrue(requestArrived.tryAcquire(10, TimeUnit.SECONDS));
		pick(panel, 21);
		// Cancel is clicked while the connection test is still queued; the reply is released only
		// afterwards, so the test can succeed only after the cancel.
		TestFrames.click(panel, "bCancel");
		replyHeld.countDown();

		// Returns once a read queued after everything above has run and the event thread has
		// caught up, so any late selection would already be in published.
		TestFrames.waitForQueuedRequests(frame.rci, HUB);
		assertEquals(Collections.emptyList(), published);
	}
}
