/*
 * Leaves the candidate list unchanged only when the order's OwnerID parses to a positive number,
 * and empties it otherwise; it never removes individual doctors.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.List;

/**
 * 规则-筛选【是否超时】的医生<br/>
 * 仅过滤，求交集
 * <p>
 * Class Name: VerifyOvertimeRule
 * </p>
 * <p>
 * Description: 规则-筛选【是否超时】的医生
 * </p>
 *
 */
public class VerifyOvertimeRule extends AbstractFilterRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    String ownerId = reportOrder.getValueByKey("OwnerID");
    // Null, empty, "0" and "-3" all clear the list; a non-numeric value throws
    // NumberFormatException from parseInt.
    if (null == ownerId || "".equals(ownerId)) {
      doctors.clear();
    } else {
      // 无有效的原负责医生时不分配
      if (0 >= Integer.parseInt(ownerId)) {
        doctors.clear();
      }
    }
  }

}
