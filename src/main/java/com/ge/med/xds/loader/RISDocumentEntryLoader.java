/*
 * Builds one XDS document entry for a RIS report. loadDocumentEntry gets a field-to-string map
 * from loadDocumentEntryProperties, assembles it, then appends a modality code and body-part codes
 * to the entry's event code list. Field values come from a RIS search keyed by the report ID, pass
 * through the configured document-entry value processors, and are paired with fields by position.
 * Fixed and coded values then come from XDSCodeMgr through getCode. A missing tag value or a
 * missing code aborts the load with an exception.
 */
package com.ge.med.xds.loader;

import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.xds.XDSCodeMgr;
import com.ge.med.xds.assembler.MetadataAssemblerHelper;
import com.ge.med.xds.assembler.document.DocumentEntryAssembler;
import com.ge.med.xds.assembler.document.DocumentEntryField;
import com.ge.med.xds.assembler.document.DocumentEntryFieldTagMapper;
import com.ge.med.xds.dao.DocumentEntryFieldMappingDAO;
import com.ge.med.xds.loader.integration.IXDSValueProcessor;
import com.ge.med.xds.loader.integration.XDSValueProcessorReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;

/**
 * This class can read RIS  in the database and
 * set it into DocumentEntry.
 */
public class RISDocumentEntryLoader {

    private static final Logger logger = Logger.getLogger(RISDocumentEntryLoader.class);

    public List<DocumentEntry> loadDocumentEntry(int reportID) throws Exception{
        // A null map means the tag mapper returned no tags, and the caller then gets null rather
        // than an empty list.
        Map<DocumentEntryField, String> documentEntryProperties = loadDocumentEntryProperties(reportID);
        if(documentEntryProperties == null){
            return null;
        }
        DocumentEntry documentEntry = DocumentEntryAssembler.assembleDocumentEntry(documentEntryProperties);
        // The modality code is added before the body parts, so it sits first in the event code
        // list.
        loadModalityType(documentEntry, reportID);
        //query from database
        loadBodyParts(documentEntry, reportID);

        // When the result is not null, it always holds exactly one entry.
        List<DocumentEntry> documentEntries = new ArrayList<DocumentEntry>();
        documentEntries.add(documentEntry);

        return documentEntries;
    }

