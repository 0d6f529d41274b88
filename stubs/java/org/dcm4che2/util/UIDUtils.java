/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/** Creates DICOM UIDs (at most 64 characters) under a root. */
public final class UIDUtils {
	private static final int MAX_LENGTH = 64;
	private static String root = "2.25";

	private UIDUtils() {
	}

	public static void setRoot(String newRoot) {
		verify(newRoot);
		root = newRoot;
	}

	public static String getRoot() {
		return root;
	}

	public static String createUID() {
		return createUID(root);
	}

	/** root + "." + a random UUID as a decimal number, cut to fit 64 characters. */
	public static String createUID(String prefix) {
		String p = prefix == null || prefix.length() == 0 ? root : prefix;
		if (p.endsWith(".")) {
			p = p.substring(0, p.length() - 1);
		}
		UUID uuid = UUID.randomUUID();
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		String suffix = new BigInteger(1, bb.array()).toString();
		int room = MAX_LENGTH - p.length() - 1;
		if (room <= 0) {
			throw new IllegalArgumentException("UID root too long: " + p);
		}
		if (suffix.length() > room) {
			suffix = suffix.substring(suffix.length() - room);
		}
		int nonZero = 0;
		while (nonZero < suffix.length() - 1 && suffix.charAt(nonZero) == '0') {
			nonZero++;
		}
		suffix = suffix.substring(nonZero);
		return p + "." + suffix;
	}

	public static boolean isValidUID(String uid) {
		if (uid == null || uid.length() == 0 || uid.length() > MAX_LENGTH) {
			return false;
		}
		for (String part : uid.split("\\.", -1)) {
			if (part.length() == 0 || !part.matches("\\d+") || (part.length() > 1 && part.charAt(0) == '0')) {
				return false;
			}
		}
		return true;
	}

	public static void verify(String uid) {
		if (!isValidUID(uid)) {
			throw new IllegalArgumentException("Invalid UID: " + uid);
		}
	}
}
