/*
 * Collects single-register write requests for RadioWriteRequest to send in order. Its methods are
 * synchronized, so adds from several threads do not interleave.
 */
package com.tordatra.agility.rci;

import java.util.ArrayList;
import java.util.List;

import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.SimpleRegister;

public class RadioWriteSequence {
	List<WriteSingleRegisterRequest> operationList = new ArrayList<WriteSingleRegisterRequest>();

	/**
	 * num is a one-based variable number, and the request uses reference num - 1.
	 */
	public synchronized void writeShort(int num, int value) {
		SimpleRegister reg = new SimpleRegister(value);
		WriteSingleRegisterRequest req = new WriteSingleRegisterRequest(num - 1,
				reg);
		operationList.add(req);
	}

	public synchronized void writeLong(int num, long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE
				&& value != (value & 0xFFFFFFFFL)) {
			throw new IllegalArgumentException(
					"Value out of range for signed or unsigned 32 bit integer.");
		}
		// The low word goes to num and the high word to num + 1. For example, 0x12345678 writes
		// 0x5678 and then 0x1234, and -1 writes 0xFFFF twice.
		int wordL = (int) ((value) & 0xFFFF);
		int wordH = (int) ((value >> 16) & 0xFFFF);
		writeShort(num + 0, wordL);
		writeShort(num + 1, wordH);
	}

	synchronized public int size() {
		return operationList.size();
	}
}
