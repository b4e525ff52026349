/*
 * Holds a named frequency range with a step size and power limits in tenths of dBm, filled in
 * through chained setters that each return this. It checks candidate frequency and power values
 * against those limits and formats the settings as text.
 */
package com.tordatra.agilitygui;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FrequencyBand {
	String name = null;
	long fMin = 0, fMax = 0, fStep = 1;
	/**
	 * Both limits start at -990, so until they are set validatePower accepts only -990.
	 */
	int pMin = -990, pMax = -990; // tenths of dBm
	int index = -1;

	public FrequencyBand setName(String name) {
		this.name = name;
		return this;
	}

	public FrequencyBand setFMin(long fMin) {
		this.fMin = fMin;
		return this;
	}

	public FrequencyBand setFMax(long fMax) {
		this.fMax = fMax;
		return this;
	}

	public FrequencyBand setFStep(long fStep) {
		this.fStep = fStep;
		return this;
	}

	public FrequencyBand setPMin(int pMin) {
		this.pMin = pMin;
		return this;
	}

	public FrequencyBand setPMax(int pMax) {
		this.pMax = pMax;
		return this;
	}

	boolean validateFrequency(long f) {
		if (f < fMin) {
			return false;
		}
		if (f > fMax) {
			return false;
		}
		// The frequency must fall on the step grid counted from fMin; with fMin 100 and fStep 25,
		// 150 passes but 160 leaves remainder 10 and fails.
		if ((f - fMin) % fStep != 0) {
			return false;
		}
		return true;
	}

	boolean validatePower(int p) {
		if (p < pMin) {
			return false;
		}
		if (p > pMax) {
			return false;
		}
		return true;
	}

	public String dumpToString() {
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);
		p.format("%s\n", name);
		p.format("    fMin  = %s Hz\n",
				Common.frequencyNumberFormat.format(fMin));
		p.format("    fMax  = %s Hz\n",
				Common.frequencyNumberFormat.format(fMax));
		p.format("    fStep = %s Hz\n",
				Common.frequencyNumberFormat.format(fStep));
		// Power is stored in tenths of dBm, so -990 prints as -99.0 dBm.
		p.format("    pMin = %.1f dBm\n", pMin * 0.1);
		p.format("    pMax = %.1f dBm\n", pMax * 0.1);
		return sw.toString();
	}

}
