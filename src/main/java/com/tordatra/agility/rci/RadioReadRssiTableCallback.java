/*
 * Gets the read error or null, and the table words, two per entry.
 */
package com.tordatra.agility.rci;

import java.util.List;

public interface RadioReadRssiTableCallback {
	public void call(Throwable exc, List<Integer> words);
}
