/*
 * Splits "host:port" at its last colon, because the greedy first group takes everything before the
 * final digits. Without a port suffix the given default is kept, which is -1 from the one-argument
 * constructor.
 */
package com.tordatra.agility.rci;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostColonPort {
	private static final Pattern HOST_PORT_PATTERN = Pattern
			.compile("^(.*):(\\d+)$"); //$NON-NLS-1$

	public String hostname;
	public int port;

	public HostColonPort(String hostname, int defaultPort) {
		this.hostname = hostname;
		this.port = defaultPort;
		Matcher m = HOST_PORT_PATTERN.matcher(hostname);
		if (m.find()) {
			this.hostname = m.group(1);
			this.port = Integer.parseInt(m.group(2));
		}
	}

	public HostColonPort(String hostname) {
		this(hostname, -1);
	}
}
