package com.tordatra.agility.rci;

import net.wimpi.modbus.net.GTCPMasterConnection;

/**
 * Base of every request that RadioConfigInterface queues. The queue takes the lower priority
 * number first and, within one priority, the lower sequence number.
 */
public abstract class RadioRequest implements Comparable<RadioRequest> {
	String hostname;
	int priority = 100;
	long seq;
	volatile boolean canceled = false;
	volatile GTCPMasterConnection modbusConnection;

	abstract void execute(RadioConfigInterface rci);

	/**
	 * A request canceled before it runs fails here, before or after the connect.
	 */
	void openModbusConnection(RadioConfigInterface rci) throws Exception {
		modbusConnection = rci.getModbusConnection(hostname);
		if (!canceled) {
			modbusConnection.connect();
		}
		if (canceled) {
			throw new RadioTransactionCanceled();
		}
	}

	/**
	 * Closing an open connection ends a request that is blocked on it.
	 */
	public void cancel() {
		canceled = true;
		GTCPMasterConnection con = modbusConnection;
		if (con != null) {
			con.close();
		}
	}

	@Override
	public int compareTo(RadioRequest o) {
		if (priority != o.priority) {
			return Integer.compare(priority, o.priority);
		}
		return Long.compare(seq, o.seq);
	}
}
