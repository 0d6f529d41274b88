/*
 * Loads the RIS data for one exam and turns it into a map from EA tag to value. The constructor
 * does all the work: it reads the configured field mappings and fetches one row of RIS values for
 * the mapped tags. It then runs the built-in date, time and sex processors, followed by any
 * PJobEntry processors from XDSValueProcessorReader. getFieldMap only returns the stored map.
 * Values stay index-aligned with the RIS and EA tag arrays throughout.
 */
package com.ge.med.xds.model;

import com.ge.med.ServException;
import com.ge.med.xds.dao.IPJobSharingJobDAO;
import com.ge.med.xds.dao.IPJobSharingJobRisDAO;
import com.ge.med.xds.dao.PJobSharingJobDAOImpl;
import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;
import com.ge.med.xds.loader.integration.IXDSValueProcessor;
import com.ge.med.xds.loader.integration.XDSValueProcessorReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 影像共享信息字段映射器，用于获取影像共享信息需要映射的字段，加载所映射字段的数据，
 * 并将所加载数据做相应的处理（用于适配其DICOM值的需求格式，如一些有限值的字段等）
 * 将影像共享数据映射到DICOM字段标签值的MAP中，方便共用的DICOM标签值的set操作。
 * 
 * 
 * 
 */
public class PJobStudyFieldTagMapper {
    private static final Logger LOGGER =
        Logger.getLogger(PJobStudyFieldTagMapper.class);

    /**
     * Keyed by EA tag; filled once during construction and returned directly by getFieldMap.
     */
    private Map<String, Object> fieldMap;

    private int examID;

    private IPJobSharingJobDAO pjobSharingJobDAO;
    private IPJobSharingJobRisDAO risDAO;

    /**
     * 构造一个影像共享字段映射器，服务于指定的EXAMID
     * @param examID 影像EXAMID
     * @throws ServException
     */
    public PJobStudyFieldTagMapper(int examID) throws ServException {
        // Uses the default DAO implementations; the other constructor lets callers supply their
        // own.
        this(examID, new PJobSharingJobDAOImpl(),
             new PJobSharingJobRisDAOImpl());
    }

    /**
     * 构造一个影像共享字段映射器，服务于指定的EXAMID，同时构造时设置DAO
     * @param examID 影像EXAMID
     * @param dao 数据访问实现
     * @param risDAO 访问RIS影像数据的实现对象
     * @throws ServException
     */
    public PJobStudyFieldTagMapper(int examID,
                                   IPJobSharingJobDAO dao,
                                   IPJobSharingJobRisDAO risDAO) throws ServException {
        super();
        this.examID = examID;
        this.fieldMap = new HashMap<String, Object>();
        this.pjobSharingJobDAO = dao;
        this.risDAO = risDAO;

        // Runs last so that both DAOs and the map are set before any loading happens; a
        // ServException here means no mapper is created.
        buildFieldTagMapper();
    }

    private void buildFieldTagMapper()
        throws ServException {
        List<PJobStudyFieldMapping> fieldMappings =
            new ArrayList<PJobStudyFieldMapping>();
        try {
            // A SQL failure is only logged, which leaves the list empty so the check below turns
            // it into a ServException.
            fieldMappings = pjobSharingJobDAO.getFieldMappingTags();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (fieldMappings.isEmpty()) {
            throw new ServException("PJob sharing field mapping tags are empty.");
        }
        String[] risTags = new String[fieldMappings.size()];
        String[] fieldTags = new String[fieldMappings.size()];
        for (int index = 0; index < fieldMappings.size(); index++) {
            PJobStudyFieldMapping mapping = fieldMappings.get(index);
            risTags[index] = mapping.getRisTag();
            fieldTags[index] = mapping.getEaTag();
        }
        // handle default processors.
        String[] values = handleDefaultProcessors(risTags);
        // handle extend processors.
        values = handleExtendProcessors(risTags, values);
        // fieldTags and values share indexes with risTags; if two mappings use the same EA tag,
        // the later one wins.
        for (int i = 0; i < fieldTags.length; i++) {
            fieldMap.put(fieldTags[i], values[i]);
        }
        // 设置study description tag.
        fieldMap.put("TAG00081030", getStudyDescription(this.examID));
        logPJobStudyFieldMapping(fieldMap);
    }
    
    /**
     * 使用配置文件中扩展的PJobEntry类型处理器处理值
     */
    private String[] handleExtendProcessors(String[] risTags, String[] values) {
        // Processors run in configuration order, each receiving the previous one's output; with no
        // configured processors, the values pass through unchanged.
        List<IXDSValueProcessor> processors =
            XDSValueProcessorReader.getInstance().read(IXDSValueProcessor.PJOB_ENTRY);
        for (IXDSValueProcessor valueProcessor : processors) {
            values = valueProcessor.processValues(risTags, values);
        }
        return values;   
    }
    
    /**
     * 加载RIS中的值，并使用默认的检查时间和性别处理器处理
     */
    private String[] handleDefaultProcessors(String[] risTags) {
        List<IXDSValueProcessor> defaultProcessors = new ArrayList<IXDSValueProcessor>();
        // The exam time processor runs before the sex processor; both receive the full tag list so
        // they can locate their own entries.
        defaultProcessors.add(new PJobSharingJobExamTimeProcessor());
        defaultProcessors.add(new PJobSharingJobSexProcessor());
        String[][] risValues =
            risDAO.searchRISValuesByExamID(this.examID, risTags);
        // Only the first row of the RIS result is used, and the processors assume its entries line
        // up with risTags by index.
        String[] values = risValues[0];
        // process value by default processors.
        for (IXDSValueProcessor processor : defaultProcessors) {
            values = processor.processValues(risTags, values);
        }
        return values;
    }
    
    /**
     * 根据检查ID获取检查关联的StudyInstanceID。
     * 返回格式如下：
     * 1).多个StudyInstanceID：返回第一个StudyInstanceID + "......"。
     * 2).一个StudyInstanceID：返回该StudyInstanceID。
     * 3).没有StudyInstanceID：返回空字符串。
     * 
     * @param examID
     * 
     * @return 返回StudyInstanceID
     */
    private String getStudyDescription(int examID) {
        // The result is put under TAG00081030 after the mapped fields, so it replaces any value a
        // mapping stored under that key.
        List<String> studyInstanceIDs = risDAO.loadStudyInstanceIDs(examID);
        String studyDesc = "";
        if (studyInstanceIDs.size() > 1) {
            studyDesc = studyInstanceIDs.get(0) + "......";
        } else if (studyInstanceIDs.size() == 1) {
            studyDesc = studyInstanceIDs.get(0);
        }
        LOGGER.debug("Study description");
        return studyDesc;
    }

    private static void logPJobStudyFieldMapping(Map<String, Object> result) {
        LOGGER.debug("PJob study field mapping is:");
        for (java.util.Map.Entry<String, Object> entry : result.entrySet()) {
            LOGGER.debug("key[" + entry.getKey() + "]; value[" +
                         entry.getValue() + "]");
        }
    }

    /**
     * 获得包含字段TAG值的映射结果集
     */
    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }
}
