/*
 * Turns a map of DocumentEntryField values into an IPF DocumentEntry in one pass, with no state
 * kept between calls. Each call creates a fresh entry uuid and marks the entry approved. The
 * unique id, title, comments, author and confidentiality code are added only when their inputs are
 * non-empty or the helper returns non-null. The other values, including null, are passed straight
 * to the setters. Coded attributes go through the private code helper, which derives three map
 * keys from one field name, and demographics go through assemblePatientInfo, which may yield null.
 */
package com.ge.med.xds.assembler.document;

import com.ge.med.xds.XDSUtils;
import com.ge.med.xds.assembler.MetadataAssemblerHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Author;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AvailabilityStatus;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Identifiable;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.LocalizedString;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.PatientInfo;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Person;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.XcnName;
import org.openhealthtools.ihe.utils.UUID;

/**
 * Builds a stable XDS document entry from the field values loaded for a report: a new entry uuid,
 * a unique id under DOCUMENTENTRY_UNIQUEID_PREFIX, the patient id under the assigning authority,
 * the author, the times and the codes.
 */
public final class DocumentEntryAssembler {

	/**
	 * Only static methods are used, so the class is never instantiated.
	 */
	private DocumentEntryAssembler() {
	}

	public static DocumentEntry assembleDocumentEntry(Map<DocumentEntryField, String> properties) {
		DocumentEntry documentEntry = new DocumentEntry();
		// A new URN is made on every call, so assembling the same properties twice gives two
		// entries with different entry uuids.
		documentEntry.setEntryUuid(UUID.generateURN());
		documentEntry.setAvailabilityStatus(AvailabilityStatus.APPROVED);
		String prefix = properties.get(DocumentEntryField.DOCUMENTENTRY_UNIQUEID_PREFIX);
		// Without a non-empty prefix the unique id is not set at all; an empty string counts as
		// absent.
		if (StringUtils.isNotEmpty(prefix)) {
			documentEntry.setUniqueId(XDSUtils.getDocumentEntryUniqueId(prefix));
		}

		String assigningAuthority = properties.get(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY);
		// The assigning authority read here is reused for the source patient id below, so both ids
		// share one authority.
		Identifiable patientId = MetadataAssemblerHelper.assembleIdentifiable(
				properties.get(DocumentEntryField.PATIENTID_ID), assigningAuthority);
		documentEntry.setPatientId(patientId);
		// The source patient id is the RIS's own id when mapped, otherwise the affinity domain id.
		Identifiable sourcePatientId = MetadataAssemblerHelper.assembleIdentifiable(
				properties.get(DocumentEntryField.SOURCEPATIENTID_ID), assigningAuthority);
		documentEntry.setSourcePatientId(sourcePatientId != null ? sourcePatientId : patientId);
		// assemblePatientInfo returns null when no demographic value is given, and that null is
		// set as the source patient info.
		documentEntry.setSourcePatientInfo(assemblePatientInfo(properties));

		Author author = MetadataAssemblerHelper.assembleAuthor(
				properties.get(DocumentEntryField.AUTHOR_PERSON_ID),
				properties.get(DocumentEntryField.AUTHOR_PERSON_FAMILYNAME),
				properties.get(DocumentEntryField.AUTHOR_PERSON_GIVENNAME),
				properties.get(DocumentEntryField.AUTHOR_INSTITUTION),
				properties.get(DocumentEntryField.AUTHOR_ROLE));
		// The helper may return null; the check keeps null out of the authors list.
		if (author != null) {
			documentEntry.getAuthors().add(author);
		}
		// Only the id and family name feed the legal authenticator; the third argument is always
		// null, and the result is set even when it is null.
		Person legalAuthenticator = MetadataAssemblerHelper.assemblePerson(
				properties.get(DocumentEntryField.LEGALAUTHENTICATOR_ID),
				properties.get(DocumentEntryField.LEGALAUTHENTICATOR_FAMILYNAME), null);
		documentEntry.setLegalAuthenticator(legalAuthenticator);

		String title = properties.get(DocumentEntryField.TITLE);
		if (StringUtils.isNotEmpty(title)) {
			documentEntry.setTitle(new LocalizedString(title));
		}
		String comments = properties.get(DocumentEntryField.COMMENTS);
		if (StringUtils.isNotEmpty(comments)) {
			documentEntry.setComments(new LocalizedString(comments));
		}
		// Each time goes through toHL7Time and whatever it returns, including null, is set
		// unchanged.
		documentEntry.setCreationTime(MetadataAssemblerHelper.toHL7Time(properties.get(DocumentEntryField.CREATIONTIME)));
		documentEntry.setServiceStartTime(MetadataAssemblerHelper.toHL7Time(properties.get(DocumentEntryField.SERVICESTARTTIME)));
		documentEntry.setServiceStopTime(MetadataAssemblerHelper.toHL7Time(properties.get(DocumentEntryField.SERVICESTOPTIME)));
		// Language and mime type are copied as raw strings, so a missing key sets null.
		documentEntry.setLanguageCode(properties.get(DocumentEntryField.LANGUAGECODE));
		documentEntry.setMimeType(properties.get(DocumentEntryField.MIMETYPE));

		// Each code call reads three derived keys, e.g. CLASSCODE reads CLASSCODE_CODE,
		// CLASSCODE_DISPLAYNAME_VALUE and CLASSCODE_SCHEMENAME; a null result is set as is.
		documentEntry.setClassCode(code(properties, DocumentEntryField.CLASSCODE));
		documentEntry.setFormatCode(code(properties, DocumentEntryField.FORMATCODE));
		documentEntry.setHealthcareFacilityTypeCode(code(properties, DocumentEntryField.HEALTHCAREFACILITYTYPECODE));
		documentEntry.setPracticeSettingCode(code(properties, DocumentEntryField.PRACTICESETTINGCODE));
		documentEntry.setTypeCode(code(properties, DocumentEntryField.TYPECODE));
		// Confidentiality codes are a list, so unlike the single-valued codes above a null result
		// is skipped rather than added.
		Code confidentialityCode = code(properties, DocumentEntryField.CONFIDENTIALITYCODE);
		if (confidentialityCode != null) {
			documentEntry.getConfidentialityCodes().add(confidentialityCode);
		}
		return documentEntry;
	}

