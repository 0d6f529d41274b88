/*
 * Narrows the candidate list in place to the doctors whose last distribute time is the earliest,
 * keeping every doctor that shares exactly that time.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 规则-筛选【最离最近分配时间】最远的医生
 * <p>
 * Class Name: LeastRecentlyUsedRule
 * </p>
 * <p>
 * Description: 规则-筛选【最离最近分配时间】最远的医生
 * </p>
 *
 */
public class LeastRecentlyUsedRule extends AbstractDecisionRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    // 【离当前时间】最远的时间
    Date farthestDate = new Date();
    List<Doctor> minDoctors = new ArrayList<>();
    for (int i = 0; i < doctors.size(); i++) {
      Doctor doc = doctors.get(i);
      Date thisDate = doc.getDistributeState().getLastDistributeTime();
      if (0 == i) {
        // The current-time initial value is replaced by the first doctor's time before any
        // comparison, so it never affects the result; with times 9:00, 8:00, 8:00 the two 8:00
        // doctors remain.
        farthestDate = thisDate;
      }
      if (thisDate.before(farthestDate)) {
        minDoctors.clear();
        minDoctors.add(doc);
        farthestDate = thisDate;
      } else if (thisDate.equals(farthestDate)) {
        minDoctors.add(doc);
      }
    }
    // An empty input leaves the list empty.
    doctors.retainAll(minDoctors);
  }

}
