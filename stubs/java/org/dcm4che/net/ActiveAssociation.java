/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.UIDs;

/**
 * An accepted association that sends requests; each invoke reads all responses of its request
 * before it returns.
 */
public class ActiveAssociation {
	private final Association assoc;

	ActiveAssociation(Association assoc) {
		this.assoc = assoc;
	}

	/** Nothing to start: responses are read in invoke. */
	public void start() {
	}

	public FutureRSP invoke(Dimse rq) throws IOException, InterruptedException {
		String ts = assoc.ac.getTransferSyntax(rq.pcid);
		if (ts == null) {
			throw new IOException("Presentation context " + rq.pcid + " not accepted");
		}
		boolean explicitVR = UIDs.ExplicitVRLittleEndian.equals(ts);
		sendPDV(rq.pcid, true, rq.command.encode());
		if (rq.getDataset() != null) {
			sendPDV(rq.pcid, false, rq.getDataset().encode(explicitVR));
		}
		FutureRSP future = new FutureRSP();
		while (true) {
			Command cmd = DcmObjectFactory.getInstance().newCommand();
			cmd.decode(readMessage(true), false);
			byte[] data = cmd.hasDataset() ? readMessage(false) : null;
			Dimse rsp = new Dimse(rq.pcid, cmd, data, explicitVR);
			if (cmd.isPending()) {
				future.addPending(rsp);
			} else {
				future.setResponse(rsp);
				return future;
			}
		}
	}

	/** Sends A-RELEASE-RQ, waits for the answer and closes the socket. */
	public void release(boolean waitOnRSP) throws IOException, InterruptedException {
		try {
			assoc.writePDU(0x05, new byte[4]);
			if (waitOnRSP) {
				int type = assoc.in.readUnsignedByte();
				assoc.in.readUnsignedByte();
				assoc.in.skipBytes(assoc.in.readInt());
				if (type != 0x06) {
					throw new IOException("Unexpected PDU type " + type + " on release");
				}
			} else if (assoc.soCloseDelay > 0) {
				Thread.sleep(assoc.soCloseDelay);
			}
		} finally {
			assoc.socket.close();
		}
	}

	private void sendPDV(int pcid, boolean command, byte[] value) throws IOException {
		// A peer maximum of 0, which DICOM defines as no limit, gives 250-byte fragments here:
		// max(0, 256) - 6 for the PDV item header.
		int max = Math.max(assoc.ac.maxPDULength, 256) - 6;
		int pos = 0;
		do {
			int n = Math.min(max, value.length - pos);
			boolean last = pos + n >= value.length;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int len = n + 2;
			body.write(len >>> 24);
			body.write(len >>> 16);
			body.write(len >>> 8);
			body.write(len);
			body.write(pcid);
			body.write((command ? 1 : 0) | (last ? 2 : 0));
			body.write(value, pos, n);
			assoc.writePDU(0x04, body.toByteArray());
			pos += n;
		} while (pos < value.length);
	}

	/** Reads P-DATA PDUs until the last fragment of a command (or data set). */
	private byte[] readMessage(boolean command) throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		while (true) {
			int type = assoc.in.readUnsignedByte();
			assoc.in.readUnsignedByte();
			int len = assoc.in.readInt();
			byte[] data = new byte[len];
			assoc.in.readFully(data);
			if (type != 0x04) {
				throw new IOException("Association ended by peer (PDU type " + type + ")");
			}
			int pos = 0;
			boolean last = false;
			while (pos + 6 <= len) {
				int pdvLen = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
						| (data[pos + 3] & 0xff);
				int header = data[pos + 5] & 0xff;
				msg.write(data, pos + 6, pdvLen - 2);
				last = (header & 2) != 0;
				pos += 4 + pdvLen;
			}
			if (last) {
				return msg.toByteArray();
			}
		}
	}
}
