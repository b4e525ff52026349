/*
 * Gets the read error or null, the joined registers, and the starting reference.
 */
package com.tordatra.agility.rci;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

public interface RadioReadCallback {
	public void call(Throwable exc, ReadMultipleRegistersResponse data,
			int firstRef);
}
