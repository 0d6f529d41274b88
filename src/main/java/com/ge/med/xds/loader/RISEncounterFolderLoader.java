/*
 * Collects the encounter folders for a RIS report, keyed by folder unique ID.
 * loadPropertiesListFromDatabase turns each search result row for the report into a field map
 * after running the encounter-folder value processors, and drops rows that have an empty value.
 * queryExistingEncounterFolder derives a unique ID per row from a configured prefix and the folder
 * title. It then asks the XDS registry for that ID through an ITI-18 GetFolders query, and either
 * records a reference to the registered folder or assembles a new one from the row plus configured
 * codes.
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
import com.ge.med.xds.assembler.folder.EncounterFolderFieldTagMapper;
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
 * This class can read RIS  in the database and set them into Folder - Encounter
 */
public class RISEncounterFolderLoader {

    private static final Logger LOGGER = Logger.getLogger(RISEncounterFolderLoader.class);


    private void addCodeProperties(FolderField field, Code code, Map<FolderField, String> propertiesMap) {
        // Builds keys by suffixing the field name, so FOLDER_TYPE gives FOLDER_TYPE_CODE,
        // FOLDER_TYPE_DISPLAYNAME_VALUE and FOLDER_TYPE_SCHEMENAME. valueOf throws
        // IllegalArgumentException for a missing constant.
        putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_CODE"), code.getCode());
        putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_DISPLAYNAME_VALUE"), code.getDisplayName().getValue());
        putEntryIfNotContained(propertiesMap, FolderField.valueOf(field.name() + "_SCHEMENAME"), code.getSchemeName());
    }

    private void putEntryIfNotContained(Map<FolderField, String> propertiesMap, FolderField key, String value) {
        // A value already present for the key is kept, and the new one is dropped.
        if (propertiesMap.containsKey(key)) {
            return;
        }
        propertiesMap.put(key, value);
    }

    private List<Map<FolderField, String>> loadPropertiesListFromDatabase(int reportID) throws ServException, Exception {
        List<Map<FolderField, String>> folderPropertiesList = new ArrayList<Map<FolderField, String>>();
        // Tags come from the encounter mapper, while fields come from FolderFieldTagMapper, and
        // value[j] is stored under fields[j] by position.
        String[] tags = EncounterFolderFieldTagMapper.getInstance().getTags();

        String[][] values = searchRISValues(reportID, tags);
        // Each search result row is handled on its own and can yield at most one folder map.
        for (int i = 0; i < values.length; i++) {
            boolean isValidFolder = true;
            String[] value = values[i];
            // The processor list is read again for every row, and each processor gets the previous
            // one's output.
            List<IXDSValueProcessor> processors = XDSValueProcessorReader.getInstance().read(IXDSValueProcessor.ENCOUNTER_FOLDER);
            for (IXDSValueProcessor valueProcessor : processors) {
                value = valueProcessor.processValues(tags, value);
            }
            Map<FolderField, String> propertiesMap = new HashMap<FolderField, String>();
            FolderField[] fields = FolderFieldTagMapper.getInstance().getFields();
            for (int j = 0; j < tags.length; j++) {
                // An empty value makes the row invalid: a warning is logged and the loop stops, so
                // the partly filled map is discarded instead of failing the whole load.
                if (StringUtils.isEmpty(value[j])) {
                    LOGGER.warn("tag of " + tags[j] + "has no value");
                    isValidFolder = false;
                    break;
                }
                propertiesMap.put(fields[j], value[j]);
            }
            if (isValidFolder) {
                folderPropertiesList.add(propertiesMap);
            }
        }
        return folderPropertiesList;
    }


    /**
     * Looks up codes by the folder field's name and returns the first entry in map order; it
     * throws when none are configured.
     */
    private Code getCode(FolderField folderField) throws Exception {
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(folderField.name());
        if (codes == null || codes.size() == 0) {
            throw new Exception("code of " + folderField.name() + "has no value");
        } else {
            return codes.entrySet().iterator().next().getValue();
        }
    }

    protected String[][] searchRISValues(int reportID, String[] tags) {
        SearchXML searchXml = new SearchXML();
        SearchItem searchItem = new SearchItem("e:WAIT,0073", reportID, "e:WAIT,0073");
        searchXml.addSearchItem(searchItem);
        // Returns every result row, each an array of values in tag order.
        return new ImpSearchEngineer().search(searchXml.toXML(), tags);
    }

    /**
     * Runs the same lookup keyed by a document-entry field name, which is used here for the
     * patient ID assigning authority.
     */
    protected Code getCode(DocumentEntryField documentEntryField) throws Exception {
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(documentEntryField.name());
        if (codes == null || codes.size() == 0) {
            throw new Exception("code of " + documentEntryField.name() + "has no value");
        } else {
            return codes.entrySet().iterator().next().getValue();
        }
    }

    public Map<String, Folder> queryExistingEncounterFolder(int reportID) throws ServException, Exception {
        Map<String, Folder> folders = new HashMap<String, Folder>();
        List<Map<FolderField, String>> propertiesMapList = loadPropertiesListFromDatabase(reportID);
        Iterator<Map<FolderField, String>> iterator = propertiesMapList.iterator();
        while (iterator.hasNext()) {
            Map<FolderField, String> propertiesMap = iterator.next();
            Code uniqueIdPrefix = getCode(FolderField.ENCOUNTER_UNIQUEID_PREFIX);
            String encounterID = XDSUtils.convertStringToUniqueIdSection(propertiesMap.get(FolderField.FOLDER_TITLE));
            String folderUniqueID = uniqueIdPrefix.getCode() + "." + encounterID;
            // A row that maps to an ID already handled is skipped, so the first row for each
            // encounter wins.
            if (folders.containsKey(folderUniqueID)) {
                continue;
            }

            // A new registry client and query are built for every distinct unique ID.
            Iti18Client client = new Iti18Client(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL));
            GetFoldersQuery query = new GetFoldersQuery();
            query.setUniqueIds(Arrays.asList(folderUniqueID));
            QueryRegistry request = new QueryRegistry(query);
            QueryResponse response = client.registryStoredQuery(request);

            List<ObjectReference> objectReferences = response.getReferences();
            // Exactly one match yields a folder that carries only the registry entry UUID and the
            // unique ID. Zero or several matches fall through, and a new folder is assembled.
            if (objectReferences.size() == 1) {
                Folder existingFolder = new Folder();
                existingFolder.setEntryUuid(objectReferences.get(0).getId());
                existingFolder.setUniqueId(folderUniqueID);
                folders.put(folderUniqueID, existingFolder);
                continue;
            }
            //generate uniqueID
            Code assigningAuthority = getCode(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY);
            propertiesMap.put(FolderField.PATIENTID_ASSIGNINGAUTHORITY, assigningAuthority.getCode());
            Code uniqueIdPrefixCode = getCode(FolderField.ENCOUNTER_UNIQUEID_PREFIX);
            // The stored unique ID is computed the same way as the map key above, so the key and
            // the folder agree.
            propertiesMap.put(FolderField.FOLDER_UNIQUEID, uniqueIdPrefixCode.getCode() + "." + encounterID);
            //generate code
            Code folderType = getCode(FolderField.ENCOUNTER_FOLDER_TYPE);
            // The encounter type code is stored under the FOLDER_TYPE keys, and any value the row
            // already has for such a key is kept.
            addCodeProperties(FolderField.FOLDER_TYPE, folderType, propertiesMap);
            Folder newFolder = FolderAssembler.assembleFolder(propertiesMap);
            folders.put(folderUniqueID, newFolder);
        }
        return folders;
    }
}
