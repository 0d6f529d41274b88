/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.tool.dcmsnd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.CloseUtils;

/**
 * A C-STORE SCU: files are added, one presentation context is proposed per SOP class and transfer
 * syntax of the files, the association is opened, each file's data set is sent as it is stored
 * (no transcoding) and the association is released by close. Storage commitment is not offered
 * by this stand-in.
 */
public class DcmSnd {
	private static final int CSTORE_RQ = 0x0001;
	private static final int CSTORE_RSP = 0x8001;
	private static final int MAX_PDU = 16384;

	private final String name;
	private String calledAET = "ANY-SCP";
	private String callingAET = "DCMSND";
	private String remoteHost = "127.0.0.1";
	private int remotePort = 104;
	private String localHost;
	private int localPort;
	private boolean storageCommitment;
	private int connectTimeout = 10000;
	private int dimseTimeout = 60000;

	private final List<FileInfo> files = new ArrayList<FileInfo>();
	private final Map<String, Integer> proposed = new LinkedHashMap<String, Integer>();
	private final Map<Integer, String> accepted = new HashMap<Integer, String>();
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private int peerMaxPDU = MAX_PDU;
	private int msgId;
	private int filesSent;
	private long totalSize;
	private boolean started;

	/** A file to send: its SOP class and instance, transfer syntax and where its data set starts. */
	private static final class FileInfo {
		File file;
		String cuid;
		String iuid;
		String tsuid;
		long offset;
	}

	public DcmSnd() {
		this("DCMSND");
	}

