package com.tordatra.agility.rci;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

/**
 * Reads the RSSI table from reference 512 in two-word entries until an end marker, a short read or
 * 30000 entries.
 */
public class RadioReadRssiTableRequest extends RadioRequest {
	RadioReadRssiTableCallback callback;

	private static final int rssiTableFirstRef = RadioMdbInfo.RSSI_TABLE_FIRST_INDEX - 1; // reference (1-based) 512 = 0x200
	private static final int rssiTableMaxEntryCount = 30000;
	private static final int rssiTableEntryWordCount = 2;
	
	public void execute(RadioConfigInterface rci) {

		Throwable err = null;
		List<Integer> result = null;

		try {

			openModbusConnection(rci);

			result = doReadRssiTable(rci);

		} catch (Exception exc) {

			err = exc;

			if (canceled)
				err = new RadioTransactionCanceled(exc);
		}
		callback.call(err, result);
	}

	private List<Integer> doReadRssiTable(
			RadioConfigInterface rci) throws Exception {

		ArrayList<Integer> words = new ArrayList<Integer>();

		int readCount = 0;
		int ref = rssiTableFirstRef;
		// The upper bound is 30000 entries * 2 words = 60000 registers.
		int remaining = rssiTableMaxEntryCount * rssiTableEntryWordCount;
		int firstNodeId = -1;
		boolean terminated = false;
		// Chunks hold whole entries, so every chunk starts at a node id.
		int maxReadCount =  RadioConfigInterface.MAX_MULTI_READ_REG_COUNT / rssiTableEntryWordCount * rssiTableEntryWordCount;

		while (remaining > 0 && !terminated) {
			// maxReadCount only shrinks, so after a halving all later chunks stay small.
			int n = Math.min(remaining, maxReadCount);

			ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(
					ref, n);

			ModbusTCPTransaction trans = modbusConnection.createTransaction();
			trans.setRequest(req);

			try {
				trans.execute();
			} catch (ModbusSlaveException exc) {
				// only "illegal data address" is handled here
				if (!exc.isType(Modbus.ILLEGAL_ADDRESS_EXCEPTION))
					throw exc;

				if (n == rssiTableEntryWordCount)
					// there is no more readable data
					break;

				// retry with a smaller read of whole entries
				maxReadCount = n / 2 / rssiTableEntryWordCount * rssiTableEntryWordCount;
				continue;
			}

			ReadMultipleRegistersResponse resp = (ReadMultipleRegistersResponse) trans
					.getResponse();

			int respWordCount = resp.getWordCount();

			readCount++;

			rci.logMultipleRegistersRead(Level.FINE, resp, ref);

			if (respWordCount < n)
				terminated = true;

			// determine if entire response should be used or if table end is reached
			for (int i = 0; i < respWordCount; i += 2) {
				int nodeId = resp.getRegisterValue(i);
				if (nodeId == 0 || nodeId == firstNodeId) {
				    // found end of table
				    // (node 0, or wrapped around to the first node)
					respWordCount = i;
					terminated = true;
					break;
				}
			}

			// Words past the end marker are dropped from this response.
			for (int i = 0; i < respWordCount; i++) {
				words.add(resp.getRegisterValue(i));
			}
			
			remaining -= respWordCount;
			ref += respWordCount;
			// The first node id is kept so that a table repeating from its start is cut at the
			// repeat.
			if (readCount == 1 && words.size() > 0) {
				firstNodeId = words.get(0);
			}
		}

		return words;
	}
}
