/*
 * Builds a map of encounter folders, keyed by folder unique ID, from the rows a subclass reads
 * from RIS. loadPropertiesListFromDatabase gets the rows through searchRISValues and runs each one
 * through the encounter-folder value processors. It drops any row that has an empty value.
 * queryExistingEncounterFolder then sends the XDS registry a GetFolders stored query for each
 * unique ID. A single hit becomes a Folder that holds only its entry UUID and unique ID; otherwise
 * a new Folder is assembled from the row plus configured codes.
 */
package com.ge.med.xds.loader;

import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.XDSConfiguration;
import com.ge.med.xds.assembler.document.DocumentEntryField;
import com.ge.med.xds.assembler.folder.EncounterFolderFieldTagMapper;
import com.ge.med.xds.assembler.folder.FolderAssembler;
import com.ge.med.xds.assembler.folder.FolderField;
import com.ge.med.xds.assembler.folder.FolderFieldTagMapper;
import com.ge.med.xds.common.iti18.Iti18Client;
import com.ge.med.xds.loader.integration.IXDSValueProcessor;
import com.ge.med.xds.loader.integration.XDSValueProcessorReader;
import com.ge.med.xds.util.DicomServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.ObjectReference;
import org.openehealth.ipf.commons.ihe.xds.core.requests.QueryRegistry;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.GetFoldersQuery;
import org.openehealth.ipf.commons.ihe.xds.core.responses.QueryResponse;

public abstract class  AbstractRISEncounterFolderLoader 

{
    private static final Logger LOGGER = Logger.getLogger(AbstractRISEncounterFolderLoader.class);
    
	/**
	 * Rows whose unique ID is already in the result map are skipped, so the first row for a folder
	 * title wins and the registry is queried once per distinct ID. A failure in a registry call or
	 * a code lookup propagates, and no partial map is returned.
	 */
	public Map<String,Folder> queryExistingEncounterFolder() throws Exception
	{
		Map<String, Folder> folders = new HashMap<String, Folder>();
		List<Map<FolderField, String>> propertiesMapList = this.loadPropertiesListFromDatabase();
		for (Map<FolderField, String> propertiesMap : propertiesMapList) 
		{
			Code uniqueIdPrefix = this.getCode(FolderField.ENCOUNTER_UNIQUEID_PREFIX);
		    String folderUniqueID = uniqueIdPrefix.getCode() + "." + propertiesMap.get(FolderField.FOLDER_TITLE);
		    LOGGER.debug("folderUniqueID[" + folderUniqueID + "]");
		    if (!folders.containsKey(folderUniqueID))
			{
				Iti18Client client = new Iti18Client(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL));

				GetFoldersQuery query = new GetFoldersQuery();
				query.setUniqueIds(Arrays.asList(new String[] {folderUniqueID}));

				QueryRegistry request = new QueryRegistry(query);
				QueryResponse response = client.registryStoredQuery(request);

				List<ObjectReference> objectReferences = response.getReferences();
				for (ObjectReference objectReference : objectReferences) 
				{
					LOGGER.debug(ToStringBuilder.reflectionToString(objectReference));
				}
				// Exactly one reference counts as an existing folder. Zero references or several
				// both lead to building a new folder.
				if (objectReferences.size() == 1) // folder exist
			    {
					// Only the entry UUID and unique ID are set, so this Folder carries no title,
					// patient or code metadata.
					Folder existingFolder = new Folder();
					existingFolder.setEntryUuid(objectReferences.get(0).getId());
					existingFolder.setUniqueId(folderUniqueID);
					folders.put(folderUniqueID, existingFolder);
			    } 
				else 
				{
					// The row map is changed in place, so the assembler sees the RIS values plus
					// the assigning authority, the unique ID and the folder type entries.
					Code assigningAuthority = this.getCode(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY);
					propertiesMap.put(FolderField.PATIENTID_ASSIGNINGAUTHORITY, assigningAuthority.getCode());
					
					Code uniqueIdPrefixCode = this.getCode(FolderField.ENCOUNTER_UNIQUEID_PREFIX);
					propertiesMap.put(FolderField.FOLDER_UNIQUEID, uniqueIdPrefixCode.getCode() + "." + propertiesMap.get(FolderField.FOLDER_TITLE));

					// The code is looked up under the encounter-specific name but stored under the
					// generic FOLDER_TYPE keys.
					Code folderType = this.getCode(FolderField.ENCOUNTER_FOLDER_TYPE);
					this.addCodeProperties(FolderField.FOLDER_TYPE, folderType, propertiesMap);
					
					Folder newFolder = FolderAssembler.assembleFolder(propertiesMap);
					folders.put(folderUniqueID, newFolder);
			    }
			}
		}

