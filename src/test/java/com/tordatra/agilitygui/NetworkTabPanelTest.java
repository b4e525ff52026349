/*
 * Tests the network monitor of NetworkTabPanel against a hub, serial 41, and a remote, serial 42
 * reporting RSSI -70, both started by RadioStandIn. A RadioLink in front of the hub picks out
 * reads of the RSSI table and, according to the static flags, either drops the connection once or
 * blocks until a latch opens; the flags are reset before each test. networkTab builds a frame with
 * both nodes in the tree and the hub, or its link, selected. The tests check the table rows during
 * normal monitoring, after a read dropped late in monitoring, and after Stop while a read is still
 * pending.
 */
package com.tordatra.agilitygui;

import static com.tordatra.agilitygui.TestFrames.click;
import static com.tordatra.agilitygui.TestFrames.field;
import static com.tordatra.agilitygui.TestFrames.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.standin.RadioStandIn;

class NetworkTabPanelTest {

	static final String HUB = "127.0.0.41";
	static final String REMOTE = "127.0.0.42";
	/** A link in front of the hub, whose RSSI table replies a test can drop or hold. */
	static final String HUB_LINK = "127.0.0.43";
	static RadioStandIn standIn;

	/**
	 * Volatile because the link's own threads read it. The link clears it the first time it drops
	 * a reply, so only one reply is lost.
	 */
	static volatile boolean dropRssiReply;
	/**
	 * Null lets replies through; once set to a latch, each RSSI reply waits until that latch is
	 * counted down.
	 */
	static volatile CountDownLatch rssiReplyHeld;
	/**
	 * Gains one permit for each RSSI table read the link sees.
	 */
	static final Semaphore rssiReadArrived = new Semaphore(0);

	@BeforeAll
	static void startRadios() throws Exception {
		standIn = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(), "41," + HUB + ",hub",
				"42," + REMOTE + ",remote,rssi=-70");
		new RadioLink() {
			@Override
			void reply(OutputStream out, byte[] request, byte[] frame) throws Exception {
				// Only RSSI table reads are affected; every other request passes straight through.
				if (isRssiTableRead(request)) {
					rssiReadArrived.release();
					if (dropRssiReply) {
						dropRssiReply = false;
						// Throwing out of reply makes RadioLink close both sockets, so the client
						// sees a lost connection instead of a reply.
						throw new IOException("dropped");
					}
					if (rssiReplyHeld != null) {
						rssiReplyHeld.await();
					}
				}
				send(out, frame);
			}
		}.start(HUB_LINK, HUB);
	}

	@AfterAll
	static void stopRadios() {
		standIn.close();
	}

	@BeforeEach
	void passReplies() {
		dropRssiReply = false;
		rssiReplyHeld = null;
		// Drops permits left over from earlier tests, so tryAcquire waits for a read made by this
		// test.
		rssiReadArrived.drainPermits();
	}

	/**
	 * A MainFrame in which the remote and the hub at the address are in the tree and the hub is
	 * selected.
	 */
	static NetworkTabPanel networkTab(final String hubAddress) throws Exception {
		TestFrames.newStorage();
		final MainFrame frame = TestFrames.open("admin");
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				// Only the hub is selected. Its address can be HUB_LINK, so that its traffic goes
				// through the link.
				frame.networkMenuPanel.addFoundNode("Remote 42", REMOTE, false);
				frame.networkMenuPanel.addFoundNode("Hub 41", hubAddress, true);
				frame.networkMenuPanel.selectNodeByAddress(hubAddress);
				return null;
			}
		});
		return frame.networkTabPanel;
	}

	static Callable<Boolean> rowCount(final NetworkTabPanel panel, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return TestFrames.<TableModel>field(panel, "tableModel").getRowCount() == count;
			}
		};
	}

	@Test
	void monitorListsTheHubsRadiosWithAddressAndName() throws Exception {
		final NetworkTabPanel panel = networkTab(HUB);
		click(panel, "bNetworkMonitorStart");
		final TableModel table = field(panel, "tableModel");
		TestFrames.waitFor(15, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for exactly one row whose address column holds REMOTE.
				return table.getRowCount() == 1 && REMOTE.equals(table.getValueAt(0, 2).toString());
			}
		});
		String[] row = onEdt(new Callable<String[]>() {
			@Override
			public String[] call() {
				String[] cells = new String[4];
				for (int i = 0; i < 4; i++) {
					cells[i] = table.getValueAt(0, i).toString();
				}
				return cells;
			}
		});
		// The columns are serial number, RSSI, address and node name.
		assertEquals(Arrays.asList("42", "-70", REMOTE, "Remote 42"), Arrays.asList(row));
		click(panel, "bNetworkMonitorStop");
	}

	@Test
	void aFailedReadAfterMinutesOfMonitoringIsRetriedAfterTheInterval() throws Exception {
		final NetworkTabPanel panel = networkTab(HUB_LINK);
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The tick count of ten minutes of monitoring.
				Field ticks = NetworkTabPanel.class.getDeclaredField("tickCounter");
				ticks.setAccessible(true);
				ticks.setLong(panel, 600);
				return null;
			}
		});
		// The first RSSI read is dropped, so a row can appear within 15 s only if the read is
		// retried.
		dropRssiReply = true;
		click(panel, "bNetworkMonitorStart");
		TestFrames.waitFor(15, rowCount(panel, 1));
		click(panel, "bNetworkMonitorStop");
	}

	@Test
	void aReadStillPendingAtStopLeavesTheTableEmpty() throws Exception {
		NetworkTabPanel panel = networkTab(HUB_LINK);
		// From here on, each RSSI reply waits on this latch.
		rssiReplyHeld = new CountDownLatch(1);
		click(panel, "bNetworkMonitorStart");
		// Stop is clicked only after the read is being held at the link, so the read is still
		// pending when monitoring stops.
		assertTrue(rssiReadArrived.tryAcquire(10, TimeUnit.SECONDS));
		click(panel, "bNetworkMonitorStop");
		rssiReplyHeld.countDown();

		// Takes the panel's rci by reflection and waits for a read queued behind the held one, so
		// its result has been handled before the table is checked.
		TestFrames.waitForQueuedRequests(TestFrames.<RadioConfigInterface>field(panel, "rci"), HUB);
		// The reply that arrives late must not add a row after Stop.
		assertTrue(onEdt(rowCount(panel, 0)));
	}
}
