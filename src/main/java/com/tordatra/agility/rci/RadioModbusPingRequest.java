/*
 * Checks whether a radio accepts TCP connections on port 502 by opening and closing a plain
 * socket, without the shared Modbus connection. execute hands either the boolean result or the
 * exception to the callback.
 */
package com.tordatra.agility.rci;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioModbusPingRequest extends RadioRequest {
	private final Logger logger = LoggerFactory.getLogger(RadioModbusPingRequest.class);
	
	private static final int MODBUS_TCP_PORT = 502;

	RadioModbusPingCallback callback;
	int pingTimeout = 5000;
	
	public void execute(RadioConfigInterface rci) {
		Throwable err = null;
		boolean success = false;
		try {
			success = ping(this.hostname);
			
		} catch (Exception exc) {
			
			err = exc; 
			if (canceled)
				err = new RadioTransactionCanceled(exc);
		}
		
		callback.call(err, success);
	}

	// returns false if the port cannot be reached; rethrows if canceled
	private boolean ping(String hostname) throws Exception {
		
		Socket s = new Socket();
		
		try {
			System.out.println("ping connecting");
			try {
				// The connect waits up to pingTimeout milliseconds, and the finally block closes
				// the socket whether the connect succeeds or fails.
				s.connect(new InetSocketAddress(hostname, MODBUS_TCP_PORT), pingTimeout);
				s.setSoLinger(false, 0);
			} finally {
				System.out.println("closing");
				s.close();
				System.out.println("closed");
			}
			System.out.println("good");
			return true;
		}
		catch (IOException ex) {
			// When the request was canceled, the failure is rethrown so that execute reports it as
			// RadioTransactionCanceled instead of returning false.
			if (canceled)
				throw ex;
				
			System.err.format("TcpPing: %s\n", ex);
			return false;
		}
	}
}
