package com.tordatra.agilitygui;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a source channel to the device as Modbus TCP Write File Record requests of up to 244 data
 * bytes each. A footer (optional pad byte plus CRC-32) follows, then one request with no data. The
 * device must echo each request before the next one is sent.
 */
public class FileLoader {

	public static final int CRC_BYTE_SIZE = 4;

	private final Logger logger = LoggerFactory.getLogger(FileLoader.class);

	/**
	 * 2440000 is exactly 10000 blocks of 244 bytes, so record numbers and transaction IDs stay
	 * within their 16-bit fields.
	 */
	private static final int MAX_FILE_SIZE = 2440000;

	private static final int BLOCK_BYTE_LENGTH = 244;
	/**
	 * Each request holds the MBAP header (6), then unit ID, function code, byte count and
	 * reference type (1 each), then file number, record number and record length (2 each), then
	 * the data.
	 */
	private static final int MODBUS_TCP_MESSAGE_LENGTH = 6 + 2 + 2 + 6
			+ BLOCK_BYTE_LENGTH; // 260

	private static final int MODBUS_TCP_PORT = 502;
	private static final int PROTOCOL_ID = 0;
	private static final int FC_WRITE_FILE_RECORD = 0x15;

	private static final boolean DEBUG_TCP = false;

	private ReadableByteChannel chan; // Source of data
	private final String address; // IP address of target device

	/**
	 * Called to update the user interface as the transfer progresses.
	 * 
	 */
	public interface StatusCallback {

		/**
		 * 
		 * @param done
		 *            Will be true when the transfer is complete, either success
		 *            or failure.
		 * @param status
		 *            Message to display. null means the update is progress.
		 * @param bytesSent
		 *            Total number of bytes received by target, including this
		 *            block.
		 * @param bytesTotal
		 *            Total number of bytes of the source, or -1 if not known.
		 * @param percent
		 *            Progress as an integer percent.
		 */
		public void update(boolean done, String status, int bytesSent,
				int bytesTotal, int percent);
	}

	public enum FileNumber {
		/**
		 * These values are written into the file number field of every request.
		 */
		CPU(1), FPGA(2), RF_CPU(3), FILESYSTEM(4);
		private int value;

		private FileNumber(int value) {
			this.value = value;
		}

		public int getFileNumber() {
			return value;
		}
	}

	private volatile Socket sock = null;
	private InputStream tcpIn;
	private OutputStream tcpOut;

	private int recordNumber = 0;
	private int fileNumber; // Which component to flash

	private StatusCallback statusCallback = null;

	private volatile Thread xferThread = null;
	private volatile boolean stopping = false; // An abort has been requested

	private int transactionIdentifier = 0;
	private int lastPercent = -1; // Used when updating GUI
	private int percent = 0;

	private int sentBytes = 0;
	private int fileLength; // Length of the source, or -1 if not yet known
										 
