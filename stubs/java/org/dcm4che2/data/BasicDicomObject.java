/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che2.util.DateUtils;

/** A data set held in memory, attributes ordered by unsigned tag. */
public class BasicDicomObject implements DicomObject {
	public static final String IMPLEMENTATION_CLASS_UID = "1.2.40.0.13.1.1.99";
	public static final String IMPLEMENTATION_VERSION_NAME = "XDS_STANDIN";

	private final TreeMap<Long, DicomElement> elements = new TreeMap<Long, DicomElement>();
	private DicomObject parent;
	/** The strings put into text attributes, so a later Specific Character Set re-encodes them without loss. */
	private final Map<Long, String> texts = new java.util.HashMap<Long, String>();

	public BasicDicomObject() {
	}

	public void setParent(DicomObject parent) {
		this.parent = parent;
	}

	private static Long key(int tag) {
		return Long.valueOf(tag & 0xFFFFFFFFL);
	}

	public DicomElement get(int tag) {
		return elements.get(key(tag));
	}

	public DicomElement add(DicomElement element) {
		texts.remove(key(element.tag()));
		elements.put(key(element.tag()), element);
		return element;
	}

	public DicomElement remove(int tag) {
		texts.remove(key(tag));
		return elements.remove(key(tag));
	}

	public boolean contains(int tag) {
		return elements.containsKey(key(tag));
	}

	public boolean containsValue(int tag) {
		DicomElement e = get(tag);
		return e != null && !e.isEmpty();
	}

	public VR vrOf(int tag) {
		return Dictionary.vrOf(tag);
	}

	public int size() {
		return elements.size();
	}

	public Iterator<DicomElement> iterator() {
		return elements.values().iterator();
	}

	/**
	 * Only the last value of Specific Character Set is read, and only ISO_IR 192, GB18030 and GBK
	 * change the result. Every other term, such as ISO_IR 144 or an ISO 2022 code extension,
	 * decodes as ISO-8859-1 in this stub, whereas dcm4che2 supports the other DICOM character sets
	 * and their escape sequences.
	 */
	public String charset() {
		DicomElement e = get(Tag.SpecificCharacterSet);
		if (e == null) {
			return parent != null ? parent.charset() : "ISO-8859-1";
		}
		String cs = new String(e.getBytes(), Charset.forName("ISO-8859-1")).trim();
		int backslash = cs.lastIndexOf('\\');
		if (backslash >= 0) {
			cs = cs.substring(backslash + 1).trim();
		}
		if ("ISO_IR 192".equals(cs)) {
			return "UTF-8";
		}
		if ("GB18030".equals(cs) || "GBK".equals(cs)) {
			return cs;
		}
		if ("ISO_IR 100".equals(cs) || "ISO 2022 IR 100".equals(cs) || cs.length() == 0) {
			return "ISO-8859-1";
		}
		return "ISO-8859-1";
	}

	public String getString(int tag) {
		String[] values = getStrings(tag);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String getString(int[] tagPath) {
		DicomObject item = item(tagPath, false);
		return item == null ? null : item.getString(tagPath[tagPath.length - 1]);
	}

	public String[] getStrings(int tag) {
		DicomElement e = get(tag);
		if (e == null || e.hasItems() || e.hasFragments()) {
			return null;
		}
		byte[] b = e.getBytes();
		switch (e.vr()) {
		case US:
		case UL:
		case SS:
		case SL:
			return new String[] { String.valueOf(getInt(tag)) };
		default:
			break;
		}
		String s = new String(b, Charset.forName(e.vr() == VR.UI ? "ISO-8859-1" : charset()));
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
			end--;
		}
		s = s.substring(0, end);
		if (s.length() == 0) {
			return new String[0];
		}
		if (e.vr() == VR.LT || e.vr() == VR.ST || e.vr() == VR.UT) {
			return new String[] { s };
		}
		String[] values = s.split("\\\\", -1);
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}

	public int getInt(int tag) {
		DicomElement e = get(tag);
		if (e == null || e.isEmpty()) {
			return 0;
		}
		byte[] b = e.getBytes();
		switch (e.vr()) {
		case US:
			return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
		case SS:
			return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
		case UL:
		case SL:
			return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
		default:
			String s = getString(tag);
			return s == null ? 0 : Integer.parseInt(s.trim());
		}
	}

	public Date getDate(int tag) {
		DicomElement e = get(tag);
		if (e == null) {
			return null;
		}
		String s = getString(tag);
		if (s == null) {
			return null;
		}
		switch (e.vr()) {
		case DA:
			return DateUtils.parseDA(s, false);
		case TM:
			return DateUtils.parseTM(s, false);
		default:
			return DateUtils.parseDT(s, false);
		}
	}

	public DicomElement putString(int tag, VR vr, String value) {
		VR v = vr != null ? vr : vrOf(tag);
		switch (v) {
		case US:
		case SS:
		case UL:
		case SL:
			if (value == null || value.trim().length() == 0) {
				return add(new DicomElement(tag, v, null));
			}
			return putInt(tag, v, Integer.parseInt(value.trim()));
		case SQ:
			return putSequence(tag);
		default:
			break;
		}
		if (value == null) {
			return add(new DicomElement(tag, v, null));
		}
		if (tag == Tag.SpecificCharacterSet) {
			return putCharacterSet(value);
		}
		String cs = v == VR.UI ? "ISO-8859-1" : charset();
		DicomElement element = add(new DicomElement(tag, v, encode(value, cs, v)));
		if (isText(v)) {
			texts.put(key(tag), value);
		}
		return element;
	}

	private static boolean isText(VR vr) {
		return vr == VR.SH || vr == VR.LO || vr == VR.ST || vr == VR.LT || vr == VR.PN || vr == VR.UT;
	}

