/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;

/** A DIMSE message: command with its optional data set. */
public class Dimse {
	final int pcid;
	final Command command;
	private Dataset dataset;
	private byte[] encodedDataset;
	private boolean explicitVR;

	Dimse(int pcid, Command command, Dataset dataset) {
		this.pcid = pcid;
		this.command = command;
		this.dataset = dataset;
	}

	Dimse(int pcid, Command command, byte[] encodedDataset, boolean explicitVR) {
		this(pcid, command, null);
		this.encodedDataset = encodedDataset;
		this.explicitVR = explicitVR;
	}

	public Command getCommand() {
		return command;
	}

	/** The data set, decoded on first call; null when the message has none. */
	public Dataset getDataset() throws IOException {
		if (dataset == null && encodedDataset != null) {
			Dataset ds = DcmObjectFactory.getInstance().newDataset();
			ds.decode(encodedDataset, explicitVR);
			dataset = ds;
		}
		return dataset;
	}
}