	/**
	 * 
	 * @param length
	 *            Length of the file in bytes. If this is unknown, use -1 and
	 *            the size will be determined automatically.
	 */
	public FileLoader(ReadableByteChannel chan, long length, int fileNumber,
			String address) {
	
			// -1 (size unknown) passes here and is checked again once the channel reports a size.
			// The largest odd length, 2439995, plus pad and CRC gives exactly 2440000.
			if (length > MAX_FILE_SIZE - CRC_BYTE_SIZE) {
			throw new IllegalArgumentException("File too big!"); // It can never
																 // succeed
		}
		this.chan = chan;
		this.fileLength = (int)length;
		this.fileNumber = fileNumber;
		this.address = address;
		// The thread is created but not started. startTransfer() may be called only once, because
		// a Thread cannot be restarted.
		xferThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runTransfer0();
			}
		});
	}

	public FileLoader(ReadableByteChannel chan, int length,
			FileNumber component, String address) {
		this(chan, length, component.getFileNumber(), address);
	}

	public void setStatusCallback(StatusCallback callback) {
		statusCallback = callback;
	}

	public void startTransfer() {
		xferThread.start();
	}

	/**
	 * Closing the socket unblocks a pending connect, write or read in the transfer thread, which
	 * then fails with a SocketException.
	 */
	public void abortTransfer() {
		stopping = true;
		Socket s = sock;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) { /* Ignore */
			}
		}
	}

	/**
	 * This function is used as the body of the xfer thread. It handles user
	 * notification of exceptions which propagate out of runTransfer().
	 * 
	 */
	private void runTransfer0() {
		try {
			try {
				runTransfer();
			} finally {
				try {
					if (sock != null)
						sock.close();
				} catch (IOException ex) {
				}
			}
		} catch (Exception exc) {
			logger.error("FileLoader:", exc);
			// A SocketException after an abort comes from abortTransfer closing the socket, so it
			// is only logged and not passed to the callback.
			if (!stopping || !(exc instanceof SocketException)) {
				String message;
				if (statusCallback != null) {
					message = exc.getMessage();
					if (message == null)
						message = exc.toString();
					statusCallback.update(true, message, sentBytes,
							fileLength, percent);
				}
			}
			return;
		}
		// A done update with a null status means success. If a stop request ended the loop, an
		// abort message is reported instead.
		if (statusCallback != null) {
			String message = null;
			if (stopping) {
				message = "Transfer aborted.";
			}
			statusCallback.update(true, message, sentBytes, fileLength, percent);
		}
	}

	/**
	 * Runs in separate thread. Throwing an exception will cause the file
	 * transfer to abort.
	 */
	public void runTransfer() throws Exception {
		ByteBuffer msg = ByteBuffer.allocate(MODBUS_TCP_MESSAGE_LENGTH);
		msg.order(ByteOrder.BIG_ENDIAN);
		ByteBuffer blockBuffer = ByteBuffer.allocate(BLOCK_BYTE_LENGTH);
		blockBuffer.order(ByteOrder.BIG_ENDIAN);

		if (statusCallback != null)
			statusCallback.update(false, "Connecting...", 0, fileLength, 0);

		CRC32 crc = new CRC32();
		boolean endOfFile = false; // Have we reached end of user file yet
		boolean endOfStream = false; // Have we reached end of footer stream yet
		boolean emptySent = false; // Have we sent a last payload with 0 bytes
		boolean errorGettingSize = false; // Have we reported an error already

		// The loop ends on an abort request or after the zero-length record that follows the
		// exhausted footer.
		while (!stopping) {

			if (endOfStream && emptySent)
				break; // File transfer completed

			// Store an amount of data up to the block length

			blockBuffer.clear();

			// When the source ends, the footer channel continues filling the same block, so every
			// block except the last holds 244 bytes.
			while (!endOfStream && blockBuffer.position() < blockBuffer.limit()) {
				int nRead = chan.read(blockBuffer);
				if (nRead >= 0) {
					sentBytes += nRead;
				} else {
					if (!endOfFile) {
						endOfFile = true;
						// Adds this block's file bytes now, because the block-end update below
						// runs only after the footer has taken the CRC value. From here on chan is
						// the footer, so the source is not read again.
						crc
								.update(blockBuffer.array(), blockBuffer
										.arrayOffset(), blockBuffer.position());
						chan = createFooterByteChannel(sentBytes, crc);
					} else {
						endOfStream = true;
					}
				}
			}

			crc.update(blockBuffer.array(), blockBuffer.arrayOffset(),
					blockBuffer.position());

			// Send the block to the target device

			blockBuffer.flip();
			int blockLength = blockBuffer.limit();
			// All earlier blocks are 244 bytes and the footer pad makes the stream length even, so
			// blockLength is even and no byte is lost.
			int nWords = blockLength / 2;

			if (blockLength == 0)
				emptySent = true; // The stream is exhausted

			msg.clear();
			// MBAP Header:
			msg.putShort((short) transactionIdentifier); // Transaction ID
			msg.putShort((short) PROTOCOL_ID); // Protocol ID
			// Counts the bytes from the unit ID through the record length (10), plus the data. 244
			// data bytes give 254.
			msg.putShort((short) (blockLength + 10)); // Length
			// PDU:
			msg.put((byte) 0); // Unit identifier
			msg.put((byte) FC_WRITE_FILE_RECORD);
			// With 244 data bytes this is 251, which fits the one-byte field.
			msg.put((byte) (blockLength + 7)); // Reference type + fileNumber +
												// RecordNumber + RecordLength +
												// Data
			msg.put((byte) 6); // Only one group is supported by this protocol
			msg.putShort((short) fileNumber);
			msg.putShort((short) recordNumber);
			msg.putShort((short) nWords);
			msg.put(blockBuffer);

			msg.flip();
			byte[] reqData = new byte[msg.limit()];
			msg.get(reqData);

			// Retried after each block until a size is found or one lookup fails. Only these two
			// channel types report a size. Otherwise fileLength stays -1 and no percent is
			// computed.
			if (fileLength < 0 && !errorGettingSize) {
				long length = -1;
				try {
					if (chan instanceof FileChannel) {
						length = ((FileChannel) chan).size();
					} else if (chan instanceof LazyOpenByteReadingChannel) {
						length = ((LazyOpenByteReadingChannel) chan).size();
					}
				} catch (IOException ex) {
					logger.error("Failed to get file size:", ex);
					errorGettingSize = true;
				}
				// This runs before the first connect, so an oversized source never reaches the
				// device.
				if (length > MAX_FILE_SIZE - CRC_BYTE_SIZE)
					throw new RuntimeException("File too big!");
				if (length >= 0)
					fileLength = (int)length;
			}

			// The connection opens only after the first request is built and the size check has
			// passed.
			if (sock == null)
				connect();

			tcpOut.write(reqData);
			tcpOut.flush();
			byte[] inData = readModbusMessage();

			// A Write File Record reply echoes the whole request, transaction ID included, so any
			// other reply is a failure.
			if (!Arrays.equals(inData, reqData)) {

				// An exception reply is 9 bytes: MBAP header with unit ID, then function code,
				// then exception code.
				if (inData.length == 9 && inData[7] < 0) {
					// This is a PDU error message (the high-order bit of the
					// function code is set).
					int error = inData[8] & 0xff;
					String message = String
							.format("Modbus error 0x%02X\n", error);
					throw new Exception(message);
				}

				throw new Exception("Invalid response from device");
			}

			// It is now okay to update the progress bar, because we know the
			// response was correct.

			// This is intentionally not 100%, because transfer will not be
			// complete until the device has flashed the data.
			if (fileLength > 0)
				percent = Math.max(Math.min(
						(int) Math.round(sentBytes * 100.0 / fileLength), 99), 1);
			// Percent is clamped to 1..99. For example, 122 of 244000 bytes rounds to 0 and is
			// shown as 1. The callback fires only when the value changes.
			if (statusCallback != null && percent != lastPercent)
				statusCallback.update(false, null, sentBytes, fileLength,
						percent);
			lastPercent = percent;
			// Both are written as 16-bit values and advance only after a matching echo.
			transactionIdentifier++;
			recordNumber++;
		}
	}

	private void connect() throws IOException {
		sock = new Socket();
		sock.connect(new InetSocketAddress(address, MODBUS_TCP_PORT));
		tcpOut = sock.getOutputStream();
		tcpIn = sock.getInputStream();
	}

	/**
	 * Builds a new channel to provide the file system footer, consisting of a
	 * filler byte (if needed) and the CRC-32 written in little-endian. This
	 * assumes the CRC does not already include the contents of footer.
	 * 
	 * The filler byte keeps the stream on a 16-bit boundary.
	 */
	private ReadableByteChannel createFooterByteChannel(int totalBytes,
			CRC32 crc) {
		// Room for an optional pad byte plus the 4-byte CRC.
		ByteBuffer b = ByteBuffer.allocate(CRC_BYTE_SIZE + 1);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// An odd total gets a 0xFF pad that is included in the CRC. For example, 245 bytes become
		// 246, and 250 with the CRC, so 2-byte records stay whole.
		if ((totalBytes & 1) != 0) {
			byte pad = (byte) 0xFF;
			b.put(pad);
			crc.update(pad);
		}
		b.putInt((int) crc.getValue());
		b.flip();
		byte[] data = new byte[b.limit()]; // Should be 4 or 5
		b.get(data);
		return Channels.newChannel(new ByteArrayInputStream(data));
	}

	private byte[] readModbusMessage() throws IOException {
		// MBAP header plus unit ID.
		byte[] header = new byte[7];
		int n = readFully(header, 0, header.length);
		if (n != header.length)
			throw new IOException("End of stream reading MBAP header");
		int lenH = header[4] & 0xff;
		int lenL = header[5] & 0xff;
		int length = (lenH << 8) | lenL;
		// An echo of a full block has length 254, giving 7 + 253 = 260 bytes, the same size as the
		// request.
		length -= 1; // Unit ID already counted in header
		byte[] data = new byte[header.length + length];
		System.arraycopy(header, 0, data, 0, header.length);
		readFully(data, header.length, length);
		return data;
	}

	/**
	 * Reads until len bytes are in or the stream ends, since a reply may arrive in several TCP
	 * segments; returns the count read.
	 */
	private int readFully(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = tcpIn.read(b, off + n, len - n);
			if (r < 0)
				break;
			n += r;
		}
		return n;
	}

	public static void main(String[] args) {
		boolean quiet = false;
		int i;
		// Leading "-" arguments are options. Unknown ones are reported and skipped.
		for (i = 0; (i < args.length) && args[i].startsWith("-"); i++) {
			String opt = args[i].substring(1);
			if (opt.equals("q")) {
				quiet = true;
			} else {
				System.err.println("unknown option");
			}
		}
		if (args.length - i < 3) {
			System.err.println("Arguments: [-q] <filename> <component> <host>");
			return;
		}
		String filename = args[i++];
		// Must be an enum constant name such as FPGA, otherwise valueOf throws
		// IllegalArgumentException.
		FileLoader.FileNumber component = FileLoader.FileNumber
				.valueOf(args[i++]);
		String host = args[i++];

		FileInputStream fis;
		try {
			fis = new FileInputStream(filename);
		} catch (FileNotFoundException ex) {
			System.err.printf("File not found.");
			return;
		}
		FileLoader loader = new FileLoader(fis.getChannel(),
				-1, component, host);
		StatusCallback callback = new StatusCallback() {

			@Override
			public void update(boolean done, String status, int bytesSent,
					int bytesTotal, int percent) {
				System.err.printf("Progress: %d of %d\n", bytesSent, bytesTotal);
			}
		};

		if (!quiet)
			loader.setStatusCallback(callback);

		try {
			// Runs on the calling thread, so the done callback made by runTransfer0 is never made
			// here.
			loader.runTransfer();
		} catch (Exception exc) {
			System.err.printf("Failed due to error: %s\n", exc.getMessage());
			System.err.println();
			exc.printStackTrace();
			return;
		}
		System.err.println("Done.");
	}
}
