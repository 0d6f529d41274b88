/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

import java.util.HashMap;
import java.util.Map;

/** The value representation of the tags this stand-in knows; others are UN. */
final class Dictionary {
	/**
	 * Only the tags put below have a VR here, so any other standard tag falls through to UN (or LO
	 * for a private creator), whereas dcm4che2 looks the VR up in its bundled data dictionary.
	 */
	private static final Map<Integer, VR> VRS = new HashMap<Integer, VR>();

	static {
		VRS.put(Tag.CommandGroupLength, VR.UL);
		VRS.put(Tag.AffectedSOPClassUID, VR.UI);
		VRS.put(Tag.CommandField, VR.US);
		VRS.put(Tag.MessageID, VR.US);
		VRS.put(Tag.MessageIDBeingRespondedTo, VR.US);
		VRS.put(Tag.Priority, VR.US);
		VRS.put(Tag.CommandDataSetType, VR.US);
		VRS.put(Tag.Status, VR.US);
		VRS.put(Tag.AffectedSOPInstanceUID, VR.UI);
		VRS.put(Tag.FileMetaInformationGroupLength, VR.UL);
		VRS.put(Tag.FileMetaInformationVersion, VR.OB);
		VRS.put(Tag.MediaStorageSOPClassUID, VR.UI);
		VRS.put(Tag.MediaStorageSOPInstanceUID, VR.UI);
		VRS.put(Tag.TransferSyntaxUID, VR.UI);
		VRS.put(Tag.ImplementationClassUID, VR.UI);
		VRS.put(Tag.ImplementationVersionName, VR.SH);
		VRS.put(Tag.SourceApplicationEntityTitle, VR.AE);
		VRS.put(Tag.SpecificCharacterSet, VR.CS);
		VRS.put(Tag.ImageType, VR.CS);
		VRS.put(Tag.InstanceCreationDate, VR.DA);
		VRS.put(Tag.InstanceCreationTime, VR.TM);
		VRS.put(Tag.SOPClassUID, VR.UI);
		VRS.put(Tag.SOPInstanceUID, VR.UI);
		VRS.put(Tag.StudyDate, VR.DA);
		VRS.put(Tag.SeriesDate, VR.DA);
		VRS.put(Tag.AcquisitionDate, VR.DA);
		VRS.put(Tag.ContentDate, VR.DA);
		VRS.put(Tag.AcquisitionDateTime, VR.DT);
		VRS.put(Tag.StudyTime, VR.TM);
		VRS.put(Tag.SeriesTime, VR.TM);
		VRS.put(Tag.AcquisitionTime, VR.TM);
		VRS.put(Tag.ContentTime, VR.TM);
		VRS.put(Tag.AccessionNumber, VR.SH);
		VRS.put(Tag.Modality, VR.CS);
		VRS.put(Tag.ConversionType, VR.CS);
		VRS.put(Tag.Manufacturer, VR.LO);
		VRS.put(Tag.InstitutionName, VR.LO);
		VRS.put(Tag.ReferringPhysicianName, VR.PN);
		VRS.put(Tag.StationName, VR.SH);
		VRS.put(Tag.StudyDescription, VR.LO);
		VRS.put(Tag.SeriesDescription, VR.LO);
		VRS.put(Tag.InstitutionalDepartmentName, VR.LO);
		VRS.put(Tag.PerformingPhysicianName, VR.PN);
		VRS.put(Tag.OperatorsName, VR.PN);
		VRS.put(Tag.PatientName, VR.PN);
		VRS.put(Tag.PatientID, VR.LO);
		VRS.put(Tag.IssuerOfPatientID, VR.LO);
		VRS.put(Tag.TypeOfPatientID, VR.CS);
		VRS.put(Tag.PatientBirthDate, VR.DA);
		VRS.put(Tag.PatientSex, VR.CS);
		VRS.put(Tag.OtherPatientIDs, VR.LO);
		VRS.put(Tag.PatientAge, VR.AS);
		VRS.put(Tag.PatientSize, VR.DS);
		VRS.put(Tag.PatientWeight, VR.DS);
		VRS.put(Tag.BodyPartExamined, VR.CS);
		VRS.put(Tag.DeviceSerialNumber, VR.LO);
		VRS.put(Tag.SoftwareVersions, VR.LO);
		VRS.put(Tag.StudyInstanceUID, VR.UI);
		VRS.put(Tag.SeriesInstanceUID, VR.UI);
		VRS.put(Tag.StudyID, VR.SH);
		VRS.put(Tag.SeriesNumber, VR.IS);
		VRS.put(Tag.AcquisitionNumber, VR.IS);
		VRS.put(Tag.InstanceNumber, VR.IS);
		VRS.put(Tag.PatientOrientation, VR.CS);
		VRS.put(Tag.Laterality, VR.CS);
		VRS.put(Tag.SamplesPerPixel, VR.US);
		VRS.put(Tag.PhotometricInterpretation, VR.CS);
		VRS.put(Tag.NumberOfFrames, VR.IS);
		VRS.put(Tag.PlanarConfiguration, VR.US);
		VRS.put(Tag.Rows, VR.US);
		VRS.put(Tag.Columns, VR.US);
		VRS.put(Tag.BitsAllocated, VR.US);
		VRS.put(Tag.BitsStored, VR.US);
		VRS.put(Tag.HighBit, VR.US);
		VRS.put(Tag.PixelRepresentation, VR.US);
		VRS.put(Tag.LossyImageCompression, VR.CS);
		VRS.put(Tag.RequestingPhysician, VR.PN);
		VRS.put(Tag.RequestedProcedureDescription, VR.LO);
		VRS.put(Tag.ScheduledProcedureStepID, VR.SH);
		VRS.put(Tag.PerformedProcedureStepStartDate, VR.DA);
		VRS.put(Tag.PerformedProcedureStepStartTime, VR.TM);
		VRS.put(Tag.PerformedProcedureStepID, VR.SH);
		VRS.put(Tag.PerformedProcedureStepDescription, VR.LO);
		VRS.put(Tag.RequestAttributesSequence, VR.SQ);
		VRS.put(Tag.AcquisitionContextSequence, VR.SQ);
		VRS.put(Tag.RequestedProcedureID, VR.SH);
		VRS.put(Tag.PixelData, VR.OW);
	}

	private Dictionary() {
	}

	static VR vrOf(int tag) {
		if ((tag & 0x0000FFFF) == 0) {
			return VR.UL;
		}
		VR vr = VRS.get(Integer.valueOf(tag));
		if (vr != null) {
			return vr;
		}
		if ((tag & 0x00010000) != 0) {
			// private tags: creator elements are LO, the rest unknown
			return (tag & 0x0000FF00) == 0 ? VR.LO : VR.UN;
		}
		return VR.UN;
	}
}
