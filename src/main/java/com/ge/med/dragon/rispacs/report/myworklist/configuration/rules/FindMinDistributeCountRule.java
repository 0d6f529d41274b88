/*
 * Narrows the candidate list in place to the doctors whose distributed count, read from each
 * doctor's distribute state, equals the smallest count in the list; every tie is kept and an empty
 * list stays empty.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则-筛选【已分配报告数】最小的医生
 * <p>
 * Class Name: FindMinDistributeCountRule
 * </p>
 * <p>
 * Description: 规则-筛选【已分配报告数】最小的医生
 * </p>
 */
public class FindMinDistributeCountRule extends AbstractDecisionRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    int min = 0;
    List<Doctor> minDoctors = new ArrayList<>();
    for (int i = 0; i < doctors.size(); i++) {
      Doctor doc = doctors.get(i);
      int thisCount = doc.getDistributeState().getDistributedCount();
      if (0 == i) {
        // The first doctor seeds the minimum, so the equal branch then collects it; for counts 3,
        // 1, 1, 2 the lower 1 clears the 3 and the two doctors with 1 remain.
        min = thisCount;
      }
      if (thisCount < min) {
        minDoctors.clear();
        minDoctors.add(doc);
        min = thisCount;
      } else if (thisCount == min) {
        minDoctors.add(doc);
      }
    }
    // retainAll matches by equals, so the caller's list is trimmed in place and keeps its order.
    doctors.retainAll(minDoctors);
  }

}
