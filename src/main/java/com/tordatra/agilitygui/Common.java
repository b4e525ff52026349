/*
 * Shared number and date formats. The frequency format uses digit grouping only after some
 * instance has been constructed.
 */
package com.tordatra.agilitygui;

import java.text.DateFormat;
import java.text.NumberFormat;

/**
 * Reusable routines for any Agility GUI.
 */
class Common {
	
	Common() {
		frequencyNumberFormat.setGroupingUsed(true);
	}
	
	static final NumberFormat frequencyNumberFormat = NumberFormat.getIntegerInstance();
	static final DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
}
