/*
 * Assembles an XDS submission set for a report from two sources: RIS search values for the tags
 * listed by SubmissionSetFieldTagMapper, and configured codes from XDSCodeMgr.
 * loadSubmissionSetProperties merges both into one field-to-string map, which
 * SubmissionSetAssembler turns into the set. Any missing tag value or code aborts with an
 * exception rather than leaving a field empty.
 */
package com.ge.med.xds.loader;

import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.xds.XDSCodeMgr;
import com.ge.med.xds.assembler.submissionset.SubmissionSetAssembler;
import com.ge.med.xds.assembler.submissionset.SubmissionSetField;
import com.ge.med.xds.assembler.submissionset.SubmissionSetFieldTagMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;

public class RISSubmissionSetLoader{
	
	public SubmissionSet loadSubmissionSet(int reportID) throws Exception {
		Map<SubmissionSetField, String> submissionSetProperties = loadSubmissionSetProperties(reportID);
		return SubmissionSetAssembler.assembleSubmissionSet(submissionSetProperties);
	}

	protected Map<SubmissionSetField, String> loadSubmissionSetProperties(int reportID) throws Exception {
		String[] tags = SubmissionSetFieldTagMapper.getInstance().getTags();
		String[] values = searchRISValues(reportID, tags);
		Map<SubmissionSetField, String> propertiesMap = new HashMap<SubmissionSetField, String>();
		SubmissionSetField[] fields = SubmissionSetFieldTagMapper.getInstance().getFields();
		// Tags, values and fields are matched by index, so the mapper's tag and field arrays must
		// line up; any empty value stops the whole load.
		for(int i=0; i<tags.length; i++){
			if (StringUtils.isEmpty(values[i])) {
				throw new Exception("tag of "+tags[i] + "has no value");
			}

			// Keeps only the text before the first "--", e.g. "abc--def" becomes "abc"; a value
			// without "--" makes substring throw StringIndexOutOfBoundsException.
			if (tags[i].equals("scheduledatetimeRRTag")) {
				values[i] = values[i].substring(0, values[i].indexOf("--"));
			}
			propertiesMap.put(fields[i], values[i]);
		}
		// get code information from code map
		Code authorRole = getCode(SubmissionSetField.AUTHOR_ROLE);
		propertiesMap.put(SubmissionSetField.AUTHOR_ROLE, authorRole.getCode());
		Code sourceID = getCode(SubmissionSetField.SOURCEID);
		propertiesMap.put(SubmissionSetField.SOURCEID, sourceID.getCode());
		Code assighingAuthority = getCode(SubmissionSetField.PATIENTID_ASSIGNINGAUTHORITY);
		propertiesMap.put(SubmissionSetField.PATIENTID_ASSIGNINGAUTHORITY, assighingAuthority.getCode());
		Code uniqueIdPrefix = getCode(SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX);
		propertiesMap.put(SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX, uniqueIdPrefix.getCode());
		
		Code contentTypeCode = getCode(SubmissionSetField.CONTENTTYPECODE);
		addCodeProperties(contentTypeCode, propertiesMap);
		
		return propertiesMap;
	}

	/**
	 * Spreads the content type code over three fields: code, display name value and scheme name.
	 */
	private void addCodeProperties(Code code,
			Map<SubmissionSetField, String> propertiesMap) {
		propertiesMap.put(SubmissionSetField.CONTENTTYPECODE_CODE, code.getCode());
		propertiesMap.put(SubmissionSetField.CONTENTTYPECODE_DISPLAYNAME_VALUE, code.getDisplayName().getValue());
		propertiesMap.put(SubmissionSetField.CONTENTTYPECODE_SCHEMENAME, code.getSchemeName());
	}

	/**
	 * Returns the first code the map yields; a null or empty map is an error.
	 */
	protected Code getCode(SubmissionSetField submissionSetField) throws Exception {
		Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(submissionSetField.name());
		if (codes == null || codes.size() == 0) {
			throw new Exception("code of "+submissionSetField.name() + "has no value");
		} else {
			return codes.entrySet().iterator().next().getValue();
		}
	}

	/**
	 * Runs a single-item search keyed on the report id and returns the first result row, which the
	 * caller reads by index against the tags.
	 */
	protected String[] searchRISValues(int reportID, String[] tags) {
		SearchXML searchXml = new SearchXML();
		SearchItem searchItem = new SearchItem("e:WAIT,0073", reportID, "e:WAIT,0073");
		searchXml.addSearchItem(searchItem );
		return new ImpSearchEngineer().search(searchXml.toXML(), tags)[0];
	}

}
