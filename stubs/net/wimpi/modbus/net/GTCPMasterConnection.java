/*
 * Stand-in: jamod 1.2 lacks the connection classes this code was written against. This one
 * extends jamod's TCPMasterConnection with the members the code calls.
 */
package net.wimpi.modbus.net;

import java.net.InetAddress;

import net.wimpi.modbus.io.ModbusTCPTransaction;

public class GTCPMasterConnection extends TCPMasterConnection {

	public GTCPMasterConnection(InetAddress addr) {
		super(addr);
	}

	/**
	 * "SSL" gives an SSLMasterConnection, any other mode a plain one; neither is connected yet.
	 */
	public static GTCPMasterConnection open(InetAddress addr, String mode) {
		if ("SSL".equals(mode)) {
			return new SSLMasterConnection(addr);
		}
		return new GTCPMasterConnection(addr);
	}

	public ModbusTCPTransaction createTransaction() {
		return new ModbusTCPTransaction(this);
	}
}
