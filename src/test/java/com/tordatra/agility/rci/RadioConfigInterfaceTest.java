/*
 * Starts one hub and seventy remotes on loopback addresses through RadioStandIn, with a TLS
 * listener whose key is made by keytool, and shares one started RadioConfigInterface across the
 * tests. Each test enqueues requests and waits on a one-slot queue that the callback fills. The
 * tests cover queue order, reads longer than 125 registers, write sequences, the chunked RSSI
 * table, ping and the TLS path.
 */
package com.tordatra.agility.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.standin.RadioStandIn;

class RadioConfigInterfaceTest {

	/**
	 * The hub is unit 31 at this address.
	 */
	static final String HUB = "127.0.0.31";
	static final String PASSWORD = "radio-secret";
	static RadioStandIn standIn;
	static RadioConfigInterface rci;

	@BeforeAll
	static void startRadios() throws Exception {
		// keytool from the running Java makes a self-signed RSA key that is valid for two days.
		// The same file serves as key store and trust store, so the client accepts the listener's
		// certificate.
		File dir = Files.createTempDirectory("radios").toFile();
		File keyStore = new File(dir, "keystore.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "radio", "-keyalg", "RSA", "-dname", "CN=radio", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// These properties set the JSSE defaults for the whole test JVM, before any connection is
		// made.
		System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		// The hub holds 11 in register 1 and 77 in register 300, plus temp=40.
		List<String> args = new ArrayList<String>(Arrays.asList("--dir", dir.getPath(), "--tls", keyStore.getPath(),
				PASSWORD, "31," + HUB + ",hub,1=11,300=77,temp=40"));
		// More remotes than one 125-register read holds: the table is read in several chunks.
		for (int unit = 1000; unit < 1070; unit++) {
			args.add(unit + ",127.0.1." + (unit - 1000) + ",remote,unreachable,rssi=" + (unit - 1100));
		}
		standIn = RadioStandIn.start(args.toArray(new String[0]));
		rci = new RadioConfigInterface();
		rci.startThread();
	}

	@AfterAll
	static void stopRadios() {
		standIn.close();
	}

	/**
	 * Waits up to 10 seconds; an error becomes an AssertionError in the calling test.
	 */
	static ReadMultipleRegistersResponse read(RadioConfigInterface rci, int firstRef, int count) throws Exception {
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		rci.readConfig(HUB, firstRef, count, new RadioReadCallback() {
			@Override
			public void call(Throwable exc, ReadMultipleRegistersResponse data, int ref) {
				result.add(exc != null ? exc : data);
			}
		});
		Object o = result.poll(10, TimeUnit.SECONDS);
		if (o instanceof Throwable) {
			throw new AssertionError(o);
		}
		return (ReadMultipleRegistersResponse) o;
	}

	@Test
	void queueTakesLowerPriorityFirstThenLowerSeq() throws Exception {
		RadioConfigInterface idle = new RadioConfigInterface();
		final BlockingQueue<String> order = new ArrayBlockingQueue<String>(3);
		idle.readRssiTable("127.0.0.99", new RadioReadRssiTableCallback() {
			@Override
			public void call(Throwable exc, List<Integer> words) {
				order.add("rssi");
			}
		});
		for (final String name : new String[] { "first", "second" }) {
			idle.readConfig("127.0.0.99", 0, 1, new RadioReadCallback() {
				@Override
				public void call(Throwable exc, ReadMultipleRegistersResponse data, int firstRef) {
					order.add(name);
				}
			});
		}
		idle.startThread();
		for (String expected : new String[] { "first", "second", "rssi" }) {
			assertEquals(expected, order.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	void readLongerThan125RegistersComesBackWhole() throws Exception {
		// 300 registers are more than two 125-register reads hold; ref 0 and ref 299 hold
		// registers 1 and 300.
		ReadMultipleRegistersResponse data = read(rci, 0, 300);
		assertEquals(300, data.getWordCount());
		assertEquals(11, data.getRegisterValue(0));
		assertEquals(77, data.getRegisterValue(299));
	}

	@Test
	void writeSequenceLandsInTheRegisters() throws Exception {
		RadioWriteSequence sequence = new RadioWriteSequence();
		sequence.writeShort(100, 5);
		// Written low word first: register 101 gets 0x5678 and register 102 gets 0x1234.
		sequence.writeLong(101, 0x12345678L);
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		rci.writeConfig(HUB, sequence, new RadioWriteCallback() {
			@Override
			public void call(Throwable exc) {
				result.add(exc != null ? exc : "done");
			}
		});
		assertEquals("done", result.poll(10, TimeUnit.SECONDS));
		RadioStandIn.Radio radio = standIn.radio(31);
		assertEquals(5, radio.getRegister(100));
		assertEquals(0x5678, radio.getRegister(101));
		assertEquals(0x1234, radio.getRegister(102));
	}

	@Test
	void rssiTableIsReadWholeInChunksAndEndsAtNodeZero() throws Exception {
		List<Integer> expected = new ArrayList<Integer>();
		for (int unit = 1000; unit < 1070; unit++) {
			// Each remote adds its unit number and its rssi as an unsigned 16-bit word, for
			// example 1000 and -100 & 0xffff = 65436. The 70 remotes give 140 words, more than one
			// 125-register read holds.
			expected.addAll(Arrays.asList(unit, (unit - 1100) & 0xffff));
		}
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		rci.readRssiTable(HUB, new RadioReadRssiTableCallback() {
			@Override
			public void call(Throwable exc, List<Integer> words) {
				result.add(exc != null ? exc : words);
			}
		});
		assertEquals(expected, result.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void pingTellsAListeningRadioFromAnUnreachableOne() throws Exception {
		final BlockingQueue<Boolean> result = new ArrayBlockingQueue<Boolean>(2);
		// The results are expected in queueing order: first the hub, which answers, then an
		// address where nothing listens.
		for (String host : new String[] { HUB, "127.0.0.99" }) {
			rci.modbusPing(host, new RadioModbusPingCallback() {
				@Override
				public void call(Throwable exc, boolean exists) {
					assertNull(exc);
					result.add(exists);
				}
			});
		}
		assertTrue(result.poll(10, TimeUnit.SECONDS));
		assertFalse(result.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void sslModeReadsThroughTheTlsListener() throws Exception {
		// A separate interface with TLS turned on, given the password keytool used for the
		// keystore.
		RadioConfigInterface ssl = new RadioConfigInterface();
		ssl.setSslEnabled(true);
		ssl.setKeystorePassword(PASSWORD);
		ssl.startThread();
		// Ref 23 is where the hub's temp=40 value is expected.
		ReadMultipleRegistersResponse data = read(ssl, 23, 1);
		assertEquals(40, data.getRegisterValue(0));
	}
}
