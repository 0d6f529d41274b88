/*
 * Builds the XDS submission set for a RIS report from two sources. Configured codes are read
 * through DicomServiceUtil: author role, source ID, assigning authority, unique ID prefix and
 * content type code. The values a subclass returns from searchRISValues are then merged on top.
 * The merged property map goes to SubmissionSetAssembler, which builds the SubmissionSet.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.assembler.submissionset.SubmissionSetAssembler;
import com.ge.med.xds.assembler.submissionset.SubmissionSetField;
import com.ge.med.xds.assembler.submissionset.SubmissionSetFieldTagMapper;
import com.ge.med.xds.util.DicomServiceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;

public abstract class  AbstractRISSubmissionSetLoader 

{
    private static final Logger LOGGER = Logger.getLogger(AbstractRISSubmissionSetLoader.class);
	
	public SubmissionSet loadSubmissionSet() throws Exception
	{
		Map<SubmissionSetField, String> submissionSetProperties = this.loadSubmissionSetProperties();
		return SubmissionSetAssembler.assembleSubmissionSet(submissionSetProperties);
	}

	/**
	 * The configured codes are loaded first and the RIS values second, so putAll lets a RIS value
	 * replace a configured one under the same field.
	 */
	protected Map<SubmissionSetField, String> loadSubmissionSetProperties() throws Exception 
	{
		Map<SubmissionSetField, String> propertiesMap = this.loadBasicSubmissionSetProperties();
		propertiesMap.putAll(this.loadRISSubmissionSetProperties());
		return propertiesMap;	
	}
	
	/**
	 * Every tag must have a non-empty value, otherwise an Exception naming the tag is thrown.
	 * Values are stored under the field at the same index.
	 */
	protected Map<SubmissionSetField, String> loadRISSubmissionSetProperties() throws Exception 
	{
		String[] tags = SubmissionSetFieldTagMapper.getInstance().getTags();
		String[] values = this.searchRISValues(tags);

		Map<SubmissionSetField, String> propertiesMap = new HashMap<SubmissionSetField, String>();
		SubmissionSetField[] fields = SubmissionSetFieldTagMapper.getInstance().getFields();
		for (int i = 0; i < tags.length; ++i) 
		{
			if (StringUtils.isEmpty(values[i])) 
			{
				LOGGER.error("tag of " + tags[i] + " has no value");
				throw new Exception("tag of " + tags[i] + " has no value");
			}
			
			// For this tag only the text before the first "--" is kept, so "A--B" becomes "A". A
			// value without "--" gives indexOf -1, and substring then throws
			// StringIndexOutOfBoundsException.
			if (tags[i].equals("scheduledatetimeRRTag")) 
			{
			    values[i] = values[i].substring(0, values[i].indexOf("--"));
			}
			
			propertiesMap.put(fields[i], values[i]);
		}
		
		return propertiesMap;
	}
	
	/**
	 * Each code is looked up by the enum constant's name, and a failed lookup propagates as an
	 * exception.
	 */
	private Map<SubmissionSetField, String> loadBasicSubmissionSetProperties() throws Exception 
	{
		Map<SubmissionSetField, String> propertiesMap = new HashMap<SubmissionSetField, String>();

		Code authorRole = this.getCode(SubmissionSetField.AUTHOR_ROLE);
		propertiesMap.put(SubmissionSetField.AUTHOR_ROLE, authorRole.getCode());
		
		Code sourceID = this.getCode(SubmissionSetField.SOURCEID);
		propertiesMap.put(SubmissionSetField.SOURCEID, sourceID.getCode());
		
		Code assighingAuthority = this.getCode(SubmissionSetField.PATIENTID_ASSIGNINGAUTHORITY);
		propertiesMap.put(SubmissionSetField.PATIENTID_ASSIGNINGAUTHORITY, assighingAuthority.getCode());
		
		Code uniqueIdPrefix = this.getCode(SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX);
		propertiesMap.put(SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX, uniqueIdPrefix.getCode());
		
        Code contentTypeCode = this.getCode(SubmissionSetField.CONTENTTYPECODE);
        this.addCodeProperties(contentTypeCode, propertiesMap);
  
		return propertiesMap;
	}

	/**
	 * Unlike the folder loaders, this overwrites existing entries. It always writes the three
	 * CONTENTTYPECODE keys, whatever code is passed in.
	 */
	private void addCodeProperties(Code code, Map<SubmissionSetField, String> propertiesMap) 
	{
		propertiesMap.put(SubmissionSetField.CONTENTTYPECODE_CODE, code.getCode());
		propertiesMap.put(SubmissionSetField.CONTENTTYPECODE_DISPLAYNAME_VALUE, code.getDisplayName().getValue());
		propertiesMap.put(SubmissionSetField.CONTENTTYPECODE_SCHEMENAME, code.getSchemeName());
	}
	
	private Code getCode(SubmissionSetField submissionSetField) throws Exception 
	{
        return DicomServiceUtil.getCode(submissionSetField.name());
	}
	
	/**
	 * Must return one value per tag, in the same order as the tags.
	 */
	protected abstract String[] searchRISValues(String[] tags);
}