	/**
	 * Returns null when family name, given name, converted birth time and gender are all absent;
	 * otherwise it returns an info holding only the parts present, e.g. gender "F" alone gives an
	 * info with a gender and no name.
	 */
	private static PatientInfo assemblePatientInfo(Map<DocumentEntryField, String> properties) {
		String familyName = properties.get(DocumentEntryField.SOURCEPATIENTINFO_FAMILYNAME);
		String givenName = properties.get(DocumentEntryField.SOURCEPATIENTINFO_GIVENNAME);
		String birthTime = MetadataAssemblerHelper.toHL7Time(properties.get(DocumentEntryField.SOURCEPATIENTINFO_BIRTHTIME));
		String gender = properties.get(DocumentEntryField.SOURCEPATIENTINFO_GENDER);
		// Birth time is tested after toHL7Time, so raw text that converts to null counts as
		// absent.
		if (StringUtils.isEmpty(familyName) && StringUtils.isEmpty(givenName) && birthTime == null
				&& StringUtils.isEmpty(gender)) {
			return null;
		}
		PatientInfo patientInfo = new PatientInfo();
		// A name is made when either part is present, so one of its two parts may be null.
		if (StringUtils.isNotEmpty(familyName) || StringUtils.isNotEmpty(givenName)) {
			XcnName name = new XcnName();
			name.setFamilyName(familyName);
			name.setGivenName(givenName);
			patientInfo.setName(name);
		}
		if (birthTime != null) {
			patientInfo.setDateOfBirth(birthTime);
		}
		if (StringUtils.isNotEmpty(gender)) {
			patientInfo.setGender(gender);
		}
		return patientInfo;
	}

	/**
	 * The code of a coded attribute X from X_CODE, X_DISPLAYNAME_VALUE and X_SCHEMENAME.
	 */
	private static Code code(Map<DocumentEntryField, String> properties, DocumentEntryField field) {
		// Enum constants are looked up by concatenated names, e.g. FORMATCODE gives
		// FORMATCODE_CODE; Enum.valueOf throws IllegalArgumentException when a derived name is not
		// a constant, so every field passed here needs all three suffixed constants.
		return MetadataAssemblerHelper.assembleCode(
				properties.get(DocumentEntryField.valueOf(field.name() + "_CODE")),
				properties.get(DocumentEntryField.valueOf(field.name() + "_DISPLAYNAME_VALUE")),
				properties.get(DocumentEntryField.valueOf(field.name() + "_SCHEMENAME")));
	}
}