    private void loadBodyParts(DocumentEntry documentEntry, int reportID) throws SQLException{
        DocumentEntryFieldMappingDAO dao = new DocumentEntryFieldMappingDAO();
        // Each entry of the returned map becomes one event code, with the key and value as the
        // first two arguments of assembleCode and "SRT" as the scheme. The order follows the map's
        // iteration order, and an empty map adds nothing.
        Map<String, String> map = dao.getBodyPartsForReport(reportID);
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            Code assembleCode = MetadataAssemblerHelper.assembleCode(entry.getKey(),entry.getValue(),"SRT");
            documentEntry.getEventCodeList().add(assembleCode);
        }
    }

    private void loadModalityType(DocumentEntry documentEntry, int reportID) {
        // Searches a single tag and passes its first value as both the first and second arguments
        // of assembleCode, with "DCM" as the scheme.
        String[] values = searchRISValues(reportID, new String[]{"m:0008,0060"});
        Code assembleCode = MetadataAssemblerHelper.assembleCode(values[0],values[0],"DCM");
        documentEntry.getEventCodeList().add(assembleCode);
    }

    /**
     * load riss from Source for specific tags
     * @throws Exception
     */
    protected Map<DocumentEntryField, String> loadDocumentEntryProperties(int reportID) throws Exception {
        // Tags and fields from the mapper are used as parallel arrays, so tags[i] is stored under
        // fields[i].
        String[] tags = DocumentEntryFieldTagMapper.getInstance().getTags();
        if(tags == null){
            return null;
        }

        // values[i] holds the search result for tags[i], taken from the first result row only.
        String[] values = searchRISValues(reportID, tags);
        List<IXDSValueProcessor> processors = XDSValueProcessorReader.getInstance().read(IXDSValueProcessor.DOCUMENT_ENTRY);
        // Processors run in list order, and each receives the array the previous one returned, so
        // a later processor sees earlier rewrites.
        for(IXDSValueProcessor valueProcessor : processors){
            values = valueProcessor.processValues(tags, values);
        }
        Map<DocumentEntryField, String> propertiesMap = new HashMap<DocumentEntryField, String>();
        DocumentEntryField[] fields = DocumentEntryFieldTagMapper.getInstance().getFields();
        for (int i = 0; i < tags.length; i++) {
            // A single empty value fails the whole entry, whereas the folder loaders only skip the
            // row.
            if(StringUtils.isEmpty(values[i])){
                logger.error("tag of " + tags[i] + "has no value");
                throw new Exception("tag of " + tags[i] + "has no value");
            }
            // For this tag only the text before the first "--" is kept; for example, "ABC--XYZ"
            // becomes "ABC".
            if(tags[i].equals("scheduledatetimeRRTag")){
                values[i] = values[i].substring(0,values[i].indexOf("--"));
            }
            propertiesMap.put(fields[i], values[i]);
        }

        //Hard code fields
        Code authorRole = getCode(DocumentEntryField.AUTHOR_ROLE);
        // These plain put calls overwrite any value that the search stored under the same field.
        propertiesMap.put(DocumentEntryField.AUTHOR_ROLE, authorRole.getCode());
        Code languageCode = getCode(DocumentEntryField.LANGUAGECODE);
        propertiesMap.put(DocumentEntryField.LANGUAGECODE, languageCode.getCode());
        Code mimeType = getCode(DocumentEntryField.MIMETYPE);
        propertiesMap.put(DocumentEntryField.MIMETYPE, mimeType.getCode());

        Code domainID = getCode(DocumentEntryField.DOMAINID);
        propertiesMap.put(DocumentEntryField.DOMAINID, domainID.getCode());
        Code assighingAuthority = getCode(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY);
        propertiesMap.put(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY, assighingAuthority.getCode());
        Code uniqueIdPrefix = getCode(DocumentEntryField.DOCUMENTENTRY_UNIQUEID_PREFIX);
        propertiesMap.put(DocumentEntryField.DOCUMENTENTRY_UNIQUEID_PREFIX, uniqueIdPrefix.getCode());

        Code classCode = getCode(DocumentEntryField.CLASSCODE);
        // Coded fields go through addCodeProperties, which keeps a value the search already stored
        // for the field, so database values take precedence over configured codes here.
        addCodeProperties(DocumentEntryField.CLASSCODE, classCode, propertiesMap);
        Code formatCode = getCode(DocumentEntryField.FORMATCODE);
        addCodeProperties(DocumentEntryField.FORMATCODE, formatCode, propertiesMap);
        Code practiceSettingCode = getCode(DocumentEntryField.PRACTICESETTINGCODE);
        addCodeProperties(DocumentEntryField.PRACTICESETTINGCODE, practiceSettingCode, propertiesMap);
        Code typeCode = getCode(DocumentEntryField.TYPECODE);
        addCodeProperties(DocumentEntryField.TYPECODE, typeCode, propertiesMap);
        Code healthcareFacilityTypeCode = getCode(DocumentEntryField.HEALTHCAREFACILITYTYPECODE);
        addCodeProperties(DocumentEntryField.HEALTHCAREFACILITYTYPECODE, healthcareFacilityTypeCode, propertiesMap);
        Code confidentialityCode = getCode(DocumentEntryField.CONFIDENTIALITYCODE);
        addCodeProperties(DocumentEntryField.CONFIDENTIALITYCODE, confidentialityCode, propertiesMap);
        return propertiesMap;

    }

    private void addCodeProperties(DocumentEntryField field, Code code, Map<DocumentEntryField, String> propertiesMap) {
        // Derives three keys from the field name by suffix; for example, CLASSCODE gives
        // CLASSCODE_CODE, CLASSCODE_DISPLAYNAME_VALUE and CLASSCODE_SCHEMENAME. valueOf throws
        // IllegalArgumentException if such a constant does not exist.
        putEntryIfNotContained(propertiesMap, DocumentEntryField.valueOf(field.name() + "_CODE"),code.getCode());
        putEntryIfNotContained(propertiesMap, DocumentEntryField.valueOf(field.name() + "_DISPLAYNAME_VALUE"),code.getDisplayName().getValue());
        putEntryIfNotContained(propertiesMap, DocumentEntryField.valueOf(field.name() + "_SCHEMENAME"),code.getSchemeName());
    }

    private void putEntryIfNotContained(Map<DocumentEntryField, String> propertiesMap, DocumentEntryField key, String value) {
        // An existing key wins, and the new value is dropped.
        if(propertiesMap.containsKey(key)){
            return;
        }
        propertiesMap.put(key, value);
    }

    protected Code getCode(DocumentEntryField documentEntryField) throws Exception{
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(documentEntryField.name());
        // A null or empty code map is treated as an error and thrown, so every field fetched here
        // must have at least one configured code.
        if(codes == null || codes.size() == 0){
            throw new Exception("code of " + documentEntryField.name() + "has no value");
        }else{
            // Returns the value of the first entry in the map's iteration order and ignores any
            // other codes registered for the field.
            return codes.entrySet().iterator().next().getValue();
        }
    }


    protected String[] searchRISValues(int reportID, String[] tags) {
        SearchXML searchXml = new SearchXML();

        // The search has one criterion, which matches the given report ID.
        SearchItem searchItem = new SearchItem("e:WAIT,0073", reportID, "e:WAIT,0073");
        searchXml.addSearchItem(searchItem);

        String[][] values = new ImpSearchEngineer().search(searchXml.toXML(),tags);
        // Only the first result row is returned; any further rows are ignored.
        return values[0];
    }
}
