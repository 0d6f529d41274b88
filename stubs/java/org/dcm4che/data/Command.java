/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;

/**
 * DIMSE command set (group 0000), always Implicit VR Little Endian.
 */
public class Command extends Dataset {

	public static final int AffectedSOPClassUID = 0x00000002;
	public static final int CommandField = 0x00000100;
	public static final int MessageID = 0x00000110;
	public static final int MessageIDToBeingRespondedTo = 0x00000120;
	public static final int Priority = 0x00000700;
	public static final int DataSetType = 0x00000800;
	public static final int Status = 0x00000900;

	public static final int C_FIND_RQ = 0x0020;
	public static final int NO_DATASET = 0x0101;

	Command() {
	}

	public Command initCFindRQ(int msgID, String sopClassUID, int priority) {
		putUI(AffectedSOPClassUID, sopClassUID);
		putUS(CommandField, C_FIND_RQ);
		putUS(MessageID, msgID);
		putUS(Priority, priority);
		putUS(DataSetType, 0x0102);
		return this;
	}

	public int getStatus() {
		return getInt(Status, -1);
	}

	public boolean hasDataset() {
		return getInt(DataSetType, NO_DATASET) != NO_DATASET;
	}

	public boolean isPending() {
		int status = getStatus();
		return status == 0xff00 || status == 0xff01;
	}

	/** Encodes with the leading group length element. */
	public byte[] encode() {
		elements.remove(0x00000000);
		byte[] body = encode(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, 0x00000000);
		writeInt(out, 4);
		writeInt(out, body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}
}
