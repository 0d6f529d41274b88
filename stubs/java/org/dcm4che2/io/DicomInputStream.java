/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Reads DICOM Part 10 files (or bare data sets) in Explicit or Implicit VR Little Endian,
 * including sequences and encapsulated pixel data of defined or undefined length.
 */
public class DicomInputStream extends FilterInputStream {
	private static final int UNDEFINED = -1;
	private long pos;
	private boolean explicitVR;
	private String transferSyntax;
	private DicomObject fileMetaInfo;
	private boolean metaRead;
	private final BasicDicomObject probe = new BasicDicomObject();

	public DicomInputStream(File file) throws IOException {
		this(new BufferedInputStream(new FileInputStream(file)));
	}

	public DicomInputStream(InputStream in) {
		super(in.markSupported() ? in : new BufferedInputStream(in));
	}

	/** Bytes read so far. */
	public long getStreamPosition() {
		return pos;
	}

	public String getTransferSyntax() {
		return transferSyntax;
	}

	/**
	 * Reads the preamble and the group 0002 attributes; without "DICM" the stream is taken as a
	 * bare data set whose encoding is guessed from its first element. Returns null without meta
	 * information.
	 */
	public DicomObject readFileMetaInformation() throws IOException {
		if (metaRead) {
			return fileMetaInfo;
		}
		metaRead = true;
		in.mark(140);
		byte[] head = new byte[132];
		int n = readUpTo(head);
		if (n == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M') {
			pos = 132;
			explicitVR = true;
			BasicDicomObject meta = new BasicDicomObject();
			while (true) {
				in.mark(8);
				int group = peekGroup();
				in.reset();
				if (group != 0x0002) {
					break;
				}
				DicomElement e = readElement(meta);
				if (e == null) {
					break;
				}
				meta.add(e);
			}
			fileMetaInfo = meta;
			transferSyntax = meta.getString(Tag.TransferSyntaxUID);
			if (transferSyntax == null) {
				transferSyntax = UID.ExplicitVRLittleEndian;
			}
		} else {
			in.reset();
			pos = 0;
			boolean vrLetters = n >= 6 && Character.isUpperCase(head[4]) && Character.isUpperCase(head[5]);
			transferSyntax = vrLetters ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
		}
		// Big endian input is refused with an IOException here, while dcm4che2's DicomInputStream
		// decodes Explicit VR Big Endian.
		if (UID.ExplicitVRBigEndian.equals(transferSyntax)) {
			throw new IOException("Explicit VR Big Endian is not supported");
		}
		// Any transfer syntax other than Implicit VR Little Endian, a deflated one included, is
		// read here as plain Explicit VR Little Endian, whereas dcm4che2 inflates a deflated data
		// set before parsing it.
		explicitVR = !UID.ImplicitVRLittleEndian.equals(transferSyntax);
		return fileMetaInfo;
	}

	/** Reads the whole object: its file meta information (if any) and its data set. */
	public DicomObject readDicomObject() throws IOException {
		readFileMetaInformation();
		BasicDicomObject result = new BasicDicomObject();
		if (fileMetaInfo != null) {
			for (DicomElement e : fileMetaInfo) {
				result.add(e);
			}
		}
		readItemBody(result, Long.MAX_VALUE, true);
		return result;
	}

	private int peekGroup() throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		if (b0 < 0 || b1 < 0) {
			return -1;
		}
		return b0 | (b1 << 8);
	}

	private int readUpTo(byte[] b) throws IOException {
		int n = 0;
		while (n < b.length) {
			int r = in.read(b, n, b.length - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}

	/**
	 * Reads elements into obj until length bytes are consumed, an Item Delimitation Item, or (at
	 * top level) the end of the stream.
	 */
	private void readItemBody(BasicDicomObject obj, long length, boolean topLevel) throws IOException {
		long end = length == UNDEFINED ? Long.MAX_VALUE : (length == Long.MAX_VALUE ? Long.MAX_VALUE : pos + length);
		while (pos < end) {
			if (topLevel) {
				in.mark(1);
				if (in.read() < 0) {
					return;
				}
				in.reset();
			}
			int tag = readTag();
			if (tag == Tag.ItemDelimitationItem) {
				readInt();
				return;
			}
			DicomElement e = readElementBody(tag, obj);
			obj.add(e);
		}
	}

	private DicomElement readElement(DicomObject owner) throws IOException {
		int tag = readTag();
		return readElementBody(tag, owner);
	}

	private DicomElement readElementBody(int tag, DicomObject owner) throws IOException {
		VR vr;
		int len;
		if ((tag >>> 16) == 0xFFFE) {
			throw new IOException(String.format("Unexpected (FFFE,%04X) at %d", tag & 0xffff, pos - 4));
		}
		if (explicitVR) {
			int code = (readByte() << 8) | readByte();
			vr = VR.valueOf(code);
			if (vr.hasLongHeader()) {
				readByte();
				readByte();
				len = readInt();
			} else {
				len = readShort();
			}
		} else {
			vr = tag == Tag.PixelData ? VR.OW : probe.vrOf(tag);
			len = readInt();
			if (len == UNDEFINED && vr == VR.UN && tag != Tag.PixelData) {
				vr = VR.SQ;
			}
		}
		if (vr == VR.SQ) {
			DicomElement sq = DicomElement.sequence(tag);
			long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
			while (pos < end) {
				int itemTag = readTag();
				int itemLen = readInt();
				if (itemTag == Tag.SequenceDelimitationItem) {
					break;
				}
				if (itemTag != Tag.Item) {
					throw new IOException(String.format("Expected item in sequence at %d", pos - 8));
				}
				BasicDicomObject item = new BasicDicomObject();
				item.setParent(owner);
				readItemBody(item, itemLen == UNDEFINED ? UNDEFINED : (itemLen & 0xFFFFFFFFL), false);
				sq.addDicomObject(item);
			}
			return sq;
		}
		if (len == UNDEFINED) {
			DicomElement frags = DicomElement.fragments(tag, vr);
			while (true) {
				int itemTag = readTag();
				int itemLen = readInt();
				if (itemTag == Tag.SequenceDelimitationItem) {
					break;
				}
				if (itemTag != Tag.Item) {
					throw new IOException(String.format("Expected fragment at %d", pos - 8));
				}
				frags.addFragment(readBytes(itemLen));
			}
			return frags;
		}
		return new DicomElement(tag, vr, readBytes(len));
	}

	private int readTag() throws IOException {
		int group = readShort();
		int element = readShort();
		return (group << 16) | element;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		pos++;
		return b;
	}

	private int readShort() throws IOException {
		return readByte() | (readByte() << 8);
	}

	private int readInt() throws IOException {
		return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
	}

	private byte[] readBytes(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length " + len + " at " + pos);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(len, 1 << 20));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int r = in.read(buf, 0, Math.min(buf.length, remaining));
			if (r < 0) {
				throw new EOFException();
			}
			bout.write(buf, 0, r);
			remaining -= r;
			pos += r;
		}
		return bout.toByteArray();
	}
}
