/*
 * Serializes Modbus TCP traffic to radios through one worker thread. The enqueue methods fill a
 * request, give it a sequence number and add it to a priority queue, and the thread started by
 * startThread runs them one at a time. getModbusConnection stores each connection it opens in a
 * shared field, which runThread closes after every request. Callbacks of the shown request types
 * therefore run on the worker thread.
 */
package com.tordatra.agility.rci;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

import java.net.InetAddress;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.GTCPMasterConnection;
import net.wimpi.modbus.net.SSLMasterConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioConfigInterface {
	final Logger logger = LoggerFactory.getLogger(RadioConfigInterface.class);

	public static final int DEFAULT_MODBUS_TCP_PORT = 502;
	/**
	 * Cap on registers per read request. RadioReadRequest splits longer reads, so 300 registers
	 * become reads of 125, 125 and 50.
	 */
	public static final int MAX_MULTI_READ_REG_COUNT = 125;
	
	private Thread thread;
	/**
	 * No comparator is given, so requests leave in the order RadioRequest's compareTo defines.
	 */
	private final PriorityBlockingQueue<RadioRequest> transactionQueue = new PriorityBlockingQueue<RadioRequest>();
	private final AtomicLong transactionSeq = new AtomicLong();
	/**
	 * Holds the connection of the request in progress. runThread closes it and sets it to null
	 * after each request.
	 */
	private GTCPMasterConnection modbusConnection = null;
	private boolean sslEnabled = false;

	private String keystorePassword = "KEYSTORE_PASSWORD";
	
	/**
	 * Creates the worker thread but does not start it. Call startThread once, because starting a
	 * Thread twice throws.
	 */
	public RadioConfigInterface() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runThread();
			}
		});
		thread.setName("RadioConfigInterface"); //$NON-NLS-1$
	}

	public void startThread() {
		thread.start();
	}

	/**
	 * Queues a read of count registers starting at zero-based reference firstRef and returns at
	 * once. The result arrives later through callback.
	 */
	public RadioReadRequest readConfig(String host, int firstRef, int count,
			RadioReadCallback callback, int priority) {
		RadioReadRequest req = new RadioReadRequest();
		req.hostname = host;
		req.firstRef = firstRef;
		req.count = count;
		req.callback = callback;
		req.priority = priority;
		req.seq = transactionSeq.getAndIncrement();
		transactionQueue.add(req);
		return req;
	}

	public RadioReadRequest readConfig(String host, int firstRef, int count,
			RadioReadCallback callback) {
		return readConfig(host, firstRef, count, callback, 100);
	}

	public RadioWriteRequest writeConfig(String host, RadioWriteSequence seq,
			RadioWriteCallback callback) {
		RadioWriteRequest req = new RadioWriteRequest();
		req.hostname = host;
		req.writeSequence = seq;
		req.callback = callback;
		req.seq = transactionSeq.getAndIncrement();
		transactionQueue.add(req);
		return req;
	}

	/**
	 * Queues a write request the caller built, filling in host, callback and seq. Its priority
	 * stays as the caller set it.
	 */
	public RadioWriteRequest enqueueWriteRequest(String host, RadioWriteRequest req,
			RadioWriteCallback callback) {
		req.hostname = host;
		req.callback = callback;
		req.seq = transactionSeq.getAndIncrement();
		transactionQueue.add(req);
		return req;
	}

	public RadioReadRssiTableRequest readRssiTable(String host,
			RadioReadRssiTableCallback callback) {
		RadioReadRssiTableRequest req = new RadioReadRssiTableRequest();
		req.hostname = host;
		req.callback = callback;
		req.priority = 200;
		req.seq = transactionSeq.getAndIncrement();
		transactionQueue.add(req);
		return req;
	}
	
	public RadioModbusPingRequest modbusPing(String host,
			RadioModbusPingCallback callback) {
		RadioModbusPingRequest req = new RadioModbusPingRequest();
		req.hostname = host;
		req.callback = callback;
		req.seq = transactionSeq.getAndIncrement();
		transactionQueue.add(req);
		return req;
	}

	void logSingleRegisterWrite(WriteSingleRegisterRequest req) {
		logSingleRegisterWrite(Level.INFO, req);
	}
	
	/**
	 * Logs the write under its one-based variable number: writeShort(10, 5) builds reference 9,
	 * which is logged as "write 10 (name) = 5 (0x0005)". The level is checked first, so the name
	 * lookup is skipped when that level is off.
	 */
	void logSingleRegisterWrite(Level level, WriteSingleRegisterRequest req) {
		java.util.logging.Logger juLogger = java.util.logging.Logger.getLogger(getClass().getName());
		if (!juLogger.isLoggable(level)) 
			return;
		int ref = req.getReference();
		int value = req.getRegister().getValue();
		String name = RadioMdbInfo.getMdbVariableNameByIndex(ref + 1, "???", true);
		
		juLogger.log(level, String.format("write %d (%s) = %d (0x%04X)",
				ref + 1, name, value, value));
	}

	void logMultipleRegistersRead(ReadMultipleRegistersResponse resp, int first) {
		logMultipleRegistersRead(Level.INFO, resp, first);
	}
	
	void logMultipleRegistersRead(Level level, ReadMultipleRegistersResponse resp, int first) {
		java.util.logging.Logger juLogger = java.util.logging.Logger.getLogger(getClass().getName());
		if (!juLogger.isLoggable(level)) 
			return;

		for (int i = 0; i < resp.getWordCount(); i++) {
			int value = resp.getRegisterValue(i);
			String name = RadioMdbInfo.getMdbVariableNameByIndex(first + i + 1, "???", true);
			juLogger.log(level, String.format("read %d (%s) = %d (0x%04X)",
					first + i + 1, name, value, value));
		}
	}
	
	/**
	 * Runs requests one by one until take is interrupted, which logs the interruption and ends the
	 * thread. The finally block closes the connection even when execute throws, so the next
	 * request starts without one.
	 */
	private void runThread() {

		try {
			while (true) {
				RadioRequest rreq = transactionQueue.take();

				try {
					rreq.execute(this);
				} finally {
					if (modbusConnection != null) {
						modbusConnection.close();
						modbusConnection = null;
					}
				}
			}
		} catch (InterruptedException ex) {
			logger.error("Error:", ex); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Uses port 502 over NIO, or 4502 over SSL when enabled. A host written as name:port overrides
	 * that port, so "radio:1502" connects to 1502. The opened connection is kept in
	 * modbusConnection for runThread to close.
	 */
	GTCPMasterConnection getModbusConnection(String hostname) throws Exception {
		int tcpPort = DEFAULT_MODBUS_TCP_PORT;
		String tcpMode = "NIO";
		if(sslEnabled) {
			tcpPort = 4502;
			tcpMode = "SSL";
		}
		HostColonPort hcp = new HostColonPort(hostname, tcpPort);
		InetAddress addr = InetAddress.getByName(hcp.hostname);
		modbusConnection = GTCPMasterConnection.open(addr, tcpMode);
		modbusConnection.setPort(hcp.port);
		if(sslEnabled) {
			((SSLMasterConnection)modbusConnection).setKeyPassword(keystorePassword.toCharArray());
		}
		return modbusConnection;
	}
	
	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public void setKeystorePassword(String pw) {
		keystorePassword = pw;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}
}
