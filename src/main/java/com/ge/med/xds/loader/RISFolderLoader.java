/*
 * Collects the order folders for a RIS report, keyed by folder unique ID.
 * loadPropertiesListFromDatabase maps each search result row for the report onto folder fields
 * after the order-folder value processors have run, and skips rows that have an empty value.
 * queryExistingFolder builds a unique ID from a configured prefix and each row's folder title, and
 * looks it up in the XDS registry with an ITI-18 GetFolders query. A single match becomes a
 * reference folder; otherwise a new folder is assembled from the row plus configured codes.
 */
package com.ge.med.xds.loader;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.XDSCodeMgr;
import com.ge.med.xds.XDSConfiguration;
import com.ge.med.xds.assembler.document.DocumentEntryField;
import com.ge.med.xds.assembler.folder.FolderAssembler;
import com.ge.med.xds.assembler.folder.FolderField;
import com.ge.med.xds.assembler.folder.FolderFieldTagMapper;
import com.ge.med.xds.common.iti18.Iti18Client;
import com.ge.med.xds.common.source.XDSUtils;
import com.ge.med.xds.loader.integration.IXDSValueProcessor;
import com.ge.med.xds.loader.integration.XDSValueProcessorReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.ObjectReference;
import org.openehealth.ipf.commons.ihe.xds.core.requests.QueryRegistry;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.GetFoldersQuery;
import org.openehealth.ipf.commons.ihe.xds.core.responses.QueryResponse;

/**
 * This class can read RIS  in the database and
 * set them into Folder.
 */
public class RISFolderLoader {

    private static final Logger LOGGER = Logger.getLogger(RISFolderLoader.class);

    private List<Map<FolderField, String>> loadPropertiesListFromDatabase(int reportID) throws ServException, Exception{
        List<Map<FolderField, String>> folderPropertiesList = new ArrayList<Map<FolderField, String>>();
        // Tags and fields both come from FolderFieldTagMapper, and value[j] is stored under
        // fields[j] by position.
        String[] tags = FolderFieldTagMapper.getInstance().getTags();

        String[][] values = searchAllRISValues(reportID, tags);
        // Each search result row is handled on its own and can yield at most one folder map.
        for(int i=0; i<values.length; i++){
            boolean isValidFolder = true;
            String[] value = values[i];
            // The processor list is read again per row, and processors run in list order on the
            // previous one's output.
            List<IXDSValueProcessor> processors = XDSValueProcessorReader.getInstance().read(IXDSValueProcessor.ORDER_FOLDER);
            for(IXDSValueProcessor valueProcessor : processors){
                value = valueProcessor.processValues(tags, value);
            }
            Map<FolderField, String> propertiesMap = new HashMap<FolderField, String>();
            FolderField[] fields = FolderFieldTagMapper.getInstance().getFields();
            for (int j = 0; j < tags.length; j++) {
                // On the first empty value the row is marked invalid and the loop breaks, so the
                // partial map is never added and the remaining rows still load.
                if(StringUtils.isEmpty(value[j])){
                    LOGGER.warn("tag of " + tags[j] + "has no value");
                    //don't throw an exception here
                    isValidFolder = false;
                    break;
                }
                propertiesMap.put(fields[j], value[j]);
            }
            if(isValidFolder){
                folderPropertiesList.add(propertiesMap);
            }
        }
        return folderPropertiesList;
    }

    /**
     * Returns the first code in the manager's map iteration order for the field name, and throws
     * when the map is null or empty.
     */
    private Code getCode(FolderField folderField) throws Exception{
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(folderField.name());
        if(codes == null || codes.size() == 0){
            throw new Exception("code of " + folderField.name() + "has no value");
        }else{
            return codes.entrySet().iterator().next().getValue();
        }
    }

    protected String[][] searchAllRISValues(int reportID, String[] tags) {
        SearchXML searchXml = new SearchXML();

        SearchItem searchItem = new SearchItem("e:WAIT,0073", reportID, "e:WAIT,0073");
        searchXml.addSearchItem(searchItem);

        // Returns all result rows for the report, each holding one value per tag in tag order.
        return new ImpSearchEngineer().search(searchXml.toXML(),tags);
    }


