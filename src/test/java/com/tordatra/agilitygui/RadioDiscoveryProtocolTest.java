/*
 * Exercises RadioDiscoveryProtocol against one radio, serial 61, started by RadioStandIn with the
 * unreachable flag. Both tests share one protocol instance and a listener that puts every response
 * into a bounded queue. ask clears the queue, sends a get-net-info request with a token, and takes
 * the first response within five seconds. One test moves the radio with set-net-info and pings the
 * new address through a RadioConfigInterface until it answers. The other checks that adding a
 * listener while another is still handling a reply does not stop later replies.
 */
package com.tordatra.agilitygui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioModbusPingCallback;
import com.tordatra.agilitygui.RadioDiscoveryProtocol.EmsNetInfoResponse;
import com.tordatra.standin.RadioStandIn;

class RadioDiscoveryProtocolTest {

	static RadioStandIn standIn;
	static RadioDiscoveryProtocol disco;
	/**
	 * Holds at most 10 responses; add throws IllegalStateException on the delivering thread once
	 * the queue is full.
	 */
	static final BlockingQueue<EmsNetInfoResponse> responses = new ArrayBlockingQueue<EmsNetInfoResponse>(10);

	@BeforeAll
	static void start() throws Exception {
		standIn = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(),
				"61,127.0.0.61,remote,unreachable");
		disco = new RadioDiscoveryProtocol();
		disco.addResponseListener(new RadioDiscoveryProtocol.RadioDiscoveryResponseListener() {
			@Override
			public void handleResponse(EmsNetInfoResponse resp) {
				responses.add(resp);
			}
		});
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	static EmsNetInfoResponse ask(long token) throws Exception {
		responses.clear();
		disco.sendGetNetInfoRequest(0, token);
		// If the poll times out it returns null, and reading resp.token then throws
		// NullPointerException; a response with another token fails the assert.
		EmsNetInfoResponse resp = responses.poll(5, TimeUnit.SECONDS);
		assertEquals(token, resp.token);
		return resp;
	}

	static boolean ping(RadioConfigInterface rci, String host) throws Exception {
		final BlockingQueue<Boolean> result = new ArrayBlockingQueue<Boolean>(1);
		rci.modbusPing(host, new RadioModbusPingCallback() {
			@Override
			public void call(Throwable exc, boolean exists) {
				result.add(exists);
			}
		});
		// If no callback arrives within ten seconds, the null result throws NullPointerException
		// when unboxed on return.
		return result.poll(10, TimeUnit.SECONDS);
	}

	@Test
	void getNetInfoIsAnsweredAndSetNetInfoMovesTheRadio() throws Exception {
		EmsNetInfoResponse resp = ask(disco.getNewEmsToken());
		assertEquals(61, resp.unit);
		assertEquals("127.0.0.61", resp.ip);

		int ip = RadioDiscoveryProtocol.convertInetAddressToInt((Inet4Address) InetAddress.getByName("127.0.0.62"));
		// The mask 0xff000000 keeps the first octet, and ip | 0x00ffffff is the broadcast address
		// of that /8 network.
		disco.sendSetNetInfoRequest(61, ip, 0xff000000, ip | 0x00ffffff, 0);
		RadioConfigInterface rci = new RadioConfigInterface();
		rci.startThread();
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		boolean reached = false;
		// The radio may take time to move, so the ping is retried until it answers or five seconds
		// pass.
		while (!reached && System.nanoTime() < end) {
			reached = ping(rci, "127.0.0.62");
		}
		assertTrue(reached);
		// A fresh get-net-info request must now report the new address.
		assertEquals("127.0.0.62", ask(disco.getNewEmsToken()).ip);
	}

	@Test
	void aListenerAddedWhileAReplyIsDeliveredLeavesTheReceiverRunning() throws Exception {
		final CountDownLatch delivering = new CountDownLatch(1);
		final CountDownLatch added = new CountDownLatch(1);
		RadioDiscoveryProtocol.RadioDiscoveryResponseListener slow = new RadioDiscoveryProtocol.RadioDiscoveryResponseListener() {
			@Override
			public void handleResponse(EmsNetInfoResponse resp) {
				delivering.countDown();
				try {
					// Keeps the receiver inside delivery until late has been added.
					added.await();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		};
		RadioDiscoveryProtocol.RadioDiscoveryResponseListener late = new RadioDiscoveryProtocol.RadioDiscoveryResponseListener() {
			@Override
			public void handleResponse(EmsNetInfoResponse resp) {
			}
		};
		disco.addResponseListener(slow);
		try {
			disco.sendGetNetInfoRequest(0, disco.getNewEmsToken());
			assertTrue(delivering.await(5, TimeUnit.SECONDS));
			// Added while slow is still handling the previous reply.
			disco.addResponseListener(late);
			added.countDown();
			// The receiver still hands on the next reply.
			ask(disco.getNewEmsToken());
		} finally {
			// Both are removed, so the shared instance is left with only the queueing listener.
			disco.removeResponseListener(slow);
			disco.removeResponseListener(late);
		}
	}
}
