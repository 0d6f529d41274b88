/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.io.IOException;
import java.net.Socket;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

/** Creates associations, requests and messages. */
public class AssociationFactory {

	private static final AssociationFactory INSTANCE = new AssociationFactory();

	public static AssociationFactory getInstance() {
		return INSTANCE;
	}

	public Association newRequestor(Socket socket) throws IOException {
		return new Association(socket);
	}

	public AAssociateRQ newAAssociateRQ() {
		return new AAssociateRQ();
	}

	public PresContext newPresContext(int pcid, String asuid, String[] tsuids) {
		return new PresContext(pcid, asuid, tsuids);
	}

	/** The listener of incoming requests is not used: this SCU only sends requests. */
	public ActiveAssociation newActiveAssociation(Association assoc, Object serviceRegistry) {
		return new ActiveAssociation(assoc);
	}

	public Dimse newDimse(int pcid, Command command, Dataset dataset) {
		return new Dimse(pcid, command, dataset);
	}
}