    /**
     * This overload is keyed by a document-entry field name and is used for the patient ID
     * assigning authority.
     */
    protected Code getCode(DocumentEntryField documentEntryField) throws Exception{
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(documentEntryField.name());
        if(codes == null || codes.size() == 0){
            throw new Exception("code of " + documentEntryField.name() + "has no value");
        }else{
            return codes.entrySet().iterator().next().getValue();
        }
    }

    private void addCodeProperties(FolderField field, Code code, Map<FolderField, String> propertiesMap) {
        // Appends _CODE, _DISPLAYNAME_VALUE and _SCHEMENAME to the field name; valueOf throws
        // IllegalArgumentException if the constant is missing.
        putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_CODE"),code.getCode());
        putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_DISPLAYNAME_VALUE"),code.getDisplayName().getValue());
        putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_SCHEMENAME"),code.getSchemeName());
    }

    private void putEntryIfNotContained(Map<FolderField, String> propertiesMap, FolderField key, String value) {
        // A value already present under the key takes precedence over the code's value.
        if(propertiesMap.containsKey(key)){
            return;
        }
        propertiesMap.put(key, value);
    }

    public Map<String, Folder> queryExistingFolder(int reportID) throws ServException, Exception{
        Map<String, Folder> folders = new HashMap<String, Folder>();
        List<Map<FolderField, String>> propertiesMapList = loadPropertiesListFromDatabase(reportID);
        Iterator<Map<FolderField, String>> iterator = propertiesMapList.iterator();
        while(iterator.hasNext()){
            Map<FolderField, String> propertiesMap = iterator.next();
            Code uniqueIdPrefix = getCode(FolderField.FOLDER_UNIQUEID_PREFIX);
            String orderID = XDSUtils.convertStringToUniqueIdSection(propertiesMap.get(FolderField.FOLDER_TITLE));
            String folderUniqueID = uniqueIdPrefix.getCode() + "." + orderID;
            // Several rows for the same order collapse into one folder, and the first row wins.
            if(folders.containsKey(folderUniqueID)){
                continue;
            }

            // A new registry client and query are created for each distinct unique ID.
            Iti18Client client = new Iti18Client(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL));
            GetFoldersQuery query = new GetFoldersQuery();
            query.setUniqueIds(Arrays.asList(folderUniqueID));
            QueryRegistry request = new QueryRegistry(query);
            QueryResponse response = client.registryStoredQuery(request);

            List<ObjectReference> objectReferences = response.getReferences();
            // Only an exact single match counts as existing; the resulting folder carries just the
            // entry UUID and the unique ID. No match or several matches lead to a new folder.
            if(objectReferences.size() == 1){
                Folder existingFolder = new Folder();
                existingFolder.setEntryUuid(objectReferences.get(0).getId());
                existingFolder.setUniqueId(folderUniqueID);
                folders.put(folderUniqueID, existingFolder);
                continue;
            }
            //generate uniqueID
            Code assigningAuthority = getCode(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY);
            propertiesMap.put(FolderField.PATIENTID_ASSIGNINGAUTHORITY, assigningAuthority.getCode());
            Code uniqueIdPrefixCode = getCode(FolderField.FOLDER_UNIQUEID_PREFIX);
            // This value equals the map key computed above, so the key and the new folder's unique
            // ID match.
            propertiesMap.put(FolderField.FOLDER_UNIQUEID, uniqueIdPrefixCode.getCode() + "." + orderID);
            //generate code
            Code folderType = getCode(FolderField.FOLDER_TYPE);
            // Row values already stored under the FOLDER_TYPE keys are kept; only the missing keys
            // get the configured code's values.
            addCodeProperties(FolderField.FOLDER_TYPE, folderType, propertiesMap);
            Folder newFolder = FolderAssembler.assembleFolder(propertiesMap);
            folders.put(folderUniqueID, newFolder);
        }
        return folders;
    }
}
