/*
 * Turns a map of SubmissionSetField values into an IPF SubmissionSet in one pass, with no shared
 * state. Each call gets a fresh entry uuid and approved status. The unique id, author, title and
 * comments are set only when present, while the source id, patient id and content type code are
 * set as returned, null included. The submission time falls back to the current UTC time, so the
 * set always carries one.
 */
package com.ge.med.xds.assembler.submissionset;

import com.ge.med.xds.XDSUtils;
import com.ge.med.xds.assembler.MetadataAssemblerHelper;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Author;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AvailabilityStatus;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.LocalizedString;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;
import org.openhealthtools.ihe.utils.UUID;

/**
 * Builds the XDS submission set of a sharing task from its field values: a new entry uuid, a
 * unique id under SUBMISSIONSET_UNIQUEID_PREFIX, the source id, the patient id, the author, the
 * submission time (now when not given) and the content type code.
 */
public final class SubmissionSetAssembler {

	/**
	 * Only static methods are used, so the class is never instantiated.
	 */
	private SubmissionSetAssembler() {
	}

	public static SubmissionSet assembleSubmissionSet(Map<SubmissionSetField, String> properties) {
		SubmissionSet submissionSet = new SubmissionSet();
		// A new URN is generated per call, so the same properties never give two sets with one
		// entry uuid.
		submissionSet.setEntryUuid(UUID.generateURN());
		submissionSet.setAvailabilityStatus(AvailabilityStatus.APPROVED);
		String prefix = properties.get(SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX);
		// An empty or missing prefix leaves the unique id unset.
		if (StringUtils.isNotEmpty(prefix)) {
			submissionSet.setUniqueId(XDSUtils.getSubmissionSetUniqueId(prefix));
		}
		// Copied unchanged; a missing key sets null.
		submissionSet.setSourceId(properties.get(SubmissionSetField.SOURCEID));
		submissionSet.setPatientId(MetadataAssemblerHelper.assembleIdentifiable(
				properties.get(SubmissionSetField.PATIENTID_ID),
				properties.get(SubmissionSetField.PATIENTID_ASSIGNINGAUTHORITY)));
		Author author = MetadataAssemblerHelper.assembleAuthor(
				properties.get(SubmissionSetField.AUTHOR_PERSON_ID),
				properties.get(SubmissionSetField.AUTHOR_PERSON_FAMILYNAME),
				properties.get(SubmissionSetField.AUTHOR_PERSON_GIVENNAME),
				properties.get(SubmissionSetField.AUTHOR_INSTITUTION),
				properties.get(SubmissionSetField.AUTHOR_ROLE));
		// Skipping null keeps the authors list free of null entries.
		if (author != null) {
			submissionSet.getAuthors().add(author);
		}
		String title = properties.get(SubmissionSetField.TITLE);
		if (StringUtils.isNotEmpty(title)) {
			submissionSet.setTitle(new LocalizedString(title));
		}
		String comments = properties.get(SubmissionSetField.COMMENTS);
		if (StringUtils.isNotEmpty(comments)) {
			submissionSet.setComments(new LocalizedString(comments));
		}
		String submissionTime = MetadataAssemblerHelper.toHL7Time(properties.get(SubmissionSetField.SUBMISSION_TIME));
		// When no time is given or it converts to null, the current moment is formatted in UTC as
		// yyyyMMddHHmmss, a 14-digit value such as a year, month, day, hour, minute and second run
		// together.
		if (submissionTime == null) {
			submissionTime = DateFormatUtils.formatUTC(new Date(), "yyyyMMddHHmmss");
		}
		submissionSet.setSubmissionTime(submissionTime);
		// Unlike the author, the content type code is set directly, so a null from the helper is
		// stored as null.
		submissionSet.setContentTypeCode(MetadataAssemblerHelper.assembleCode(
				properties.get(SubmissionSetField.CONTENTTYPECODE_CODE),
				properties.get(SubmissionSetField.CONTENTTYPECODE_DISPLAYNAME_VALUE),
				properties.get(SubmissionSetField.CONTENTTYPECODE_SCHEMENAME)));
		return submissionSet;
	}
}
