package com.ge.med.dragon.ris.utils;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the MAC address of this machine, which identifies the server installation.
 */
public final class MACAddress {
	private static final Logger LOGGER = Logger.getLogger(MACAddress.class);

	private MACAddress() {
	}

	/**
	 * The MAC address of the first network interface (by name) that is not a loopback or virtual
	 * interface and has a hardware address, as upper-case hex pairs separated the way the
	 * operating system writes them: "-" on Windows ("00-1A-2B-3C-4D-5E"), ":" elsewhere
	 * ("00:1A:2B:3C:4D:5E"). Interfaces that are up are preferred. Throws IOException when no
	 * interface has a MAC address.
	 */
	public static String getMacAddress() throws IOException {
		List<NetworkInterface> interfaces;
		try {
			interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (SocketException e) {
			throw new IOException("Cannot list the network interfaces: " + e.getMessage(), e);
		}
		interfaces = new ArrayList<NetworkInterface>(interfaces);
		// Sorting by name makes repeated calls pick the same interface whatever order the system
		// lists them in.
		Collections.sort(interfaces, new Comparator<NetworkInterface>() {
			@Override
			public int compare(NetworkInterface a, NetworkInterface b) {
				return a.getName().compareTo(b.getName());
			}
		});

		byte[] found = null;
		// Pass 0 only accepts interfaces that are up. Pass 1 runs only if pass 0 found nothing,
		// and it accepts interfaces that are down too.
		for (int pass = 0; pass < 2 && found == null; pass++) {
			for (NetworkInterface ni : interfaces) {
				try {
					if (ni.isLoopback() || ni.isVirtual() || (pass == 0 && !ni.isUp())) {
						continue;
					}
					byte[] mac = ni.getHardwareAddress();
					// Only 6-byte addresses count, and an all-zero address is skipped.
					if (mac != null && mac.length == 6 && !isZero(mac)) {
						LOGGER.debug("MAC address taken from interface " + ni.getName());
						found = mac;
						break;
					}
				} catch (SocketException e) {
					LOGGER.warn("Cannot read interface " + ni.getName() + ": " + e.getMessage());
				}
			}
		}
		if (found == null) {
			throw new IOException("No network interface with a MAC address was found");
		}
		return format(found);
	}

	private static String format(byte[] mac) {
		String separator = System.getProperty("os.name", "").startsWith("Windows") ? "-" : ":";
		// 17 characters: 6 hex pairs plus 5 separators.
		StringBuilder sb = new StringBuilder(17);
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// The & 0xFF stops sign extension: byte -1 prints "FF", not "FFFFFFFF".
			sb.append(String.format("%02X", mac[i] & 0xFF));
		}
		return sb.toString();
	}

	private static boolean isZero(byte[] mac) {
		for (byte b : mac) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
}
