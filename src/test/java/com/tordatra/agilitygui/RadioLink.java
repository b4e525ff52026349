package com.tordatra.agilitygui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Modbus TCP link on port 502 in front of a stand-in radio. Each request and its reply pass
 * through the hooks, which a test overrides to change, split, hold or drop them on the way.
 */
class RadioLink {

	/** @return the request to pass on to the radio */
	byte[] request(byte[] frame) throws Exception {
		return frame;
	}

	/** Sends the radio's reply to the request back; throwing drops the connection. */
	void reply(OutputStream out, byte[] request, byte[] frame) throws Exception {
		send(out, frame);
	}

	/** Links every client that connects to from:502 with to:502. */
	RadioLink start(String from, final String to) throws IOException {
		final ServerSocket server = new ServerSocket(502, 50, InetAddress.getByName(from));
		daemon(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = server.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								serve(client, to);
							}
						});
					} catch (IOException ex) {
						return;
					}
				}
			}
		});
		return this;
	}

	private void serve(Socket client, String to) {
		try {
			Socket radio = new Socket(to, 502);
			try {
				client.setTcpNoDelay(true);
				DataInputStream fromClient = new DataInputStream(client.getInputStream());
				DataInputStream fromRadio = new DataInputStream(radio.getInputStream());
				while (true) {
					byte[] request = request(readFrame(fromClient));
					send(radio.getOutputStream(), request);
					reply(client.getOutputStream(), request, readFrame(fromRadio));
				}
			} finally {
				radio.close();
				client.close();
			}
		} catch (Exception ex) {
			// The client closed, or a hook dropped the connection.
		}
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/** A read of the RSSI table: function 3 from register 512 (reference 0x01FF). */
	static boolean isRssiTableRead(byte[] frame) {
		return frame[7] == 3 && frame[8] == 0x01 && frame[9] == (byte) 0xff;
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
}
