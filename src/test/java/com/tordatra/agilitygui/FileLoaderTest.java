package com.tordatra.agilitygui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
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
		assertNull(upload(new FileLoader(source, -1L, FileLoader.FileNumber.CPU.getFileNumber(), RADIO)));
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "51/main.bin").toPath()));
	}

	@Test
	void fileSystemUploadWritesThenDeletes() throws Exception {
		File local = File.createTempFile("settings", ".txt");
		byte[] content = randomBytes(501);
		Files.write(local.toPath(), content);
		File remote = new File(dir, "51/etc/settings.txt");

		assertNull(upload(new FileLoader(new FileObjectStreamSource(local.getPath(), "etc/settings.txt"), -1,
				FileLoader.FileNumber.FILESYSTEM, RADIO)));
		assertArrayEquals(content, Files.readAllBytes(remote.toPath()));

		assertNull(upload(new FileLoader(new FileObjectStreamSource(null, "etc/settings.txt"), -1,
				FileLoader.FileNumber.FILESYSTEM, RADIO)));
		assertFalse(remote.exists());
	}

	/**
	 * A link that corrupts one data byte on its way to the radio, and mends the echo on its way
	 * back, so that only the radio's CRC check can notice.
	 */
	static void startCorruptingLink(final String from, final String to) throws IOException {
		final ServerSocket server = new ServerSocket(502, 1, InetAddress.getByName(from));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket client = server.accept();
					Socket radio = new Socket(to, 502);
					server.close();
					DataInputStream fromClient = new DataInputStream(client.getInputStream());
					DataInputStream fromRadio = new DataInputStream(radio.getInputStream());
					for (boolean first = true; ; first = false) {
						byte[] request = readFrame(fromClient);
						if (first) {
							request[20] ^= 1;
						}
						send(radio.getOutputStream(), request);
						byte[] response = readFrame(fromRadio);
						if (first) {
							response[20] ^= 1;
						}
						send(client.getOutputStream(), response);
					}
				} catch (IOException ex) {
					// The transfer ended.
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] header = new byte[6];
		in.readFully(header);
		byte[] frame = new byte[6 + (((header[4] & 0xff) << 8) | (header[5] & 0xff))];
		System.arraycopy(header, 0, frame, 0, 6);
		in.readFully(frame, 6, frame.length - 6);
		return frame;
	}

	static void send(OutputStream out, byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	@Test
	void wrongCrcIsReportedAsAnError() throws Exception {
		startCorruptingLink("127.0.0.52", RADIO);
		File image = File.createTempFile("fpga", ".bin");
		Files.write(image.toPath(), randomBytes(600));
		String status = upload(new FileLoader(new LazyOpenByteReadingChannel(image.getPath()), -1L,
				FileLoader.FileNumber.FPGA.getFileNumber(), "127.0.0.52"));
		assertEquals("Modbus error 0x04", status.trim());
		assertFalse(new File(dir, "51/fpga.bin").exists());
	}
}
