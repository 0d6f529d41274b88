/*
 * Derives a customer instance ID from the host MAC address by parsing each hex segment and joining
 * the decimal values, with leading zero segments dropped. The ID is cached in a static field after
 * the first success. If reading the MAC fails, null is returned and the next call tries again.
 */
package com.ge.med.rispacs;

import com.ge.med.dragon.ris.utils.MACAddress;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CustomerParam {
	private static final Logger logger = Logger.getLogger(CustomerParam.class);
	private static String customerInstanceID;

	public static String getCustomerInstanceID() {
		try {
			if (customerInstanceID == null) {
				String macAddress = MACAddress.getMacAddress();
				customerInstanceID = filterSeparativeSign(macAddress);
				logger.debug("macaddress is" + macAddress + ",customerInstanceID is" + customerInstanceID);
			}
		} catch (IOException e) {
			logger.error("get MAC address failled" + e.getMessage(), e);
		}
		return customerInstanceID;
	}

	public static String filterSeparativeSign(String address) {
		// split treats the separator as a regular expression; "-" and ":" both match literally.
		String[] character = address.split(getSeparativeSign());

		StringBuffer addressBuffer = new StringBuffer();
		for (int i = 0; i < character.length; i++) {

			int macSegment = Integer.parseInt(character[i],16);
			// For 00-1A-2B, 00 is skipped as a leading zero, 1A gives 26 and 2B gives 43, so the
			// result is "2643". Zero segments after the first non-zero one are kept as "0".
			if(addressBuffer.length() != 0 || macSegment !=0) {
				addressBuffer.append(Integer.toString(macSegment));
			}
			
		}

		return addressBuffer.toString();
	}

	public static String getSeparativeSign() {

		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			return "-";
		} else if (os.startsWith("Linux")) {
			return ":";
		} else {
			logger.error("unknown operating system: " + os);
		}

		return "";

	}

}
