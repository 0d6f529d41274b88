/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** DICOM tags (group in the upper, element in the lower 16 bits). */
public final class Tag {
	/**
	 * Only these tags are declared, and toTag resolves keywords only against these fields, whereas
	 * dcm4che2's Tag declares a constant for each attribute of its dictionary.
	 */
	public static final int CommandGroupLength = 0x00000000;
	public static final int AffectedSOPClassUID = 0x00000002;
	public static final int CommandField = 0x00000100;
	public static final int MessageID = 0x00000110;
	public static final int MessageIDBeingRespondedTo = 0x00000120;
	public static final int Priority = 0x00000700;
	public static final int CommandDataSetType = 0x00000800;
	public static final int Status = 0x00000900;
	public static final int AffectedSOPInstanceUID = 0x00001000;
	public static final int FileMetaInformationGroupLength = 0x00020000;
	public static final int FileMetaInformationVersion = 0x00020001;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImplementationClassUID = 0x00020012;
	public static final int ImplementationVersionName = 0x00020013;
	public static final int SourceApplicationEntityTitle = 0x00020016;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int ImageType = 0x00080008;
	public static final int InstanceCreationDate = 0x00080012;
	public static final int InstanceCreationTime = 0x00080013;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int SeriesDate = 0x00080021;
	public static final int AcquisitionDate = 0x00080022;
	public static final int ContentDate = 0x00080023;
	public static final int AcquisitionDateTime = 0x0008002A;
	public static final int StudyTime = 0x00080030;
	public static final int SeriesTime = 0x00080031;
	public static final int AcquisitionTime = 0x00080032;
	public static final int ContentTime = 0x00080033;
	public static final int AccessionNumber = 0x00080050;
	public static final int Modality = 0x00080060;
	public static final int ConversionType = 0x00080064;
	public static final int Manufacturer = 0x00080070;
	public static final int InstitutionName = 0x00080080;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int StationName = 0x00081010;
	public static final int StudyDescription = 0x00081030;
	public static final int SeriesDescription = 0x0008103E;
	public static final int InstitutionalDepartmentName = 0x00081040;
	public static final int PerformingPhysicianName = 0x00081050;
	public static final int OperatorsName = 0x00081070;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int IssuerOfPatientID = 0x00100021;
	public static final int TypeOfPatientID = 0x00100022;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int OtherPatientIDs = 0x00101000;
	public static final int PatientAge = 0x00101010;
	public static final int PatientSize = 0x00101020;
	public static final int PatientWeight = 0x00101030;
	public static final int BodyPartExamined = 0x00180015;
	public static final int DeviceSerialNumber = 0x00181000;
	public static final int SoftwareVersions = 0x00181020;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int StudyID = 0x00200010;
	public static final int SeriesNumber = 0x00200011;
	public static final int AcquisitionNumber = 0x00200012;
	public static final int InstanceNumber = 0x00200013;
	public static final int PatientOrientation = 0x00200020;
	public static final int Laterality = 0x00200060;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int NumberOfFrames = 0x00280008;
	public static final int PlanarConfiguration = 0x00280006;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int HighBit = 0x00280102;
	public static final int PixelRepresentation = 0x00280103;
	public static final int LossyImageCompression = 0x00282110;
	public static final int RequestingPhysician = 0x00321032;
	public static final int RequestedProcedureDescription = 0x00321060;
	public static final int ScheduledProcedureStepID = 0x00400009;
	public static final int PerformedProcedureStepStartDate = 0x00400244;
	public static final int PerformedProcedureStepStartTime = 0x00400245;
	public static final int PerformedProcedureStepID = 0x00400253;
	public static final int PerformedProcedureStepDescription = 0x00400254;
	public static final int RequestAttributesSequence = 0x00400275;
	public static final int AcquisitionContextSequence = 0x00400555;
	public static final int RequestedProcedureID = 0x00401001;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	private Tag() {
	}

	/**
	 * Parses a tag path: tags (8 hex digits or keywords) separated by '/', each tag of a sequence
	 * followed by the item index, either as its own segment ("00400275/0/00321060") or in brackets
	 * ("00400275[0]/00321060"). A sequence tag without index means item 0.
	 */
	public static int[] toTagPath(String expr) {
		List<Integer> path = new ArrayList<Integer>();
		String[] parts = expr.trim().split("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0) {
				continue;
			}
			int bracket = part.indexOf('[');
			if (bracket > 0 && part.endsWith("]")) {
				addTag(path, toTag(part.substring(0, bracket)));
				path.add(Integer.valueOf(part.substring(bracket + 1, part.length() - 1).trim()));
			} else if (path.size() % 2 == 1 && part.length() < 8 && part.matches("\\d+")) {
				path.add(Integer.valueOf(part));
			} else {
				addTag(path, toTag(part));
			}
		}
		if (path.size() % 2 == 0) {
			throw new IllegalArgumentException("Invalid tag path: " + expr);
		}
		int[] result = new int[path.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = path.get(i).intValue();
		}
		return result;
	}

	private static void addTag(List<Integer> path, int tag) {
		if (path.size() % 2 == 1) {
			path.add(Integer.valueOf(0));
		}
		path.add(Integer.valueOf(tag));
	}

	/** Parses one tag: 8 hex digits, "(gggg,eeee)" or a keyword of this class. */
	public static int toTag(String s) {
		String t = s.trim();
		if (t.startsWith("(") && t.endsWith(")")) {
			t = t.substring(1, t.length() - 1).replace(",", "");
		}
		if (t.matches("[0-9A-Fa-f]{8}")) {
			return (int) Long.parseLong(t, 16);
		}
		try {
			Field field = Tag.class.getField(t);
			return field.getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown tag: " + s);
		}
	}
}
