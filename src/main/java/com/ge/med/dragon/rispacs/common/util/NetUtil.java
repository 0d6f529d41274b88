package com.ge.med.dragon.rispacs.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Name and address of the machine the server runs on.
 */
public final class NetUtil {

	private static final Logger LOGGER = Logger.getLogger(NetUtil.class);

	private static final String UNKNOWN = "unknown";

	private NetUtil() {
	}

	/**
	 * Returns "unknown" when the local host cannot be resolved.
	 */
	public static String getLocalHostName() {
		try {
			// The host is resolved again on every call, and nothing is cached here.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			LOGGER.error(e.getMessage(), e);
			// Callers get a printable value instead of null or an exception.
			return UNKNOWN;
		}
	}

	/**
	 * Returns "unknown" when the local host cannot be resolved.
	 */
	public static String getLocalHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			LOGGER.error(e.getMessage(), e);
			return UNKNOWN;
		}
	}
}
