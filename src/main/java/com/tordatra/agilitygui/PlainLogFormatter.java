package com.tordatra.agilitygui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One plain line per record: time, level, logger and message, then the stack trace of a thrown
 * exception.
 */
public class PlainLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);
		p.format("%1$tF %1$tT.%1$tL %2$s %3$s: %4$s%n", new Date(record.getMillis()),
				record.getLevel(), record.getLoggerName(), formatMessage(record));
		if (record.getThrown() != null) {
			record.getThrown().printStackTrace(p);
		}
		p.flush();
		return sw.toString();
	}
}
