/*
 * Handles batches of RIS exam messages by running the exam data check rules against each exam and
 * storing a quality control record when the rules flag it. handleMessage turns each exam's data
 * into case-insensitive properties and passes them to traverseExamDataCheckRule. That method runs
 * a Drools rule file over the properties plus an empty record and sub-type item, then adds the
 * record unless an identical issue is already stored for the exam.
 */
package com.ge.med.dragon.rispacs.qc;

import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.dragon.rispacs.message.utils.HashMap2IgnoreCasePropertiesUtil;
import com.ge.med.dragon.rispacs.qc.record.ImplQualityControlRecordMgmt;
import com.ge.med.dragon.rispacs.qc.record.QualityControlRecord;
import com.ge.med.dragon.rispacs.qc.record.QualityControlSubTypeItem;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.rulesengine.RuleRunner;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ExamDataChecker implements
		IMessageHandler<RISExamContext> {
	private static final Logger LOGGER = Logger.getLogger(ExamDataChecker.class);
	private ImplQualityControlRecordMgmt implQualityControlRecordMgmt = new ImplQualityControlRecordMgmt();
	@Override
	public void handleMessage(List<RISExamContext> messageEntityList) {
	// A failure on one exam is logged with that exam's details, and the loop goes on with the rest
	// of the batch.
	for(RISExamContext risExamEntity : messageEntityList) {
			try {
				IgnoreCaseProperties examsProp = HashMap2IgnoreCasePropertiesUtil.converter(risExamEntity.getExamData());
				// The action type is added next to the exam fields so the rules can tell what kind
				// of exam change the message carries.
				examsProp.put("JMS_ACTION_VALUE",
						risExamEntity.getActionType());
				traverseExamDataCheckRule(examsProp);
			} catch(Exception e) {
				LOGGER.error("Handle RISExamEntity ERROR: " + risExamEntity.toString());
				LOGGER.error(e.getMessage(),e);
			}
		}
		
		
	}

	private void traverseExamDataCheckRule(IgnoreCaseProperties examsProp) {
        // The rules receive the exam properties together with a new record and sub-type item; they
        // report a finding by filling in these two objects.
        List<Object> objects = new ArrayList<>();
        objects.add(examsProp);
        QualityControlRecord record = new QualityControlRecord();
        objects.add(record);
        QualityControlSubTypeItem qualityControlSubTypeItem = new QualityControlSubTypeItem();
        objects.add(qualityControlSubTypeItem);
        RuleRunner ruleRunner = new RuleRunner();
        // The rule file path is relative, so it resolves against the process working directory.
        ruleRunner.ruleRule("./config/rules/ExamDataCheckRule.drl", objects);

        LOGGER.error(examsProp);
        // An exam ID of 0 means no rule filled in the record, so nothing is stored.
        if(0 != record.getExamID()) {
            // The issue type is set before the look-up, so the look-up by type finds the exam's
            // existing record and a change of the exam does not add it again.
            record.setIssueType("\u68c0\u67e5\u56fe\u50cf");
            QualityControlRecord existRecord = implQualityControlRecordMgmt.getQualityControlRecord(record.getExamID(), record.getIssueType());
            // A stored record with the same exam, type and issue text stops a duplicate. If the
            // issue text differs, a further record is added for the same exam.
            if(existRecord != null && existRecord.getExamID() != 0 && existRecord.getIssue().equals(record.getIssue())) {
                return;
            }
			// The sub-type item the rules filled is attached as the record's only item before the
			// record is saved.
			record.setStatus(1);
            record.setEvaluateDate(DateUtil.getCurrentDate());
            QualityControlSubTypeItem[] items = new QualityControlSubTypeItem[1];
            items[0] = qualityControlSubTypeItem;
            record.setSubTypeItems(items);
            implQualityControlRecordMgmt.addQualityControlRecord(record);
        }
    }
}
