/*
 * Adds a CT check rule with two conditions through QCCheckRuleConfig, reads it back by id,
 * replaces its delay and conditions, then deletes it. The rule's description is unique per run,
 * and removeRows deletes the conditions before the rule, both found by that description.
 */
package com.ge.med.dragon.rispacs.qualitycontrol;

import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * A QC check rule with its conditions is added, changed and removed through QCCheckRuleConfig.
 */
public class ImpQCCheckRuleConfigMgmtTest {
	private final String desc = unique("rule-");

	@After
	public void removeRows() throws Exception {
		update("delete from qc_check_rule_condition where qc_check_rule_id in (select qc_check_rule_id from qc_check_rule where qc_event_desc=?)", desc);
		update("delete from qc_check_rule where qc_event_desc=?", desc);
	}

	@Test
	public void aRuleWithConditionsIsAddedChangedAndRemoved() throws Exception {
		QCCheckRuleConfigMgmtOperations rules = (QCCheckRuleConfigMgmtOperations) ServiceFactory.getService("QCCheckRuleConfig");
		// Ids are passed as 0, and the add returns the rule's id. desc is the unique description
		// that removeRows deletes by.
		QCCheckRule rule = new QCCheckRule(0, "CT", "CT01", "Radiology", "Head CT", "OUT", "", "ExamFinished", 30, desc,
				new QCCheckRuleCondition[] { new QCCheckRuleCondition(0, 0, "e:WAIT,0014", "=", "5"),
						new QCCheckRuleCondition(0, 0, "p:0010,0040", "=", "F") });
		int id = rules.addQCCheckRule(rule);
		assertTrue(id > 0);

		QCCheckRule found = rules.getQCCheckRuleByID(id);
		assertEquals("Head CT", found.procedureName);
		assertEquals(30, found.delayTime);
		assertEquals(2, found.qcCheckRuleConditions.length);
		// Conditions read back in the order given, so index 0 is the first one added.
		assertEquals("e:WAIT,0014", found.qcCheckRuleConditions[0].conditionTag);

		// an update replaces the conditions
		found.delayTime = 60;
		found.qcCheckRuleConditions = new QCCheckRuleCondition[] { new QCCheckRuleCondition(0, 0, "m:WAIT,0270", "=", "CT02") };
		// The whole rule that was read back, with its id, is sent along with the new one-item
		// condition list, so the old two conditions are gone afterwards.
		rules.updateQCCheckRule(found);
		found = rules.getQCCheckRuleByID(id);
		assertEquals(60, found.delayTime);
		assertEquals(1, found.qcCheckRuleConditions.length);
		assertEquals("CT02", found.qcCheckRuleConditions[0].conditionValue);

		rules.deleteQCCheckRule(id);
		// a missing rule reads back as an empty rule with id 0
		assertEquals(0, rules.getQCCheckRuleByID(id).qcCheckRuleId);
	}
}
