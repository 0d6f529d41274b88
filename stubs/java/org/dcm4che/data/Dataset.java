/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * DICOM data set of string attributes (and, for commands, US/UL numbers), encoded in Little
 * Endian with implicit or explicit VR.
 */
public class Dataset {

	/** tag -> { VR, value } ; value is a String or an Integer */
	protected final Map<Integer, Object[]> elements = new TreeMap<Integer, Object[]>(
			(a, b) -> Long.compare(a & 0xffffffffL, b & 0xffffffffL));

	Dataset() {
	}

	protected void put(int tag, String vr, Object value) {
		elements.put(tag, new Object[] { vr, value });
	}

	public void putCS(int tag, String value) {
		put(tag, "CS", value == null ? "" : value);
	}

	public void putSH(int tag, String value) {
		put(tag, "SH", value == null ? "" : value);
	}

	public void putUI(int tag) {
		put(tag, "UI", "");
	}

	public void putUI(int tag, String value) {
		put(tag, "UI", value == null ? "" : value);
	}

	public void putDA(int tag) {
		put(tag, "DA", "");
	}

	public void putTM(int tag) {
		put(tag, "TM", "");
	}

	public void putUS(int tag, int value) {
		put(tag, "US", Integer.valueOf(value));
	}

	/** The value as text, null when the attribute is absent; UI padding is removed. */
	public String getString(int tag) {
		Object[] e = elements.get(tag);
		if (e == null) {
			return null;
		}
		String s = String.valueOf(e[1]);
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
			end--;
		}
		return s.substring(0, end);
	}

	public int getInt(int tag, int def) {
		Object[] e = elements.get(tag);
		if (e == null) {
			return def;
		}
		if (e[1] instanceof Integer) {
			return ((Integer) e[1]).intValue();
		}
		try {
			return Integer.parseInt(getString(tag).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** Encodes all elements in Little Endian. */
	public byte[] encode(boolean explicitVR) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object[]> entry : elements.entrySet()) {
			int tag = entry.getKey();
			String vr = (String) entry.getValue()[0];
			Object value = entry.getValue()[1];
			byte[] bytes;
			if (value instanceof Integer) {
				int v = ((Integer) value).intValue();
				bytes = "UL".equals(vr) ? new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) }
						: new byte[] { (byte) v, (byte) (v >> 8) };
			} else {
				String s = (String) value;
				if (s.length() % 2 != 0) {
					s = s + ("UI".equals(vr) ? "\0" : " ");
				}
				bytes = s.getBytes(StandardCharsets.ISO_8859_1);
			}
			writeShort(out, tag >>> 16);
			writeShort(out, tag & 0xffff);
			if (explicitVR) {
				out.write(vr.charAt(0));
				out.write(vr.charAt(1));
				writeShort(out, bytes.length);
			} else {
				writeInt(out, bytes.length);
			}
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}

	/** Reads the elements of an encoded data set (no sequences). */
	public void decode(byte[] data, boolean explicitVR) throws IOException {
		int pos = 0;
		while (pos + 8 <= data.length) {
			int tag = (readShort(data, pos) << 16) | readShort(data, pos + 2);
			pos += 4;
			String vr = null;
			int len;
			if (explicitVR && (tag >>> 16) != 0) {
				vr = new String(data, pos, 2, StandardCharsets.ISO_8859_1);
				pos += 2;
				if ("OB".equals(vr) || "OW".equals(vr) || "SQ".equals(vr) || "UN".equals(vr) || "UT".equals(vr)
						|| "OF".equals(vr)) {
					pos += 2;
					len = readInt(data, pos);
					pos += 4;
				} else {
					len = readShort(data, pos);
					pos += 2;
				}
			} else {
				len = readInt(data, pos);
				pos += 4;
			}
			if (len < 0 || pos + len > data.length) {
				throw new IOException("Bad DICOM element length " + len + " for tag " + Integer.toHexString(tag));
			}
			if ((tag >>> 16) == 0 && (len == 2 || len == 4) && tag != Command.AffectedSOPClassUID && tag != 0x00001000) {
				int v = len == 2 ? readShort(data, pos) : readInt(data, pos);
				put(tag, len == 2 ? "US" : "UL", Integer.valueOf(v));
			} else {
				// Without explicit VR the stub stores the VR as UN and reads every text value as
				// ISO-8859-1. dcm4che instead takes the VR from its tag dictionary and decodes
				// text in the data set's specific character set.
				put(tag, vr == null ? "UN" : vr, new String(data, pos, len, StandardCharsets.ISO_8859_1));
			}
			pos += len;
		}
	}

	static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		writeShort(out, v & 0xffff);
		writeShort(out, (v >>> 16) & 0xffff);
	}

	static int readShort(byte[] b, int pos) {
		return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
	}

	static int readInt(byte[] b, int pos) {
		return readShort(b, pos) | (readShort(b, pos + 2) << 16);
	}
}
