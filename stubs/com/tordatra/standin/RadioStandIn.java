/*
 * Stand-in for radios: a device is not rebuilt here. This program simulates one or more radios on
 * loopback addresses, so that the desktop program, FileLoader and the tests have something to
 * talk to: Modbus TCP on <address>:502 (read holding registers, write single register, write file
 * record), an optional TLS Modbus listener on <address>:4502, and the discovery protocol on
 * 224.10.20.30 (interface lo only).
 */
package com.tordatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.tordatra.agility.mdbinfo.MdbVariableInfo;
import com.tordatra.agility.mdbinfo.RadioMdbInfo;

/**
 * Parses leading options and then one Radio per spec, joins the discovery group on lo, starts the
 * discovery thread, and binds listeners for every radio not marked unreachable. Each radio keeps
 * its own 65536-register array and a log of single-register writes. Every accepted connection is
 * served on its own daemon thread with its own Transfer, so file-record data is assembled per
 * connection. A finished transfer passes a CRC-32 check and is then written into the radio's
 * folder.
 */
public class RadioStandIn {

	static final String USAGE = "Arguments: [--dir <folder>] [--tls <keystore> <password>] <radio>...\n"
			+ "  radio: <unit>,<127.0.0.x>,<hub|remote>[,unreachable][,<register>=<value>]...\n"
			+ "  register: a 1-based number or a RadioMdbInfo name (long names take 32-bit values)";
	static final String GROUP = "224.10.20.30";
	static final int REQUEST_PORT = 8803;
	static final int RESPONSE_PORT = 8802;
	static final int MODBUS_PORT = 502;
	static final int TLS_PORT = 4502;
	static final int RSSI_TABLE_FIRST_REF = 511; // register number 512
	static final String[] FIRMWARE_FILE_NAMES = { null, "main.bin", "fpga.bin", "rf.bin" };
	static final int FILESYSTEM = 4;

