/*
 * Uploads files to one RadioStandIn remote with FileLoader and checks what lands in the radio's
 * directory, waiting on each transfer through the loader's status callback. Two tests put a
 * RadioLink between the loader and the radio: one flips a data bit to provoke a CRC error, and one
 * splits each echo into pieces.
 */
package com.tordatra.agilitygui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tordatra.standin.RadioStandIn;

class FileLoaderTest {

	static final String RADIO = "127.0.0.51";
	static RadioStandIn standIn;
	/**
	 * The radio stores uploads under this directory, in the subdirectory named by its unit number,
	 * 51.
	 */
	static File dir;

	@BeforeAll
	static void startRadio() throws Exception {
		dir = Files.createTempDirectory("radios").toFile();
		standIn = RadioStandIn.start("--dir", dir.getPath(), "51," + RADIO + ",remote");
	}

	@AfterAll
	static void stopRadio() {
		standIn.close();
	}

	static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		// Seeding with the length makes any given length always give the same bytes.
		new Random(length).nextBytes(data);
		return data;
	}

	/**
	 * Transfers as the program does, on the loader's own thread, and returns the done status
	 * (null on success).
	 */
	static String upload(FileLoader loader) throws InterruptedException {
		final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
		loader.setStatusCallback(new FileLoader.StatusCallback() {
			@Override
			public void update(boolean isDone, String status, int bytesSent, int bytesTotal, int percent) {
				// Progress updates are ignored; only the final update is passed on, where a null
				// status means success.
				if (isDone) {
					done.add(status == null ? "success" : status);
				}
			}
		});
		loader.startTransfer();
		String status = done.poll(30, TimeUnit.SECONDS);
		return "success".equals(status) ? null : status;
	}

	@Test
	void cpuUploadIsStoredByteForByte() throws Exception {
		File image = File.createTempFile("main", ".bin");
		byte[] content = randomBytes(1000);
		Files.write(image.toPath(), content);
		LazyOpenByteReadingChannel source = new LazyOpenByteReadingChannel(image.getPath());
		// A CPU image is stored on the radio as main.bin.
		assertNull(upload(new FileLoader(source, -1L, FileLoader.FileNumber.CPU.getFileNumber(), RADIO)));
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "51/main.bin").toPath()));
	}

	@Test
	void fileSystemUploadWritesThenDeletes() throws Exception {
		File local = File.createTempFile("settings", ".txt");
		byte[] content = randomBytes(501);
		Files.write(local.toPath(), content);
		File remote = new File(dir, "51/etc/settings.txt");

		// Uploads the local file to this path inside the radio's file system.
		assertNull(upload(new FileLoader(new FileObjectStreamSource(local.getPath(), "etc/settings.txt"), -1,
				FileLoader.FileNumber.FILESYSTEM, RADIO)));
		assertArrayEquals(content, Files.readAllBytes(remote.toPath()));

		// With no local file, the same path is deleted on the radio.
		assertNull(upload(new FileLoader(new FileObjectStreamSource(null, "etc/settings.txt"), -1,
				FileLoader.FileNumber.FILESYSTEM, RADIO)));
		assertFalse(remote.exists());
	}

	/**
	 * A link that corrupts one data byte on its way to the radio, and mends the echo on its way
	 * back, so that only the radio's CRC check can notice.
	 */
	static void startCorruptingLink(String from, String to) throws IOException {
		new RadioLink() {
			boolean first = true;

			@Override
			byte[] request(byte[] frame) {
				if (first) {
					// Only the first frame is changed. Flipping the same bit of its echo below
					// restores what the loader sent, so the loader's echo comparison does not
					// notice.
					frame[20] ^= 1;
				}
				return frame;
			}

			@Override
			void reply(OutputStream out, byte[] request, byte[] frame) throws IOException {
				if (first) {
					frame[20] ^= 1;
					// first is cleared only after the echo is mended, so the request and the reply
					// act on the same frame.
					first = false;
				}
				send(out, frame);
			}
		}.start(from, to);
	}

	@Test
	void wrongCrcIsReportedAsAnError() throws Exception {
		startCorruptingLink("127.0.0.52", RADIO);
		File image = File.createTempFile("fpga", ".bin");
		Files.write(image.toPath(), randomBytes(600));
		String status = upload(new FileLoader(new LazyOpenByteReadingChannel(image.getPath()), -1L,
				FileLoader.FileNumber.FPGA.getFileNumber(), "127.0.0.52"));
		// trim removes whitespace around the status text, and the failed FPGA upload must leave no
		// fpga.bin behind.
		assertEquals("Modbus error 0x04", status.trim());
		assertFalse(new File(dir, "51/fpga.bin").exists());
	}

	@Test
	void echoesArrivingInPiecesAreReadWhole() throws Exception {
		// Each echo comes in three segments: part of the header, the rest of it with a few data
		// bytes, then the remaining data.
		new RadioLink() {
			@Override
			void reply(OutputStream out, byte[] request, byte[] frame) throws Exception {
				// Splits at bytes 3 and 10, with 20 ms pauses so the pieces tend to arrive as
				// separate reads.
				send(out, Arrays.copyOfRange(frame, 0, 3));
				Thread.sleep(20);
				send(out, Arrays.copyOfRange(frame, 3, 10));
				Thread.sleep(20);
				send(out, Arrays.copyOfRange(frame, 10, frame.length));
			}
		}.start("127.0.0.53", RADIO);
		File image = File.createTempFile("rfcpu", ".bin");
		byte[] content = randomBytes(600);
		Files.write(image.toPath(), content);
		assertNull(upload(new FileLoader(new LazyOpenByteReadingChannel(image.getPath()), -1L,
				FileLoader.FileNumber.RF_CPU.getFileNumber(), "127.0.0.53")));
		// An RF_CPU upload is stored on the radio as rf.bin.
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "51/rf.bin").toPath()));
	}
}
