/*
 * Hands the filtering to one of three same-order rules, chosen from the configured
 * distribute-same-order type. The order and the caller's doctor list are passed straight through,
 * so the chosen rule edits that same list.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.sameorder.ImplEmptySameOrderRule;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.sameorder.ImplKeepSameOrderIDRule;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.sameorder.ImplKeepSamePatientModalityTypeRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.List;

/**
 * 规则-同一订单分配给固定医生
 * <p>
 * Class Name: KeepSameOrderRule
 * </p>
 * <p>
 * Description: 规则-同一订单分配给固定医生
 * </p>
 *
 */
public class KeepSameOrderRule extends AbstractFilterRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    // The configured type is read again on every call and a new delegate is built each time.
    AbstractFilterRule rule = generateSameOrderRule();
    rule.process(reportOrder, doctors);
  }

  private AbstractFilterRule generateSameOrderRule() {

    // Type 1 selects ImplKeepSameOrderIDRule and type 2 selects
    // ImplKeepSamePatientModalityTypeRule; any other value falls back to ImplEmptySameOrderRule.
    if (1 == MyWlConfig.getDistributeSameOrderType()) {
      return new ImplKeepSameOrderIDRule();
    }
    if (2 == MyWlConfig.getDistributeSameOrderType()) {
      return new ImplKeepSamePatientModalityTypeRule();
    }

    return new ImplEmptySameOrderRule();

  }

}
