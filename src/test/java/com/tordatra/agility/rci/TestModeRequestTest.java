/*
 * Runs each carrier test request against one RadioStandIn remote through a shared
 * RadioConfigInterface. It compares the exact sequence of register writes the request causes,
 * which the radio records as register and value pairs.
 */
package com.tordatra.agility.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.standin.RadioStandIn;

class TestModeRequestTest {

	static final String RADIO = "127.0.0.41";
	static RadioStandIn standIn;
	/**
	 * Created at class load; its thread starts once the radio is up.
	 */
	static RadioConfigInterface rci = new RadioConfigInterface();

	@BeforeAll
	static void startRadio() throws Exception {
		standIn = RadioStandIn.start("--dir", Files.createTempDirectory("radios").toString(), "41," + RADIO + ",remote");
		rci.startThread();
	}

	@AfterAll
	static void stopRadio() {
		standIn.close();
	}

	/**
	 * Runs the request and returns the register writes it made, as "number=value".
	 */
	static List<String> writesOf(TestModeRequest request) throws Exception {
		RadioStandIn.Radio radio = standIn.radio(41);
		// Cleared first, so the list holds only this request's writes.
		radio.writes.clear();
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		rci.enqueueWriteRequest(RADIO, request, new RadioWriteCallback() {
			@Override
			public void call(Throwable exc) {
				result.add(exc != null ? exc : "done");
			}
		});
		// A failed request puts its Throwable in the queue, and this assertion then fails and
		// shows it.
		assertEquals("done", result.poll(40, TimeUnit.SECONDS));
		List<String> writes = new ArrayList<String>();
		for (int[] write : radio.writes) {
			// Each write is a register number followed by its value.
			writes.add(write[0] + "=" + write[1]);
		}
		return writes;
	}

	@Test
	void carrierRequestsWriteTheirRegistersInOrder() throws Exception {
		// The unmodulated start is a single write of 7 to register 52.
		assertEquals(listOf("52=7"), writesOf(new UnmodulatedTestStartRequest()));

		// Any bit rate but 6250000 is sent as 3125000 (0x2FAF08), low word first.
		ModulatedTestStartRequest modulated = new ModulatedTestStartRequest();
		modulated.bitrate = 1200;
		assertEquals(listOf("52=6", "52=10", "2=44808", "3=47", "53=1"), writesOf(modulated));

		CommonTestStopRequest stop = new CommonTestStopRequest();
		// 6250000 is 0x5F5E10 and is sent unchanged: the low word 0x5E10 (24080) goes to register
		// 2 and the high word 0x5F (95) to register 3.
		stop.bitrate = 6250000;
		assertEquals(listOf("52=1", "53=1", "52=14", "52=0", "2=24080", "3=95", "53=1"), writesOf(stop));
	}

	static List<String> listOf(String... items) {
		List<String> list = new ArrayList<String>();
		for (String item : items) {
			list.add(item);
		}
		return list;
	}
}
