/*
 * Reads a run of holding registers from one radio and passes them to the callback as a single
 * response. execute opens the connection, and doReadModbus reads in chunks of at most 125
 * registers and joins them. Any exception goes to the callback with a null result, wrapped as
 * RadioTransactionCanceled when the request was canceled.
 */
package com.tordatra.agility.rci;

import java.util.ArrayList;
import java.util.Arrays;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.procimg.Register;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioReadRequest extends RadioRequest {
	private final Logger logger = LoggerFactory.getLogger(RadioReadRequest.class);

	RadioReadCallback callback;
	int firstRef;
	int count;

	public void execute(RadioConfigInterface rci) {

		Throwable err = null;
		ReadMultipleRegistersResponse result = null;

		try {

			openModbusConnection(rci);

			result = doReadModbus(rci);

		} catch (Exception exc) {

			err = exc;

			if (canceled)
				err = new RadioTransactionCanceled(exc);
		}
		callback.call(err, result, firstRef);
	}

	/**
	 * Each chunk advances ref by n until firstRef + count. With firstRef 0 and count 300 it reads
	 * 0–124, 125–249 and 250–299. A count of zero or less sends no request and returns an empty
	 * response.
	 */
	private ReadMultipleRegistersResponse doReadModbus(
			RadioConfigInterface rci) throws Exception {

		ArrayList<Register> regArray = new ArrayList<Register>();

		int ref = firstRef;
		int endRef = firstRef + count;
		while (ref < endRef) {
			int n = Math.min((endRef - ref), RadioConfigInterface.MAX_MULTI_READ_REG_COUNT);

			ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(
					ref, n);

			ModbusTransaction trans = modbusConnection.createTransaction();
			trans.setRequest(req);

			try {
				trans.execute();
			} catch (ModbusSlaveException exc) {

				// An "illegal data address" exception after some
				// registers were read ends the read: use the registers that
				// have been read up to here.
				if (exc.getType() == Modbus.ILLEGAL_ADDRESS_EXCEPTION) {
					// If the first chunk is refused, nothing has been read, so the error goes to
					// the caller.
					if (regArray.isEmpty()) {
						throw exc;
					} else {
						logger.info("Modbus read ended by \"illegal data address\" exception.");
						break;
					}
				}
				else
					throw exc;
			}

			ReadMultipleRegistersResponse resp = (ReadMultipleRegistersResponse) trans
					.getResponse();

			rci.logMultipleRegistersRead(resp, ref);

			Register[] regs = resp.getRegisters();
			regArray.addAll(Arrays.asList(regs));

			// A chunk shorter than requested stops the loop, and its words are still kept.
			if (resp.getWordCount() < n) {
				logger.info("Modbus read ended by short read.");
				break;
			}

			ref += n;
		}

		Register[] registers = regArray.toArray(new Register[0]);

		return new ReadMultipleRegistersResponse(registers);
	}
}
