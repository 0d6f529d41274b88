package com.ge.med.dragon.rispacs.configuration.validator;

import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * An address and port, "host:port": the host is an IPv4 address (each part 0 to 255) or a host
 * name, the port 1 to 65535. An empty value clears the setting.
 */
public class IPPortValueValidator implements IConfigurationValueValidator {

	/**
	 * The host may contain no colon, so IPv6 addresses never match. The port is limited to five
	 * digits and range checked below.
	 */
	private static final Pattern IP_PORT = Pattern.compile("([^:\\s]+):(\\d{1,5})");
	private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
	private static final Pattern HOST_NAME = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?)*");

	public void validate(String value, String parameter) throws IllegalConfigurationItemValueException {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		Matcher matcher = IP_PORT.matcher(value.trim());
		if (!matcher.matches() || !isHost(matcher.group(1))) {
			throw new IllegalConfigurationItemValueException("\"" + value + "\" is not an address and port such as 192.168.0.1:8080");
		}
		// Five digits at most, so parseInt cannot overflow. Port 0 and ports from 65536 to 99999
		// fail the range check.
		int port = Integer.parseInt(matcher.group(2));
		if (port < 1 || port > 65535) {
			throw new IllegalConfigurationItemValueException("Port " + port + " is out of the range 1-65535");
		}
	}

	private boolean isHost(String host) {
		Matcher ip = IPV4.matcher(host);
		if (ip.matches()) {
			for (int i = 1; i <= 4; i++) {
				// Three digits allow up to 999, so each part is range checked here. Leading zeros
				// such as "010" pass.
				if (Integer.parseInt(ip.group(i)) > 255) {
					return false;
				}
			}
			return true;
		}
		// all-digit names are malformed addresses, not host names
		return HOST_NAME.matcher(host).matches() && !host.matches("[\\d.]+");
	}
}
