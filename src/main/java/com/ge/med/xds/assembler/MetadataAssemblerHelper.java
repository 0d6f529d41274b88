package com.ge.med.xds.assembler;

import org.apache.commons.lang3.StringUtils;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AssigningAuthority;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Author;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Identifiable;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.LocalizedString;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Organization;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Person;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.XcnName;

/**
 * Builds the IPF metadata pieces that the document entry, folder and submission set assemblers
 * share: codes, patient ids, authors and HL7 time stamps.
 */
public final class MetadataAssemblerHelper {

	/** The assigning authority of a patient id is an ISO OID. */
	public static final String UNIVERSAL_ID_TYPE_ISO = "ISO";

	private MetadataAssemblerHelper() {
	}

	/**
	 * A code with its display name and coding scheme; null when the code itself is empty.
	 */
	public static Code assembleCode(String code, String displayName, String schemeName) {
		if (StringUtils.isEmpty(code)) {
			return null;
		}
		// A null display name shows the code itself. An empty one stays empty.
		return new Code(code, new LocalizedString(StringUtils.defaultString(displayName, code)), schemeName);
	}

	/**
	 * A patient id under the assigning authority's OID; null when the id is empty.
	 */
	public static Identifiable assembleIdentifiable(String id, String assigningAuthorityOid) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		// Without an OID the id gets no assigning authority at all.
		AssigningAuthority authority = StringUtils.isEmpty(assigningAuthorityOid) ? null
				: new AssigningAuthority(assigningAuthorityOid, UNIVERSAL_ID_TYPE_ISO);
		return new Identifiable(id, authority);
	}

	/**
	 * An author with whichever of person id, names, institution and role are given; null when none
	 * is.
	 */
	public static Author assembleAuthor(String personId, String familyName, String givenName,
			String institution, String role) {
		if (StringUtils.isEmpty(personId) && StringUtils.isEmpty(familyName)
				&& StringUtils.isEmpty(givenName) && StringUtils.isEmpty(institution)
				&& StringUtils.isEmpty(role)) {
			return null;
		}
		Author author = new Author();
		Person person = assemblePerson(personId, familyName, givenName);
		if (person != null) {
			author.setAuthorPerson(person);
		}
		if (StringUtils.isNotEmpty(institution)) {
			// The institution is a bare name, with no organisation id.
			author.getAuthorInstitution().add(new Organization(institution));
		}
		if (StringUtils.isNotEmpty(role)) {
			// The role goes in as an id without an assigning authority.
			author.getAuthorRole().add(new Identifiable(role, null));
		}
		return author;
	}

	/**
	 * A person (XCN) from id and names; null when all are empty.
	 */
	public static Person assemblePerson(String personId, String familyName, String givenName) {
		if (StringUtils.isEmpty(personId) && StringUtils.isEmpty(familyName) && StringUtils.isEmpty(givenName)) {
			return null;
		}
		Person person = new Person();
		if (StringUtils.isNotEmpty(personId)) {
			// The person id gets no assigning authority.
			person.setId(new Identifiable(personId, null));
		}
		// Either name alone makes an XcnName. The other part is set as given, null or empty.
		if (StringUtils.isNotEmpty(familyName) || StringUtils.isNotEmpty(givenName)) {
			XcnName name = new XcnName();
			name.setFamilyName(familyName);
			name.setGivenName(givenName);
			person.setName(name);
		}
		return person;
	}

	/**
	 * A RIS date/time ("2024-03-01 10:20:30", "20240301", "2024-03-01 10:20:30.0", ...) as an HL7
	 * time stamp of at most 14 digits (yyyyMMddHHmmss); null when it holds no digits.
	 */
	public static String toHL7Time(String risTime) {
		if (risTime == null) {
			return null;
		}
		// Every non-digit goes, so any separators are ignored: "2024-03-01 10:20:30.0" gives
		// "202403011020300", 15 digits.
		String digits = risTime.replaceAll("[^0-9]", "");
		// Text without digits, such as "N/A", gives null rather than an empty time stamp.
		if (digits.length() == 0) {
			return null;
		}
		if (digits.length() > 14) {
			// Digits past the seconds, such as a fraction, are cut: the 15 digits above keep
			// "20240301102030".
			digits = digits.substring(0, 14);
		}
		// HL7 precisions are 4, 6, 8, 10, 12 or 14 digits; an odd digit count drops the last one.
		if (digits.length() % 2 == 1) {
			// For example, 13 digits "2024030110203" keep 12, "202403011020".
			digits = digits.substring(0, digits.length() - 1);
		}
		return digits;
	}
}
