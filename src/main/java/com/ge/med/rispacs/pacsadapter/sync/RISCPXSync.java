/*
 * Replays pending exam change records to CPACS. main loads every record as an exam ID mapped to a
 * change type. One RIS search then fetches, for the whole set, the tags that the CPACS parameters
 * need. Each result row is converted into a map keyed by CPACS parameter name. Each exam is sent
 * as a new order, an order update or a delete. A change record is deleted only after its exam was
 * sent without error, so failed exams stay queued for the next run.
 */
package com.ge.med.rispacs.pacsadapter.sync;

import com.ge.med.dragon.rispacs.common.util.RXTranslator;
import com.ge.med.dragon.rispacs.grouphospital.backup.BackupExamChangeRecordDAO;
import com.ge.med.dragon.rispacs.grouphospital.backup.ExamChangeType;
import com.ge.med.dragon.rispacs.model.CPX21Params;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.rispacs.pacsadapter.cpacs.CPX30RIFSyncCallable;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.register.RISTranslator;
import com.ge.med.rispacs.pacsadapter.register.converter.ConverterManager;
import com.ge.med.rispacs.pacsadapter.register.converter.IConverter;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RISCPXSync {

    private static final Logger LOGGER = Logger.getLogger(RISCPXSync.class);

    /**
     * Client for the order calls. The DAO below reads and deletes the change records.
     */
    private CPX30RIFSyncCallable cpx30RIFSyncCallable = new CPX30RIFSyncCallable();

    private BackupExamChangeRecordDAO dao = new BackupExamChangeRecordDAO();

    private void syncExams2CPACS(Map<String, ExamChangeType> records){

        // Keys of the returned map come from the e:WAIT,0004 column of the search rows, and
        // records.get looks up each change type by that key.
        Map<String, Map<String, String>> paras = prepareCPXParams(records.keySet());
        for(Map.Entry<String,Map<String,String>> para : paras.entrySet()){
            String examId = para.getKey();
            Map<String,String> cpxParas = para.getValue();
            // The RIS_EXAM_ID value is what handlePACSExam receives as its examId argument, and it
            // is the only value a DELETE uses.
            String accNum = cpxParas.get("RIS_EXAM_ID");
            LOGGER.debug("Sync Exam ID: " + examId);
            LOGGER.debug("Sync Acc Num:" + accNum);
            try {
                handlePACSExam(records.get(examId), accNum, cpxParas);
                // Runs only if handlePACSExam did not throw; after a PacsException or SQLException
                // the record is kept.
                dao.deleteExamChangeRecord(examId);
            } catch (PacsException e) {
                LOGGER.error(e.getMessage(),e);
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private void handlePACSExam(ExamChangeType examChangeType,String examId,Map<String,String> para) throws PacsException {
        // NEW and UPDATE send the whole parameter map. Any other constant throws PacsException,
        // which the caller logs.
        switch (examChangeType) {
            case NEW:
                cpx30RIFSyncCallable.newOrder(para);
                break;
            case UPDATE:
                cpx30RIFSyncCallable.updateOrder(para);
                break;
            case DELETE:
                cpx30RIFSyncCallable.deleteExam(examId);
                break;
            default:
                throw new PacsException("exam change type not exist:" + examChangeType);
        }
    }

    private Map<String,Map<String,String>> prepareCPXParams(Set<String> examIds) {
        List<String> pacsParams = initParams();
        // Tag order matters, because searchDB pairs result column j with tag j.
        List<Map<String,String>> risParams = searchDB(examIds,getRISTags(pacsParams));
        return assembleIntegrationParas(pacsParams, risParams);
    }

    private Map<String,Map<String,String>> assembleIntegrationParas(List<String> pacsParams, List<Map<String,String>> risParams) {
        Map<String,Map<String,String>> integrationParas = new HashMap<String,Map<String,String>>(risParams.size());
        for(Map<String,String> risParam:risParams){
            Map<String,String> integrationPara = new HashMap<String,String>();
            for(String pacsParam:pacsParams){
                // Tags here come from RISTranslator, while getRISTags chose the search tags with
                // RXTranslator. Each value goes through that parameter's converter even when it is
                // empty.
                String risTag = RISTranslator.getRISTag(pacsParam);
                String risValue = getRISValue(risParam, risTag);
                IConverter converter = ConverterManager.getInstance().getConverter(pacsParam);
                String value = converter.convert(risValue);
                integrationPara.put(pacsParam,value);
            }
            // Each row is keyed by its exam ID, the last search tag; a later row with the same ID
            // replaces the earlier one.
            String examID = risParam.get("e:WAIT,0004");
            integrationParas.put(examID, integrationPara);
        }
        return integrationParas;
    }

    /**
     * Returns an empty string for a null or empty tag and for a tag missing from the row, except
     * in the fallback cases below.
     */
    private String getRISValue(Map<String,String> risPara, String risTag) {
        //如果risTag为空，使用转换器进行值转换。
        String risValue = "";
        if (risTag != null && !risTag.equals("") ){
            // Joins the date (e:0040,0002) and time (e:0040,0003) with no separator, so "X" and
            // "Y" give "XY". If either is absent the result stays empty. Both columns exist
            // because getRISTags expands SCHEDULED_DTTM into them.
            if(risTag.equalsIgnoreCase("s:WAIT,0165;s:WAIT,0164")){
                // 合并日期和时间
                if((risPara.get("e:0040,0002")!=null)&&(risPara.get("e:0040,0003")!=null)){
                    risValue = risPara.get("e:0040,0002") + risPara.get("e:0040,0003");
                }
            }else if(risTag.equals("p:0010,0020")) {
                // A blank p:0010,0020 falls back to p:WAIT,0128, and a blank o:WAIT,0266 falls
                // back to e:WAIT,0110. getRISTags always adds both fallback columns, and the
                // fallback value is taken as it is.
                risValue = StringUtils.isBlank(risPara.get("p:0010,0020"))? risPara.get("p:WAIT,0128"):risPara.get("p:0010,0020");
            } else if(risTag.equals("o:WAIT,0266")){
                risValue = StringUtils.isBlank(risPara.get("o:WAIT,0266"))? risPara.get("e:WAIT,0110"):risPara.get("o:WAIT,0266");
            } else {
                if (risPara.get(risTag) != null) {
                    risValue = risPara.get(risTag);
                }
            }
        } else {
            risValue = "";//使用转换器转换为默认值。
        }
        return risValue;
    }

    private List<Map<String,String>> searchDB(Set<String> examIds, List<String> risSearchTags){
        // Called before searching; its return value is not used.
        AllTableFieldInfo.getInstance();
        SearchXML searchXml = new SearchXML();
        // One search item matches e:WAIT,0004 against all requested exam IDs as one
        // semicolon-joined value.
        SearchItem searchItem = new SearchItem("e:WAIT,0004",getSearchValue(examIds),"e:WAIT,0004");
        searchXml.addSearchItem(searchItem);
        String[] tags = risSearchTags.toArray(new String[risSearchTags.size()]);
        String[][] searchRet = new ImpSearchEngineer().search(searchXml.toXML(),tags);
        List<Map<String,String>> examValues = new ArrayList<Map<String,String>>();
        // Turns each result row into a tag-to-value map by column position.
        for(int i=0;i<searchRet.length;i++){
            HashMap<String,String> examValue = new HashMap<String,String>();
            for(int j=0;j<searchRet[i].length;j++){
                examValue.put(tags[j],searchRet[i][j]);
            }
            examValues.add(examValue);
        }
        return examValues;
    }

    /**
     * Joins the IDs with ';' in set iteration order, so {A, B} gives "A;B". An empty set leaves no
     * ';', so lastIndexOf returns -1 and deleteCharAt throws. main returns before this when there
     * are no records.
     */
    private String getSearchValue(Set<String> examIds) {
        StringBuilder searchXML = new StringBuilder();
        for(String examId:examIds){
            searchXML.append(examId);
            searchXML.append(";");
        }
        searchXML.deleteCharAt(searchXML.lastIndexOf(";"));
        return searchXML.toString();
    }

    /**
     * 根据PACS参数获取用于查询的RIS标签
     */
    private List<String> getRISTags(List<String> pacsParams)
    {
        List<String> risSearchTags = new ArrayList<String>();
        for(String pacsParam:pacsParams){
            // SCHEDULED_DTTM is the only parameter expanded into two columns, date and time, which
            // getRISValue joins.
            if(pacsParam.equals("SCHEDULED_DTTM")){
                risSearchTags.add("e:0040,0002");
                risSearchTags.add("e:0040,0003");
            }else{
                String risTag = RXTranslator.getRISTag(pacsParam);
                // A parameter whose tag is blank or rejected by TagHelper gets no column.
                // getRISValue then finds nothing for it and returns an empty string, unless a
                // fallback applies.
                if((risTag!=null)&&(!risTag.trim().equals(""))&& TagHelper.isValidRISTag(risTag)){
                    risSearchTags.add(risTag);
                }
            }
        }
        // Always appends the two fallback columns and, last, the exam ID column that keys each
        // result row.
        risSearchTags.add("e:WAIT,0110");
        risSearchTags.add("p:WAIT,0128");
        //检查号作为最后一个参数
        risSearchTags.add("e:WAIT,0004");
        return risSearchTags;

    }

    /**
     * 加载CPACS接口字段
     */
    private List<String> initParams()
    {
        return CPX21Params.getParams();
    }

    private Map<String,ExamChangeType> getAllRecords() throws SQLException {
        return dao.getAllRecords();
    }

    /**
     * Does nothing when there are no change records. An SQLException while loading them is logged
     * and ends the run.
     */
    public static void main(String[] args) {
        RISCPXSync sync = new RISCPXSync();
        try {
            Map<String, ExamChangeType> records = sync.getAllRecords();
            if(records.isEmpty()){
                return;
            }
            sync.syncExams2CPACS(records);
            LOGGER.debug("Sync Done!");
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