	public final List<Radio> radios = new ArrayList<Radio>();
	private SSLContext tlsContext = null;
	private MulticastSocket discoverySocket;
	private volatile boolean closed = false;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println(USAGE);
			return;
		}
		start(args);
		// The stand-in's threads are daemons, so main keeps the program running.
		Thread.currentThread().join();
	}

	public static RadioStandIn start(String... args) throws Exception {
		RadioStandIn standIn = new RadioStandIn();
		File dir = new File("radios");
		int i = 0;
		for (; i < args.length && args[i].startsWith("--"); i++) {
			if (args[i].equals("--dir")) {
				dir = new File(args[++i]);
			} else if (args[i].equals("--tls")) {
				standIn.tlsContext = makeTlsContext(args[i + 1], args[i + 2].toCharArray());
				i += 2;
			} else {
				throw new IllegalArgumentException(USAGE);
			}
		}
		for (; i < args.length; i++) {
			standIn.radios.add(standIn.new Radio(args[i], dir));
		}
		standIn.discoverySocket = new MulticastSocket(REQUEST_PORT);
		standIn.discoverySocket.setNetworkInterface(NetworkInterface.getByName("lo"));
		standIn.discoverySocket.joinGroup(InetAddress.getByName(GROUP));
		standIn.startThread(new Runnable() {
			@Override
			public void run() {
				standIn.runDiscovery();
			}
		});
		for (Radio radio : standIn.radios) {
			if (!radio.unreachable) {
				radio.listen(radio.address);
			}
			log(radio, "%s at %s%s, folder %s", radio.hub ? "hub" : "remote", radio.address,
					radio.unreachable ? " (unreachable)" : "", radio.folder);
		}
		return standIn;
	}

	private static SSLContext makeTlsContext(String keyStoreFile, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keyStoreFile);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public void close() {
		closed = true;
		discoverySocket.close();
		for (Radio radio : radios) {
			radio.closeListeners();
		}
	}

	public Radio radio(int unit) {
		for (Radio radio : radios) {
			if (radio.unit == unit) {
				return radio;
			}
		}
		return null;
	}

	private static void log(Radio radio, String format, Object... args) {
		System.out.println("radio " + radio.unit + ": " + String.format(format, args));
	}

	private void startThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "RadioStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * get-net-info (command 0) for unit 0 or a radio's unit is answered on the response port;
	 * set-net-info (command 1) moves that radio's Modbus listener to a new loopback address.
	 */
	private void runDiscovery() {
		byte[] buf = new byte[64];
		while (!closed) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				discoverySocket.receive(packet);
				if (packet.getLength() < 8) {
					continue;
				}
				int command = buf[0];
				int unit = ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
				int token = ByteBuffer.wrap(buf).getInt(4);
				for (Radio radio : radios) {
					if (command == 0 && (unit == 0 || unit == radio.unit)) {
						byte[] reply = radio.netInfoReply(token);
						discoverySocket.send(new DatagramPacket(reply, reply.length,
								InetAddress.getByName(GROUP), RESPONSE_PORT));
						log(radio, "get-net-info answered (%s)", radio.address);
					} else if (command == 1 && unit == radio.unit && packet.getLength() >= 24) {
						radio.setNetInfo(Arrays.copyOfRange(buf, 8, 24));
					}
				}
			} catch (IOException ex) {
				if (!closed) {
					System.err.println("discovery: " + ex);
				}
			}
		}
	}

	/**
	 * The records of one write file record transfer, assembled per connection.
	 */
	static class Transfer {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public class Radio {
		public final int unit;
		public final boolean hub;
		final boolean unreachable;
		public volatile String address;
		private byte[] netmask = { (byte) 255, 0, 0, 0 };
		private byte[] broadcast = { 127, (byte) 255, (byte) 255, (byte) 255 };
		private byte[] gateway = { 0, 0, 0, 0 };
		private final int[] registers = new int[65536];
		/** Each register write as {number (1-based), value}, in order. */
		public final List<int[]> writes = Collections.synchronizedList(new ArrayList<int[]>());
		public final File folder;
		private ServerSocket modbusServer;
		private ServerSocket tlsServer;

		Radio(String spec, File dir) {
			String[] parts = spec.split(",");
			unit = Integer.parseInt(parts[0]);
			address = parts[1];
			hub = parts[2].equalsIgnoreCase("hub");
			setRegister(RadioMdbInfo.nodeType, hub ? 1 : 0);
			boolean noListener = false;
			for (int i = 3; i < parts.length; i++) {
				if (parts[i].equalsIgnoreCase("unreachable")) {
					noListener = true;
					continue;
				}
				String[] nameValue = parts[i].split("=");
				long value = Long.decode(nameValue[1]);
				if (nameValue[0].matches("\\d+")) {
					setRegister(Integer.parseInt(nameValue[0]), (int) value);
					continue;
				}
				MdbVariableInfo info = RadioMdbInfo.mdbVariableInfoByLowerNameMap.get(nameValue[0].toLowerCase());
				if (info == null) {
					throw new IllegalArgumentException("unknown register " + nameValue[0]);
				}
				setRegister(info.index, (int) value);
				if (info.isLong) {
					setRegister(info.index + 1, (int) (value >> 16));
				}
			}
			unreachable = noListener;
			folder = new File(dir, Integer.toString(unit));
		}

		/** @param number 1-based register number */
		public synchronized int getRegister(int number) {
			return registers[number - 1];
		}

		synchronized void setRegister(int number, int value) {
			registers[number - 1] = value & 0xffff;
		}

		/**
		 * A hub's RSSI table lists every other simulated radio (node number, then its rssi register
		 * as a signed 16-bit word), then a 0 node number.
		 */
		private synchronized int readRef(int ref) {
			if (hub && ref >= RSSI_TABLE_FIRST_REF) {
				int word = ref - RSSI_TABLE_FIRST_REF;
				List<Radio> others = new ArrayList<Radio>(radios);
				others.remove(this);
				if (word / 2 >= others.size()) {
					return 0;
				}
				Radio other = others.get(word / 2);
				return (word % 2 == 0) ? other.unit & 0xffff : other.getRegister(RadioMdbInfo.rssi);
			}
			return registers[ref];
		}

		byte[] netInfoReply(int token) throws IOException {
			ByteBuffer b = ByteBuffer.allocate(30);
			b.put((byte) 0).put((byte) (unit >> 16)).put((byte) (unit >> 8)).put((byte) unit);
			b.putInt(token);
			b.put(InetAddress.getByName(address).getAddress());
			b.put(netmask).put(broadcast).put(gateway);
			b.put(new byte[] { 2, 0, 0, (byte) (unit >> 16), (byte) (unit >> 8), (byte) unit });
			return b.array();
		}

		void setNetInfo(byte[] info) throws IOException {
			InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(info, 0, 4));
			if (!ip.isLoopbackAddress()) {
				log(this, "set-net-info to %s refused: not a loopback address", ip.getHostAddress());
				return;
			}
			netmask = Arrays.copyOfRange(info, 4, 8);
			broadcast = Arrays.copyOfRange(info, 8, 12);
			gateway = Arrays.copyOfRange(info, 12, 16);
			listen(ip.getHostAddress());
			log(this, "set-net-info: moved to %s", address);
		}

		synchronized void listen(String newAddress) throws IOException {
			closeListeners();
			address = newAddress;
			InetAddress addr = InetAddress.getByName(newAddress);
			modbusServer = new ServerSocket();
			modbusServer.setReuseAddress(true);
			modbusServer.bind(new InetSocketAddress(addr, MODBUS_PORT));
			accept(modbusServer);
			if (tlsContext != null) {
				tlsServer = tlsContext.getServerSocketFactory().createServerSocket(TLS_PORT, 50, addr);
				accept(tlsServer);
			}
		}

		synchronized void closeListeners() {
			for (ServerSocket server : new ServerSocket[] { modbusServer, tlsServer }) {
				if (server != null) {
					try {
						server.close();
					} catch (IOException ex) {
						// Closing only releases the port.
					}
				}
			}
			modbusServer = null;
			tlsServer = null;
		}

		private void accept(final ServerSocket server) {
			startThread(new Runnable() {
				@Override
				public void run() {
					while (!server.isClosed()) {
						try {
							final Socket socket = server.accept();
							startThread(new Runnable() {
								@Override
								public void run() {
									serve(socket);
								}
							});
						} catch (IOException ex) {
							// The listener was closed or moved.
						}
					}
				}
			});
		}

		private void serve(Socket socket) {
			Transfer transfer = new Transfer();
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				while (true) {
					byte[] header = new byte[7];
					try {
						in.readFully(header);
					} catch (EOFException ex) {
						break;
					}
					int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
					byte[] pdu = new byte[length - 1];
					in.readFully(pdu);
					out.write(frame(header, handle(pdu, transfer)));
					out.flush();
				}
			} catch (IOException ex) {
				// The client went away.
			} finally {
				try {
					socket.close();
				} catch (IOException ex) {
					// Closing only releases the socket.
				}
			}
		}

		/**
		 * @return the response PDU
		 */
		byte[] handle(byte[] pdu, Transfer transfer) throws IOException {
			ByteBuffer b = ByteBuffer.wrap(pdu);
			int function = pdu[0] & 0xff;
			if (function == 3) {
				int ref = b.getShort(1) & 0xffff;
				int count = b.getShort(3) & 0xffff;
				if (count < 1 || count > 125) {
					return exception(function, 3);
				}
				if (ref + count > registers.length) {
					return exception(function, 2);
				}
				ByteBuffer r = ByteBuffer.allocate(2 + 2 * count);
				r.put((byte) 3).put((byte) (2 * count));
				for (int i = 0; i < count; i++) {
					r.putShort((short) readRef(ref + i));
				}
				log(this, "read %d..%d", ref + 1, ref + count);
				return r.array();
			}
			if (function == 6) {
				int number = (b.getShort(1) & 0xffff) + 1;
				int value = b.getShort(3) & 0xffff;
				setRegister(number, value);
				writes.add(new int[] { number, value });
				log(this, "write %d = %d", number, value);
				return pdu;
			}
			if (function == 0x15) {
				return writeFileRecord(pdu, transfer);
			}
			return exception(function, 1);
		}

		/**
		 * Each request is echoed; at the closing empty record the CRC-32 (little-endian, after the
		 * optional pad) is checked and the stream stored.
		 */
		private byte[] writeFileRecord(byte[] pdu, Transfer transfer) throws IOException {
			// Only the first sub-request is read, and the byte count and reference type are not
			// checked. A Modbus write file record request, by contrast, may carry several
			// sub-requests in one PDU.
			ByteBuffer b = ByteBuffer.wrap(pdu);
			int fileNumber = b.getShort(3) & 0xffff;
			int recordNumber = b.getShort(5) & 0xffff;
			int words = b.getShort(7) & 0xffff;
			if (recordNumber == 0) {
				transfer.data.reset();
			}
			transfer.data.write(pdu, 9, 2 * words);
			if (words > 0) {
				return pdu;
			}
			byte[] stream = transfer.data.toByteArray();
			transfer.data.reset();
			CRC32 crc = new CRC32();
			crc.update(stream, 0, Math.max(stream.length - 4, 0));
			if (stream.length < 4
					|| ByteBuffer.wrap(stream, stream.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != (int) crc.getValue()) {
				log(this, "file %d: bad CRC", fileNumber);
				return exception(0x15, 4);
			}
			byte[] content = Arrays.copyOf(stream, stream.length - 4);
			folder.mkdirs();
			if (fileNumber == FILESYSTEM) {
				ByteBuffer h = ByteBuffer.wrap(content);
				int nameLength = h.getShort(0) & 0xffff;
				String name = new String(content, 2, nameLength, StandardCharsets.UTF_8);
				int fileLength = h.getInt(2 + nameLength);
				File file = new File(folder, name);
				if (fileLength == 0) {
					file.delete();
					log(this, "file system: deleted %s", name);
				} else {
					file.getAbsoluteFile().getParentFile().mkdirs();
					Files.write(file.toPath(), Arrays.copyOfRange(content, 6 + nameLength, 6 + nameLength + fileLength));
					log(this, "file system: wrote %s (%d bytes)", name, fileLength);
				}
			} else if (fileNumber >= 1 && fileNumber < FIRMWARE_FILE_NAMES.length) {
				Files.write(new File(folder, FIRMWARE_FILE_NAMES[fileNumber]).toPath(), content);
				log(this, "stored %s (%d bytes)", FIRMWARE_FILE_NAMES[fileNumber], content.length);
			} else {
				return exception(0x15, 2);
			}
			return pdu;
		}
	}

	static byte[] exception(int function, int code) {
		return new byte[] { (byte) (function | 0x80), (byte) code };
	}

	/**
	 * MBAP header of the request (transaction, protocol, unit), new length, then the PDU.
	 */
	static byte[] frame(byte[] header, byte[] pdu) {
		byte[] message = new byte[7 + pdu.length];
		System.arraycopy(header, 0, message, 0, 7);
		message[4] = (byte) ((pdu.length + 1) >> 8);
		message[5] = (byte) (pdu.length + 1);
		System.arraycopy(pdu, 0, message, 7, pdu.length);
		return message;
	}
}
