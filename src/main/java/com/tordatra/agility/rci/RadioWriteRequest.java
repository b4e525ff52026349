/*
 * Applies a RadioWriteSequence to one radio as single-register writes, then reports null or the
 * failure to the callback.
 */
package com.tordatra.agility.rci;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;

public class RadioWriteRequest extends RadioRequest {
	RadioWriteSequence writeSequence;
	RadioWriteCallback callback;

	public void execute(RadioConfigInterface rci) {
		Throwable err = null;
		try {

			openModbusConnection(rci);

			doWriteConfig(rci);

		} catch (Exception exc) {

			err = exc;

			if (canceled)
				err = new RadioTransactionCanceled(exc);
		}
		callback.call(err);
	}

	private void doWriteConfig(RadioConfigInterface rci) throws Exception {

		// Writes run in the order they were added and each is logged after it succeeds. The first
		// failure stops the rest, and earlier writes stay applied.
		for (WriteSingleRegisterRequest req : writeSequence.operationList) {
			ModbusTCPTransaction trans = modbusConnection.createTransaction();
			trans.setRequest(req);
			trans.execute();
			rci.logSingleRegisterWrite(req);
		}
	}

}
