/*
 * Holds data port settings as separate fields and converts them to and from one packed word.
 * Setters return this for chaining.
 */
package com.tordatra.agilitygui;

/**
 * Data port mode settings packed into a single word.
 */
class DataPortMode {
	
	int baud;  // bits 0-4
	int stop;  // bits 5-6
	int parity;  // bits 8-10
	int length;  // bits 12-15
	boolean invertRx;  // bit 7
	boolean invertTx;  // bit 11
	
	DataPortMode() {
	}
	
	DataPortMode(int v) {
		setWordValue(v);
	}
	
	/**
	 * Fields are not masked, so each must fit its bit width, such as baud below 32. For example,
	 * baud 3, stop 1, parity 2 and length 8 pack to 0x8223.
	 */
	int getWordValue() {
		int w = 0;
		w |= (baud      << 0);
		w |= (stop      << 5);
		w |= (((invertRx) ? 1 : 0) << 7);
		w |= (parity    << 8);
		w |= (((invertTx) ? 1 : 0) << 11);
		w |= (length    << 12);
		return w;
	}
	
	/**
	 * Bits 16 and above are ignored.
	 */
	final DataPortMode setWordValue(int w) {
		baud      = (w >> 0) & 0x1f;
		stop      = (w >> 5) & 0x03;
		invertRx	= ((w >> 7) & 0x01) != 0;
		parity    = (w >> 8) & 0x07;
		invertTx	= ((w >> 11) & 0x01) != 0;
		length    = (w >> 12) & 0x0f;
		return this;
	}

	DataPortMode setBaud(int n) {
		baud = n;
		return this;
	}

	DataPortMode setStop(int n) {
		stop = n;
		return this;
	}

	DataPortMode setParity(int n) {
		parity = n;
		return this;
	}

	DataPortMode setLength(int n) {
		length = n;
		return this;
	}
	
	DataPortMode setInvertRx(boolean t) {
		invertRx = t;
		return this;
	}

	DataPortMode setInvertTx(boolean t) {
		invertTx = t;
		return this;
	}

}
