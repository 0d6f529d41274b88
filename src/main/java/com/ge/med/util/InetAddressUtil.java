package com.ge.med.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Name lookups for the addresses of remote clients.
 */
public final class InetAddressUtil {
	private static final Logger LOGGER = Logger.getLogger(InetAddressUtil.class);

	private InetAddressUtil() {
	}

	/**
	 * Looks the host name of an address up (a reverse lookup); when the address has no name the
	 * address itself comes back, as InetAddress gives it.
	 * 
	 * @return the host name, or null for a null or empty ip or an address that cannot be resolved
	 */
	public static String getHostNameByIp(String ip) {
		if (ip == null || ip.trim().length() == 0) {
			return null;
		}
		try {
			// getByName does not query DNS for a literal address; getHostName then does the
			// reverse lookup and can block until the resolver times out. A host name is resolved
			// forward.
			return InetAddress.getByName(ip.trim()).getHostName();
		} catch (UnknownHostException e) {
			LOGGER.warn("Cannot resolve host of " + ip + ": " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			LOGGER.warn("Not allowed to resolve host of " + ip + ": " + e.getMessage());
			return null;
		}
	}
}
