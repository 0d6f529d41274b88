/*
 * Finds a single study by its study UID. It builds an XML search document with one column filter,
 * runs it through ImpSearchEngineer for the columns listed by the given description, and wraps the
 * first row in a RISStudyItem. The instance accessors read the disc and data fields or pass
 * through to disc.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.dragon.rispacs.model.RISStudyItem;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;

import java.util.List;

public class RISSearcher {
	SItemDescription disc;
	List data;

	/**
	 * The column named in the XML is the only filter applied; the requested result columns come
	 * from disc.getTagsArray().
	 */
	@SuppressWarnings("unchecked")
	public static StudyItem getStudyBySUID(SItemDescription disc, String suid) {
		String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='e:WAIT,0004' value='";

		// A null suid makes escapeXmlAttribute return null, and string concatenation then writes
		// the literal text null as the value.
		searchXML += escapeXmlAttribute(suid);
		searchXML += "'/></fields>";

		ImpSearchEngineer searchEngineer = new ImpSearchEngineer();
		
		String[][] rawData = searchEngineer.search(searchXML, disc.getTagsArray());

		// Takes the first row only; an empty result returns null, and
		// extra matches are ignored.
		if (rawData == null || rawData.length == 0) {
			return null;
		}
		return new RISStudyItem(disc, rawData[0]);
	}

	// Keeps the value from breaking out of the single-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again; for example a'b& becomes a&apos;b&amp;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	public List getRawData() {
		return data;
	}

	public String[] getColTags() {
		return disc.getTagsArray();
	}

	public String getSUIDTag() {
		return disc.getSUIDTag();
	}

	public SItemDescription getDisc() {
		return disc;
	}

	public String getStatusTag() {
		return disc.getStatusTag();
	}

}
