/*
 * Builds a map of order folders, keyed by unique ID, from every RIS row a subclass returns through
 * searchAllRISValues. Each row passes through the order-folder value processors and is dropped if
 * any value is empty. The folder title, with underscores turned into dots, is appended to the
 * configured prefix to form the unique ID. A GetFolders stored query then decides whether to reuse
 * the registered folder or to assemble a new one. Folder prefix and type codes come from
 * XDSCodeMgr, and the assigning authority comes from DicomServiceUtil.
 */
package com.ge.med.xds.loader;

import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.XDSCodeMgr;
import com.ge.med.xds.XDSConfiguration;
import com.ge.med.xds.assembler.document.DocumentEntryField;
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

public abstract class  AbstractRISFolderLoader 

{
    private static final Logger LOGGER = Logger.getLogger(AbstractRISFolderLoader.class);
    
    /**
     * Only the first row for each unique ID is used, and the registry is queried once for each
     * distinct ID. Any failure in a query or a code lookup ends the whole call with an exception.
     */
    public Map<String,Folder> queryExistingFolder() throws Exception 
    {
        Map<String, Folder> folders = new HashMap<String, Folder>();
        List<Map<FolderField, String>> propertiesMapList = this.loadPropertiesListFromDatabase();
        for (Map<FolderField, String> propertiesMap : propertiesMapList) 
        {
            Code uniqueIdPrefix = this.getCode(FolderField.FOLDER_UNIQUEID_PREFIX);
            // Every underscore becomes a dot: title "456_7" with prefix "1.2.3" gives
            // "1.2.3.456.7". A row without a title cannot reach this point, because empty values
            // are rejected during loading.
            String orderID = propertiesMap.get(FolderField.FOLDER_TITLE).replace("_", ".");	// ～～_～～需要替换为～～.～～
            String folderUniqueID = uniqueIdPrefix.getCode() + "." + orderID;
  		 	LOGGER.debug("folderUniqueID[" + folderUniqueID + "]");
           
            if (!folders.containsKey(folderUniqueID)) 
            {
                // Each distinct ID gets a new client, built from the registry URL in global
                // configuration.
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
                // A single reference means the folder is reused. No match or an ambiguous match
                // both create a new folder.
                if (objectReferences.size() == 1) // folder exist
                {
                    // This Folder carries only its entry UUID and unique ID; none of the row's
                    // other values are attached.
                    Folder existingFolder = new Folder();
                    existingFolder.setEntryUuid(objectReferences.get(0).getId());
                    existingFolder.setUniqueId(folderUniqueID);
                    folders.put(folderUniqueID, existingFolder);
                } 
                else    // create a new folder
                {
                    // These puts overwrite any assigning authority or unique ID that came from the
                    // RIS row.
                    Code assigningAuthority = this.getCode(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY);
                    propertiesMap.put(FolderField.PATIENTID_ASSIGNINGAUTHORITY, assigningAuthority.getCode());
                    
                    Code uniqueIdPrefixCode = this.getCode(FolderField.FOLDER_UNIQUEID_PREFIX);
                    propertiesMap.put(FolderField.FOLDER_UNIQUEID, uniqueIdPrefixCode.getCode() + "." + orderID);

                    Code folderType = this.getCode(FolderField.FOLDER_TYPE);
                    // Type values are added only where the row has none, so RIS values win.
                    this.addCodeProperties(FolderField.FOLDER_TYPE, folderType, propertiesMap);
                    
                    Folder newFolder = FolderAssembler.assembleFolder(propertiesMap);
                    folders.put(folderUniqueID, newFolder);
                }
            }
            
        }
        return folders;
    }
    
    /**
     * Rows are kept in source order, and a row is accepted only when every tag has a non-empty
     * value after processing.
     */
    private List<Map<FolderField, String>> loadPropertiesListFromDatabase() throws Exception 
    {
        List<Map<FolderField, String>> folderPropertiesList = new ArrayList<Map<FolderField, String>>();
        String[] tags = FolderFieldTagMapper.getInstance().getTags();
        String[][] values = this.searchAllRISValues(tags);
        for (int i = 0; i < values.length; ++i) 
        {
            boolean isValidFolder = true;

            // 后处理数据
            String[] value = values[i];
            // The processor list is read again for every row. Each processor gets the tags and the
            // current row and returns the row used next.
            List<IXDSValueProcessor> processors = XDSValueProcessorReader.getInstance().read(IXDSValueProcessor.ORDER_FOLDER);
            for (IXDSValueProcessor valueProcessor: processors) 
            {
                value = valueProcessor.processValues(tags, value);
            }

            Map<FolderField, String> propertiesMap = new HashMap<FolderField, String>();
            FolderField[] fields = FolderFieldTagMapper.getInstance().getFields();
            // Values are paired with fields by position, which relies on the mapper returning tags
            // and fields in the same order.
            for (int j = 0; j < tags.length; ++j) 
            {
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
     * Each returned array must line up index by index with tags; one array describes one folder.
     */
    protected abstract String[][] searchAllRISValues(String[] tags);
    private Code getCode(FolderField folderField) throws Exception 
    {
        // Several codes may be registered under the field name. The one returned is whichever
        // comes first in the map's iteration order. A missing or empty map raises an Exception
        // that names the field.
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(folderField.name());
        if (codes == null || codes.size() == 0) 
        {
            throw new Exception("code of " + folderField.name() + "has no value");
        } 
        else 
        {
            return codes.entrySet().iterator().next().getValue();
        }
    }
    
    private Code getCode(DocumentEntryField documentEntryField) throws Exception 
    {
        return DicomServiceUtil.getCode(documentEntryField.name());
    }
    /**
     * Keys are FolderField constants named after the field plus the suffixes _CODE,
     * _DISPLAYNAME_VALUE and _SCHEMENAME.
     */
    private void addCodeProperties(FolderField field, Code code, Map<FolderField, String> propertiesMap)
    {
         putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_CODE"), code.getCode());
         putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_DISPLAYNAME_VALUE"), code.getDisplayName().getValue());
         putEntryIfNotContained(propertiesMap,FolderField.valueOf(field.name() + "_SCHEMENAME"), code.getSchemeName());
    }

    /**
     * The first value stored under a key is kept; later calls for that key do nothing.
     */
    private void putEntryIfNotContained(Map<FolderField, String> propertiesMap, FolderField key, String value) 
    {
        if (propertiesMap.containsKey(key))
            return;
        propertiesMap.put(key, value);
    }
}
