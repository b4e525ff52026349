/*
 * Receives the ping error or null, and whether the connect succeeded.
 */
package com.tordatra.agility.rci;

public interface RadioModbusPingCallback {
	void call(Throwable exc, boolean exists);
}