		return folders;
	}
    
    /**
     * Returns one property map per accepted row, in the order searchRISValues returned the rows;
     * an empty result gives an empty list.
     */
    protected List<Map<FolderField, String>> loadPropertiesListFromDatabase() throws Exception 
    {
        List<Map<FolderField, String>> folderPropertiesList = new ArrayList<Map<FolderField, String>>();
        String[] tags = EncounterFolderFieldTagMapper.getInstance().getTags();
        String[][] values = this.searchRISValues(tags);
        for (int i = 0; i < values.length; ++i) 
        {
            boolean isValidFolder = true;

            // 后处理数据
            String[] value = values[i];
            // Processors run in list order, and each one receives the row returned by the previous
            // one.
            List<IXDSValueProcessor> processors = XDSValueProcessorReader.getInstance().read(IXDSValueProcessor.ENCOUNTER_FOLDER);
            for (IXDSValueProcessor valueProcessor: processors) 
            {
                value = valueProcessor.processValues(tags, value);
            }

            Map<FolderField, String> propertiesMap = new HashMap<FolderField, String>();
            FolderField[] fields = FolderFieldTagMapper.getInstance().getFields();
            // Each value is stored under the field at the same index as its tag, so a processed
            // row must be at least as long as the tag array.
            for (int j = 0; j < tags.length; ++j) 
            {
                // A single null or empty value rejects the whole row, and the remaining tags are
                // not examined.
                if (StringUtils.isEmpty(value[j])) 
                {
                    LOGGER.warn("tag of " + tags[j] + "has no value");
                    isValidFolder = false;
                    break;
                }
                propertiesMap.put(fields[j], value[j]);
            }
            if (isValidFolder) 
            {
                folderPropertiesList.add(propertiesMap);
            }
        }
        return folderPropertiesList;
    }
    
    /**
     * Must return one value array per folder, aligned index by index with tags.
     */
    protected abstract String[][] searchRISValues(String[] tags);
    
   
    private Code getCode(FolderField folderField) throws Exception 
    {
        return DicomServiceUtil.getCode(folderField.name());
    }
    private Code getCode(DocumentEntryField documentEntryField) throws Exception 
    {
        return DicomServiceUtil.getCode(documentEntryField.name());    
    }

    /**
     * Derives three keys by adding suffixes to the field name: FOLDER_TYPE gives FOLDER_TYPE_CODE,
     * FOLDER_TYPE_DISPLAYNAME_VALUE and FOLDER_TYPE_SCHEMENAME. FolderField.valueOf throws
     * IllegalArgumentException if such a constant does not exist.
     */
    private void addCodeProperties(FolderField field, Code code, Map<FolderField, String> propertiesMap) 
    {
        this.putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_CODE"), code.getCode());
        this.putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_DISPLAYNAME_VALUE"), code.getDisplayName().getValue());
        this.putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_SCHEMENAME"), code.getSchemeName());
    }

    /**
     * A value that is already present is kept, so entries loaded from RIS take precedence over
     * configured code values.
     */
    private void putEntryIfNotContained(Map<FolderField, String> propertiesMap, FolderField key, String value) 
    {
        if (propertiesMap.containsKey(key))
            return;
        propertiesMap.put(key, value);
    }
}
