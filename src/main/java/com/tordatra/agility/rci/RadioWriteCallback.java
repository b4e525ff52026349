/*
 * Gets null when every write succeeded, otherwise the failure or cancellation.
 */
package com.tordatra.agility.rci;

public interface RadioWriteCallback {
	public void call(Throwable exc);
}
