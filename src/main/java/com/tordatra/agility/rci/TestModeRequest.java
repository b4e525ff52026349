package com.tordatra.agility.rci;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for test-mode operations. Subclasses supply execute0(); any exception it throws is logged
 * and passed once to the callback, and is wrapped in RadioTransactionCanceled if the request was
 * canceled.
 */
public abstract class TestModeRequest extends RadioWriteRequest {
	
	final Logger logger = LoggerFactory.getLogger(TestModeRequest.class);
	
	public int bitrate = 0;  // written back by commonStop when presetConfigs is 0
	public int presetConfigs = 0;  // written by commonStop instead of the bitrate, if nonzero
	
	protected RadioConfigInterface rci;
	
	protected abstract class Retryer {
		
		String name;
		int tryLimit;
		int msRetryDelay;
		
		Retryer(String name, int tryLimit, int msRetryDelay) {
			this.name = name;
			this.tryLimit = tryLimit;
			this.msRetryDelay = msRetryDelay;
		}
		
		abstract void execute() throws Exception;
		
		/**
		 * Runs execute() up to tryLimit + 1 times. For example, a limit of 5 gives one first
		 * attempt plus five retries. An interrupted delay rethrows the last failure.
		 */
		void go() throws Exception {
			int triesRemaining = tryLimit;
			while (true) {
				try {
					execute();
					break;
				}
				catch (Exception thrown) {
					// Cancellation stops the retries and rethrows the last failure.
					if ((triesRemaining <= 0) || canceled) {
						throw thrown;
					}
					logger.info("failed {}: {}", name, thrown.getLocalizedMessage());
					logger.info("retrying after delay");
					// Drops the connection so that the next open() reconnects from scratch.
					close();
					try {
						msleep(msRetryDelay);
					}
					catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						throw thrown;
					}
					triesRemaining--;
					continue;
				}
			}
		}
		
	}
	
	@Override
	public void execute(RadioConfigInterface rci) {
		this.rci = rci;
		Throwable err = null;
		try {
			execute0();
		}
		catch (Exception exc) {
			logger.info("test mode operation failed", exc);
			err = exc;
			if (canceled) {
				err = new RadioTransactionCanceled(exc);
			}
		}
		callback.call(err);
	}
	
	protected abstract void execute0() throws Exception;
	
	protected void open() throws Exception {
		if ((modbusConnection == null) || !modbusConnection.isConnected()) {
			openModbusConnection(rci);
		}
	}
	
	protected void close() {
		if (modbusConnection != null) {
			modbusConnection.close();
			modbusConnection = null;
		}
	}
	
	protected void msleep(long msec) throws InterruptedException {
		logger.info("Sleeping for {} milliseconds...", msec);
		Thread.sleep(msec);
	}
	
	protected void reset() throws InterruptedException, ModbusException {
		writeShort(RadioMdbInfo.resetBoard, 1);
		// The write to resetBoard is followed by a close and a 7 s wait, so the next step must call
		// open() again.
		close();
		msleep(7000);
	}
	
	protected void writeShort(int num, int value) throws ModbusException {
		SimpleRegister reg = new SimpleRegister(value);
		// Register numbers here are 1-based, and the Modbus address is num - 1. For example,
		// presetConfigs (52) is sent as address 51.
		WriteSingleRegisterRequest req = new WriteSingleRegisterRequest(num-1, reg);
		ModbusTCPTransaction trans = modbusConnection.createTransaction();
		trans.setRequest(req);
		rci.logSingleRegisterWrite(req);
		trans.execute();
	}
	
	protected void writeLong(int num, long value) throws ModbusException {
		// Low word goes to num and high word to num + 1. For example, 0x12345678 writes 0x5678 and
		// then 0x1234. Bits above 32 are dropped.
		int wordL = (int)(value & 0xffffL);
		int wordH = (int)((value >> 16) & 0xffffL);
		writeShort(num + 0, wordL);
		writeShort(num + 1, wordH);
	}
	
	protected int readShort(int num) throws ModbusException {
		ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(num-1, 1);
		ModbusTCPTransaction trans = modbusConnection.createTransaction();
		trans.setRequest(req);
		trans.execute();
		ReadMultipleRegistersResponse resp = (ReadMultipleRegistersResponse)trans.getResponse();
		rci.logMultipleRegistersRead(resp, num-1);
		return resp.getRegisterValue(0);
	}
	
	protected long readLong(int num) throws ModbusException {
		ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(num-1, 2);
		ModbusTCPTransaction trans = modbusConnection.createTransaction();
		trans.setRequest(req);
		trans.execute();
		ReadMultipleRegistersResponse resp = (ReadMultipleRegistersResponse)trans.getResponse();
		rci.logMultipleRegistersRead(resp, num-1);
		int valueL = resp.getRegisterValue(0);
		int valueH = resp.getRegisterValue(1);
		// Same word order as writeLong: the register at num holds the low 16 bits.
		return valueL | (((long)valueH) << 16);
	}
	
	
	/**
	 * Stop from any current mode.
	 * Each step is a single attempt, retried after a delay
	 * if it fails with an exception.
	 * @throws Exception if a step still fails after all retries
	 */
	protected void commonStop() throws Exception {
		new Retryer("stop(1)", 5, 7000) {
			@Override
			void execute() throws Exception { 
				open();
				writeShort(RadioMdbInfo.presetConfigs, 1);
				reset();
			}
		}.go();
		
		// Write the preset configs, or else the bitrate, then reset again
		new Retryer("stop(2)", 5, 7000) {
			@Override
			void execute() throws Exception {
				open();
				// Both stages end with reset(), so the radio restarts after each write sequence.
				if (presetConfigs != 0) {
					writeShort(RadioMdbInfo.presetConfigs, presetConfigs);
				}
				else {
					writeShort(RadioMdbInfo.presetConfigs, 0x0E);
					writeShort(RadioMdbInfo.presetConfigs, 0x00);
					writeLong(RadioMdbInfo.bitrateLo, bitrate);
				}
				reset();
			}
		}.go();
	}
	
}