	/**
	 * Sets Specific Character Set and re-encodes the text values already present, so the order in
	 * which attributes are put does not matter.
	 */
	private DicomElement putCharacterSet(String value) {
		String oldCs = charset();
		DicomElement result = add(new DicomElement(Tag.SpecificCharacterSet, VR.CS, encode(value, "ISO-8859-1", VR.CS)));
		String newCs = charset();
		if (!oldCs.equals(newCs)) {
			for (DicomElement e : new java.util.ArrayList<DicomElement>(elements.values())) {
				if (isText(e.vr()) && !e.hasItems() && !e.hasFragments()) {
					String text = texts.containsKey(key(e.tag())) ? texts.get(key(e.tag()))
							: new String(e.getBytes(), Charset.forName(oldCs));
					add(new DicomElement(e.tag(), e.vr(), encode(text, newCs, e.vr())));
					texts.put(key(e.tag()), text);
				}
			}
		}
		return result;
	}

	private static byte[] encode(String value, String cs, VR v) {
		byte[] b = value.getBytes(Charset.forName(cs));
		if ((b.length & 1) != 0) {
			byte[] padded = new byte[b.length + 1];
			System.arraycopy(b, 0, padded, 0, b.length);
			padded[b.length] = (byte) v.padding();
			b = padded;
		}
		return b;
	}

	public DicomElement putString(int[] tagPath, VR vr, String value) {
		return item(tagPath, true).putString(tagPath[tagPath.length - 1], vr, value);
	}

	public DicomElement putInt(int tag, VR vr, int value) {
		VR v = vr != null ? vr : vrOf(tag);
		byte[] b;
		switch (v) {
		case US:
		case SS:
			b = new byte[] { (byte) value, (byte) (value >> 8) };
			break;
		case UL:
		case SL:
			b = new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
			break;
		default:
			return putString(tag, v, String.valueOf(value));
		}
		return add(new DicomElement(tag, v, b));
	}

	public DicomElement putDate(int tag, VR vr, Date value) {
		VR v = vr != null ? vr : vrOf(tag);
		if (value == null) {
			return add(new DicomElement(tag, v, null));
		}
		String s;
		switch (v) {
		case DA:
			s = DateUtils.formatDA(value);
			break;
		case TM:
			s = DateUtils.formatTM(value);
			break;
		default:
			s = DateUtils.formatDT(value);
			break;
		}
		return putString(tag, v, s);
	}

	public DicomElement putDate(int[] tagPath, VR vr, Date value) {
		return item(tagPath, true).putDate(tagPath[tagPath.length - 1], vr, value);
	}

	public DicomElement putBytes(int tag, VR vr, byte[] value) {
		byte[] b = value;
		if (b != null && (b.length & 1) != 0) {
			b = new byte[value.length + 1];
			System.arraycopy(value, 0, b, 0, value.length);
		}
		return add(new DicomElement(tag, vr != null ? vr : vrOf(tag), b));
	}

	public DicomElement putSequence(int tag) {
		return add(DicomElement.sequence(tag));
	}

	public DicomElement putSequence(int[] tagPath) {
		DicomObject item = item(tagPath, true);
		int tag = tagPath[tagPath.length - 1];
		DicomElement existing = item.get(tag);
		if (existing != null && existing.hasItems()) {
			return existing;
		}
		return item.putSequence(tag);
	}

	/**
	 * The item that holds the last tag of the path: the path is tag, index, tag, index, ..., tag.
	 * With create, missing sequences and items are added.
	 */
	private DicomObject item(int[] tagPath, boolean create) {
		DicomObject current = this;
		for (int i = 0; i + 1 < tagPath.length; i += 2) {
			DicomElement sq = current.get(tagPath[i]);
			int index = tagPath[i + 1];
			if (sq == null || !sq.hasItems()) {
				if (!create) {
					return null;
				}
				sq = current.putSequence(tagPath[i]);
			}
			while (sq.countItems() <= index) {
				if (!create) {
					return null;
				}
				BasicDicomObject child = new BasicDicomObject();
				child.setParent(current);
				sq.addDicomObject(child);
			}
			current = sq.getDicomObject(index);
		}
		return current;
	}

	/**
	 * The Implementation Class UID and Implementation Version Name written here are this stub's
	 * own fixed constants, not the values dcm4che2 records for itself.
	 */
	public void initFileMetaInformation(String tsuid) {
		putBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		putString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
		putString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
		putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		putString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		putString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
	}

	public DicomObject fileMetaInfo() {
		BasicDicomObject meta = new BasicDicomObject();
		for (Map.Entry<Long, DicomElement> entry : elements.headMap(Long.valueOf(0x00030000L)).entrySet()) {
			if (entry.getKey().longValue() >= 0x00020000L) {
				meta.add(entry.getValue());
			}
		}
		return meta;
	}

	public DicomObject dataset() {
		BasicDicomObject ds = new BasicDicomObject();
		ds.setParent(parent);
		for (DicomElement e : elements.tailMap(Long.valueOf(0x00030000L)).values()) {
			ds.add(e);
		}
		return ds;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (DicomElement e : elements.values()) {
			sb.append(String.format("(%04X,%04X) %s", e.tag() >>> 16, e.tag() & 0xffff, e.vr()));
			if (e.hasItems()) {
				sb.append(" items=").append(e.countItems());
			} else if (e.hasFragments()) {
				sb.append(" fragments=").append(e.countItems());
			} else if (e.getBytes().length <= 64) {
				sb.append(" [").append(getString(e.tag())).append(']');
			} else {
				sb.append(" #").append(e.getBytes().length);
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
