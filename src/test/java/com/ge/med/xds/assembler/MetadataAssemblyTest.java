/*
 * Builds IPF XDS metadata from EnumMaps of field values. DocumentEntryAssembler maps patient id,
 * assigning authority, creation time, MIME type and class code into a DocumentEntry.
 * SubmissionSetAssembler maps source id, patient, author and content type code into a
 * SubmissionSet. On each call, both make a new unique id under the given prefix and a new urn:uuid
 * entry UUID, and the submission time is the current instant.
 */
package com.ge.med.xds.assembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.xds.assembler.document.DocumentEntryAssembler;
import com.ge.med.xds.assembler.document.DocumentEntryField;
import com.ge.med.xds.assembler.submissionset.SubmissionSetAssembler;
import com.ge.med.xds.assembler.submissionset.SubmissionSetField;

import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Timestamp;

/**
 * The document entry and submission set of a sharing task, assembled from the field values the
 * loaders read for a report.
 */
public class MetadataAssemblyTest {

	@Test
	public void documentEntryCarriesPatientCodesAndNewIds() {
		Map<DocumentEntryField, String> p = new EnumMap<DocumentEntryField, String>(DocumentEntryField.class);
		p.put(DocumentEntryField.PATIENTID_ID, "P0001");
		p.put(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY, "1.2.3.4");
		p.put(DocumentEntryField.DOCUMENTENTRY_UNIQUEID_PREFIX, "1.2.3.5");
		// The creation time arrives as JDBC timestamp text with a fraction and is checked in HL7
		// form to the second: 20240301102030.
		p.put(DocumentEntryField.CREATIONTIME, "2024-03-01 10:20:30.0");
		p.put(DocumentEntryField.MIMETYPE, "application/pdf");
		p.put(DocumentEntryField.CLASSCODE_CODE, "REPORTS");
		p.put(DocumentEntryField.CLASSCODE_DISPLAYNAME_VALUE, "Reports");
		p.put(DocumentEntryField.CLASSCODE_SCHEMENAME, "scheme");
		DocumentEntry first = DocumentEntryAssembler.assembleDocumentEntry(p);
		DocumentEntry second = DocumentEntryAssembler.assembleDocumentEntry(p);

		assertEquals("P0001", first.getPatientId().getId());
		assertEquals("1.2.3.4", first.getPatientId().getAssigningAuthority().getUniversalId());
		assertEquals("20240301102030", Timestamp.toHL7(first.getCreationTime()));
		assertEquals("REPORTS", first.getClassCode().getCode());
		assertEquals("application/pdf", first.getMimeType());
		// The unique id is the configured prefix, a dot and a generated suffix.
		assertTrue(first.getUniqueId().startsWith("1.2.3.5."));
		assertTrue(first.getEntryUuid().startsWith("urn:uuid:"));
		// Two assemblies of the same map must still differ in both unique id and entry UUID.
		assertNotEquals(first.getUniqueId(), second.getUniqueId());
		assertNotEquals(first.getEntryUuid(), second.getEntryUuid());
	}

	@Test
	public void submissionSetCarriesSourceAuthorAndContentType() {
		Map<SubmissionSetField, String> p = new EnumMap<SubmissionSetField, String>(SubmissionSetField.class);
		p.put(SubmissionSetField.PATIENTID_ID, "P0001");
		p.put(SubmissionSetField.PATIENTID_ASSIGNINGAUTHORITY, "1.2.3.4");
		p.put(SubmissionSetField.SOURCEID, "1.2.3.6");
		p.put(SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX, "1.2.3.7");
		p.put(SubmissionSetField.AUTHOR_PERSON_FAMILYNAME, "RIS");
		p.put(SubmissionSetField.CONTENTTYPECODE_CODE, "Radiology");
		SubmissionSet set = SubmissionSetAssembler.assembleSubmissionSet(p);

		assertEquals("1.2.3.6", set.getSourceId());
		assertEquals("P0001", set.getPatientId().getId());
		assertTrue(set.getUniqueId().startsWith("1.2.3.7."));
		assertEquals("RIS", set.getAuthors().get(0).getAuthorPerson().getName().getFamilyName());
		assertEquals("Radiology", set.getContentTypeCode().getCode());
		// The HL7 form of the submission time has 14 digits, yyyyMMddHHmmss, with no zone.
		assertEquals(14, Timestamp.toHL7(set.getSubmissionTime()).length());
	}

	@Test
	public void submissionTimeIsNowInUTC() {
		Map<SubmissionSetField, String> p = new EnumMap<SubmissionSetField, String>(SubmissionSetField.class);
		p.put(SubmissionSetField.PATIENTID_ID, "P0001");
		// The default zone is global to the JVM, so it is saved here and restored in finally to
		// leave other tests unaffected.
		TimeZone zone = TimeZone.getDefault();
		// a site east of UTC; XDS reads the zone-less submission time as UTC
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		SubmissionSet set;
		try {
			set = SubmissionSetAssembler.assembleSubmissionSet(p);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The instant must lie within one minute of now. A Shanghai local time written as if it
		// were UTC would be eight hours off and fail this check.
		assertTrue(Math.abs(set.getSubmissionTime().getDateTime().getMillis() - System.currentTimeMillis()) < 60000);
	}
}
