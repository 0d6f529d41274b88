/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dcm4che.dict.UIDs;

/** The requesting side of one DICOM association over a socket. */
public class Association {
	final Socket socket;
	final DataInputStream in;
	final OutputStream out;
	int acTimeout;
	int dimseTimeout;
	int soCloseDelay;
	boolean packPDVs;
	AAssociateAC ac;
	private int msgID = 0;

	Association(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
	}

	public void setAcTimeout(int timeout) {
		this.acTimeout = timeout;
	}

	public void setDimseTimeout(int timeout) {
		this.dimseTimeout = timeout;
	}

	public void setSoCloseDelay(int delay) {
		this.soCloseDelay = delay;
	}

	/**
	 * The flag is stored but nothing in this stub reads it, so each PDV still goes in its own
	 * P-DATA PDU; in dcm4che 1.x it packs the command and data set PDVs into one P-DATA-TF PDU.
	 */
	public void setPackPDVs(boolean packPDVs) {
		this.packPDVs = packPDVs;
	}

	public synchronized int nextMsgID() {
		return ++msgID;
	}

	/** Sends the A-ASSOCIATE-RQ and returns the peer's answer (AAssociateAC or AAssociateRJ). */
	public PDU connect(AAssociateRQ rq) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		body.write(1); // protocol version
		body.write(0);
		body.write(0);
		body.write(aet(rq.calledAET), 0, 16);
		body.write(aet(rq.callingAET), 0, 16);
		body.write(new byte[32], 0, 32);
		item(body, 0x10, UIDs.ApplicationContext.getBytes(StandardCharsets.ISO_8859_1));
		for (PresContext pc : rq.presContexts) {
			ByteArrayOutputStream pcItem = new ByteArrayOutputStream();
			pcItem.write(pc.pcid);
			pcItem.write(new byte[3], 0, 3);
			item(pcItem, 0x30, pc.asuid.getBytes(StandardCharsets.ISO_8859_1));
			for (String ts : pc.tsuids) {
				item(pcItem, 0x40, ts.getBytes(StandardCharsets.ISO_8859_1));
			}
			item(body, 0x20, pcItem.toByteArray());
		}
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, new byte[] { (byte) (rq.maxPDULength >> 24), (byte) (rq.maxPDULength >> 16),
				(byte) (rq.maxPDULength >> 8), (byte) rq.maxPDULength });
		item(user, 0x52, "1.2.40.0.13.1.1".getBytes(StandardCharsets.ISO_8859_1));
		item(body, 0x50, user.toByteArray());
		writePDU(0x01, body.toByteArray());

		socket.setSoTimeout(acTimeout);
		int type = in.readUnsignedByte();
		in.readUnsignedByte();
		int len = in.readInt();
		byte[] data = new byte[len];
		in.readFully(data);
		socket.setSoTimeout(dimseTimeout);
		if (type == 0x03) {
			return new AAssociateRJ(data[1] & 0xff, data[3] & 0xff);
		}
		// Any other answer, an A-ABORT among them, comes back as an AAssociateRJ with result -1
		// and the PDU type as reason, whereas dcm4che 1.x returns its own abort PDU.
		if (type != 0x02) {
			socket.close();
			return new AAssociateRJ(-1, type);
		}
		ac = new AAssociateAC();
		int pos = 68;
		while (pos + 4 <= data.length) {
			int itemType = data[pos] & 0xff;
			int itemLen = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (itemType == 0x21 && (data[pos + 6] & 0xff) == 0) {
				int pcid = data[pos + 4] & 0xff;
				int tsLen = ((data[pos + 10] & 0xff) << 8) | (data[pos + 11] & 0xff);
				ac.acceptedTS.put(pcid, new String(data, pos + 12, tsLen, StandardCharsets.ISO_8859_1).trim());
			} else if (itemType == 0x50) {
				int sub = pos + 4;
				while (sub + 4 <= pos + 4 + itemLen) {
					int subLen = ((data[sub + 2] & 0xff) << 8) | (data[sub + 3] & 0xff);
					if ((data[sub] & 0xff) == 0x51) {
						ac.maxPDULength = ((data[sub + 4] & 0xff) << 24) | ((data[sub + 5] & 0xff) << 16)
								| ((data[sub + 6] & 0xff) << 8) | (data[sub + 7] & 0xff);
					}
					sub += 4 + subLen;
				}
			}
			pos += 4 + itemLen;
		}
		return ac;
	}

	synchronized void writePDU(int type, byte[] body) throws IOException {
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

	private static byte[] aet(String aet) {
		byte[] b = new byte[16];
		java.util.Arrays.fill(b, (byte) ' ');
		byte[] s = (aet == null ? "" : aet).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
		return b;
	}
}