	public DcmSnd(String name) {
		this.name = name;
	}

	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}

	public void setCalling(String callingAET) {
		this.callingAET = callingAET;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	/** The port for storage commitment results; kept, not listened on, as commitment is not offered. */
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setStorageCommitment(boolean storageCommitment) {
		this.storageCommitment = storageCommitment;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setDimseRspTimeout(int dimseTimeout) {
		this.dimseTimeout = dimseTimeout;
	}

	public int getNumberOfFilesSent() {
		return filesSent;
	}

	public long getTotalSizeSent() {
		return totalSize;
	}

	public int getNumberOfFilesToSend() {
		return files.size();
	}

	/** Nothing runs in the background in this stand-in; start only marks the sender usable. */
	public void start() throws IOException {
		started = true;
	}

	public void stop() {
		started = false;
		close();
	}

	/** Reads the file meta information of a DICOM file and queues it; returns false for a file that is not DICOM. */
	public boolean addFile(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFile(child);
				}
			}
			return true;
		}
		DicomInputStream din = null;
		try {
			din = new DicomInputStream(f);
			DicomObject meta = din.readFileMetaInformation();
			FileInfo info = new FileInfo();
			info.file = f;
			info.tsuid = din.getTransferSyntax();
			info.offset = din.getStreamPosition();
			if (meta != null) {
				info.cuid = meta.getString(Tag.MediaStorageSOPClassUID);
				info.iuid = meta.getString(Tag.MediaStorageSOPInstanceUID);
			}
			if (info.cuid == null || info.iuid == null) {
				DicomObject ds = din.readDicomObject();
				info.cuid = ds.getString(Tag.SOPClassUID);
				info.iuid = ds.getString(Tag.SOPInstanceUID);
			}
			if (info.cuid == null || info.iuid == null) {
				System.err.println(name + ": " + f + " has no SOP Class/Instance UID, skipped");
				return false;
			}
			files.add(info);
			return true;
		} catch (IOException e) {
			System.err.println(name + ": failed to read " + f + ": " + e.getMessage());
			return false;
		} finally {
			CloseUtils.safeClose(din);
		}
	}

	/** One presentation context per SOP class and transfer syntax of the queued files. */
	public void configureTransferCapability() {
		// This stub throws here when storage commitment is requested, while dcm4che2's DcmSnd
		// offers it. open() also calls this method when nothing is proposed yet, so the flag must
		// stay false for open() to succeed.
		if (storageCommitment) {
			throw new UnsupportedOperationException("Storage commitment is not offered by this DcmSnd stand-in");
		}
		proposed.clear();
		for (FileInfo info : files) {
			String key = info.cuid + "|" + info.tsuid;
			if (!proposed.containsKey(key)) {
				proposed.put(key, Integer.valueOf(2 * proposed.size() + 1));
			}
		}
	}

	/** Connects and negotiates the association; fails when the peer rejects it. */
	public void open() throws IOException {
		if (!started) {
			throw new IllegalStateException("DcmSnd not started");
		}
		if (proposed.isEmpty()) {
			configureTransferCapability();
		}
		Socket s = new Socket();
		try {
			if (localHost != null && localHost.length() > 0) {
				s.bind(new InetSocketAddress(localHost, 0));
			}
			s.connect(new InetSocketAddress(remoteHost, remotePort), connectTimeout);
			s.setSoTimeout(dimseTimeout);
		} catch (IOException e) {
			CloseUtils.safeClose(s);
			throw e;
		}
		socket = s;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
		writePDU(0x01, associateRQ());
		int type = in.readUnsignedByte();
		in.readUnsignedByte();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		if (type == 0x03) {
			closeSocket();
			throw new IOException("Association rejected by " + calledAET + ": result " + (data[1] & 0xff) + ", source "
					+ (data[2] & 0xff) + ", reason " + (data[3] & 0xff));
		}
		if (type != 0x02) {
			closeSocket();
			throw new IOException("Unexpected PDU type " + type + " on association request");
		}
		parseAssociateAC(data);
	}

	/** Sends every queued file by C-STORE; a failure status of the peer ends the sending with an IOException. */
	public void send() throws IOException {
		if (socket == null) {
			throw new IllegalStateException("Association not open");
		}
		try {
			for (FileInfo info : files) {
				Integer pcid = proposed.get(info.cuid + "|" + info.tsuid);
				String ts = pcid == null ? null : accepted.get(pcid);
				if (ts == null) {
					throw new IOException("Presentation context for " + info.cuid + " / " + info.tsuid
							+ " not accepted by " + calledAET);
				}
				int id = ++msgId;
				sendPDVs(pcid.intValue(), true, storeRQ(id, info));
				sendFile(pcid.intValue(), info);
				DicomObject rsp = readCommand();
				int status = rsp.getInt(Tag.Status);
				if (rsp.getInt(Tag.CommandField) != CSTORE_RSP) {
					throw new IOException("Unexpected response to C-STORE of " + info.file);
				}
				if (status != 0 && (status & 0xF000) != 0xB000) {
					throw new IOException(String.format("C-STORE of %s failed with status %04X", info.file, status));
				}
				filesSent++;
				totalSize += info.file.length() - info.offset;
			}
		} finally {
			files.clear();
		}
	}

	/** Releases the association (if open) and closes the socket. */
	public void close() {
		if (socket == null || out == null) {
			closeSocket();
			return;
		}
		try {
			writePDU(0x05, new byte[4]);
			int type = in.readUnsignedByte();
			in.readUnsignedByte();
			in.skipBytes(in.readInt());
			if (type != 0x06) {
				System.err.println(name + ": unexpected PDU type " + type + " on release");
			}
		} catch (IOException e) {
			System.err.println(name + ": release failed: " + e.getMessage());
		} finally {
			closeSocket();
		}
	}

	private void closeSocket() {
		CloseUtils.safeClose(socket);
		socket = null;
		in = null;
		out = null;
		accepted.clear();
	}

	private byte[] associateRQ() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		body.write(1);
		body.write(0);
		body.write(0);
		body.write(aet(calledAET), 0, 16);
		body.write(aet(callingAET), 0, 16);
		body.write(new byte[32], 0, 32);
		item(body, 0x10, ascii(UID.DICOMApplicationContextName));
		for (Map.Entry<String, Integer> entry : proposed.entrySet()) {
			String[] cuidTs = entry.getKey().split("\\|");
			ByteArrayOutputStream pc = new ByteArrayOutputStream();
			pc.write(entry.getValue().intValue());
			pc.write(0);
			pc.write(0);
			pc.write(0);
			item(pc, 0x30, ascii(cuidTs[0]));
			item(pc, 0x40, ascii(cuidTs[1]));
			item(body, 0x20, pc.toByteArray());
		}
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, new byte[] { 0, 0, (byte) (MAX_PDU >> 8), (byte) MAX_PDU });
		item(user, 0x52, ascii(BasicDicomObject.IMPLEMENTATION_CLASS_UID));
		item(body, 0x50, user.toByteArray());
		return body.toByteArray();
	}

	private void parseAssociateAC(byte[] data) {
		accepted.clear();
		int p = 68;
		while (p + 4 <= data.length) {
			int itemType = data[p] & 0xff;
			int itemLen = ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
			if (itemType == 0x21 && (data[p + 6] & 0xff) == 0) {
				int pcid = data[p + 4] & 0xff;
				int sub = p + 8;
				if (sub + 4 <= p + 4 + itemLen && (data[sub] & 0xff) == 0x40) {
					int tsLen = ((data[sub + 2] & 0xff) << 8) | (data[sub + 3] & 0xff);
					accepted.put(Integer.valueOf(pcid), new String(data, sub + 4, tsLen, StandardCharsets.ISO_8859_1)
							.trim().replace("\0", ""));
				}
			} else if (itemType == 0x50) {
				int sub = p + 4;
				while (sub + 4 <= p + 4 + itemLen) {
					int subLen = ((data[sub + 2] & 0xff) << 8) | (data[sub + 3] & 0xff);
					if ((data[sub] & 0xff) == 0x51 && subLen == 4) {
						int max = ((data[sub + 4] & 0xff) << 24) | ((data[sub + 5] & 0xff) << 16)
								| ((data[sub + 6] & 0xff) << 8) | (data[sub + 7] & 0xff);
						peerMaxPDU = max <= 0 ? MAX_PDU : max;
					}
					sub += 4 + subLen;
				}
			}
			p += 4 + itemLen;
		}
	}

	private byte[] storeRQ(int id, FileInfo info) throws IOException {
		BasicDicomObject cmd = new BasicDicomObject();
		cmd.putString(Tag.AffectedSOPClassUID, VR.UI, info.cuid);
		cmd.putInt(Tag.CommandField, VR.US, CSTORE_RQ);
		cmd.putInt(Tag.MessageID, VR.US, id);
		cmd.putInt(Tag.Priority, VR.US, 0);
		cmd.putInt(Tag.CommandDataSetType, VR.US, 0);
		cmd.putString(Tag.AffectedSOPInstanceUID, VR.UI, info.iuid);
		return encodeCommand(cmd);
	}

	/** Commands are Implicit VR Little Endian with their group length first. */
	private static byte[] encodeCommand(DicomObject cmd) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DicomOutputStream dout = new DicomOutputStream(body);
		dout.setExplicitVR(false);
		for (DicomElement e : cmd) {
			if (e.tag() != Tag.CommandGroupLength) {
				dout.writeHeader(e.tag(), e.vr(), e.getBytes().length);
				dout.write(e.getBytes(), 0, e.getBytes().length);
			}
		}
		dout.flush();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DicomOutputStream head = new DicomOutputStream(all);
		head.setExplicitVR(false);
		head.writeHeader(Tag.CommandGroupLength, VR.UL, 4);
		int len = body.size();
		head.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) }, 0, 4);
		head.flush();
		body.writeTo(all);
		return all.toByteArray();
	}

	private void sendFile(int pcid, FileInfo info) throws IOException {
		InputStream fin = new BufferedInputStream(new FileInputStream(info.file));
		try {
			long skip = info.offset;
			while (skip > 0) {
				long s = fin.skip(skip);
				if (s <= 0) {
					throw new IOException("Cannot skip file meta information of " + info.file);
				}
				skip -= s;
			}
			int max = Math.min(peerMaxPDU, MAX_PDU) - 6;
			byte[] buf = new byte[max];
			int n = readFull(fin, buf);
			while (true) {
				byte[] next = new byte[max];
				int m = n < max ? 0 : readFull(fin, next);
				sendPDV(pcid, false, m == 0, buf, n);
				if (m == 0) {
					break;
				}
				buf = next;
				n = m;
			}
		} finally {
			CloseUtils.safeClose(fin);
		}
	}

	private static int readFull(InputStream is, byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int r = is.read(buf, n, buf.length - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}

	private void sendPDVs(int pcid, boolean command, byte[] value) throws IOException {
		int max = Math.min(peerMaxPDU, MAX_PDU) - 6;
		int p = 0;
		do {
			int n = Math.min(max, value.length - p);
			sendPDV(pcid, command, p + n >= value.length, Arrays.copyOfRange(value, p, p + n), n);
			p += n;
		} while (p < value.length);
	}

	private void sendPDV(int pcid, boolean command, boolean last, byte[] value, int n) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(n + 6);
		int len = n + 2;
		body.write(len >>> 24);
		body.write(len >>> 16);
		body.write(len >>> 8);
		body.write(len);
		body.write(pcid);
		body.write((command ? 1 : 0) | (last ? 2 : 0));
		body.write(value, 0, n);
		writePDU(0x04, body.toByteArray());
	}

	/** Reads P-DATA PDUs up to the last fragment of a command and decodes it. */
	private DicomObject readCommand() throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		boolean last = false;
		while (!last) {
			int type = in.readUnsignedByte();
			in.readUnsignedByte();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if (type == 0x07) {
				closeSocket();
				throw new IOException("Association aborted by " + calledAET);
			}
			if (type != 0x04) {
				throw new IOException("Unexpected PDU type " + type + " while waiting for C-STORE-RSP");
			}
			int p = 0;
			while (p + 6 <= data.length) {
				int pdvLen = ((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8)
						| (data[p + 3] & 0xff);
				int header = data[p + 5] & 0xff;
				if ((header & 1) != 0) {
					msg.write(data, p + 6, pdvLen - 2);
					last = (header & 2) != 0;
				}
				p += 4 + pdvLen;
			}
		}
		DicomInputStream din = new DicomInputStream(new java.io.ByteArrayInputStream(msg.toByteArray()));
		return din.readDicomObject();
	}

	private void writePDU(int type, byte[] body) throws IOException {
		out.write(type);
		out.write(0);
		out.write(body.length >>> 24);
		out.write(body.length >>> 16);
		out.write(body.length >>> 8);
		out.write(body.length);
		out.write(body);
		out.flush();
	}

	private static void item(ByteArrayOutputStream out, int type, byte[] value) {
		out.write(type);
		out.write(0);
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] aet(String aet) {
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) ' ');
		byte[] s = ascii(aet == null ? "" : aet);
		System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
		return b;
	}
}
