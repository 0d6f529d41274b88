/*
 * Narrows the candidate list in place to the doctors with the lowest unfinished count from their
 * distribute state, keeping every doctor tied at that count.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则-筛选【未完成报告数】最小的医生
 * <p>
 * Class Name: FindMinUnfinishedCountRule
 * </p>
 * <p>
 * Description: 规则-筛选【未完成报告数】最小的医生
 * </p>
 *
 */
public class FindMinUnfinishedCountRule extends AbstractDecisionRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    int min = 0;
    List<Doctor> minDoctors = new ArrayList<>();
    for (int i = 0; i < doctors.size(); i++) {

      Doctor doc = doctors.get(i);
      int thisCount = doc.getDistributeState().getUnfinishedCount();
      if (0 == i) {
        // Seeding the minimum from the first doctor lets the equal branch collect it; a lower
        // count later clears the earlier ties, so counts 2, 2, 0 keep only the third doctor.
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
    // The list is changed in place, so an empty input stays empty.
    doctors.retainAll(minDoctors);
  }

}
