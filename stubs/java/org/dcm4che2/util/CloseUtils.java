/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/** Closes quietly. */
public final class CloseUtils {

	private CloseUtils() {
	}

	public static void safeClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored: closing after use
			}
		}
	}

	public static void safeClose(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignored: closing after use
			}
		}
	}
}
