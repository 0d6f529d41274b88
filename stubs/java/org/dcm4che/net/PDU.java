/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

/** A protocol data unit the peer answered an association request with. */
public interface PDU {
}
