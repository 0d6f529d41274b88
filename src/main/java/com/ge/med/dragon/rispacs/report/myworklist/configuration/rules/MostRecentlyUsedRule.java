/*
 * Narrows the candidate list in place to the doctors whose last distribute time is the latest,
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
 * 规则-筛选【最离最近分配时间】最近的医生
 * <p>
 * Class Name: MostRecentlyUsedRule
 * </p>
 * <p>
 * Description: 规则-筛选【最离最近分配时间】最近的医生
 * </p>
 *
 */
public class MostRecentlyUsedRule extends AbstractDecisionRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    // 【离当前时间】最近的时间
    Date nearestDate = new Date();
    List<Doctor> nearestDoctors = new ArrayList<>();
    for (int i = 0; i < doctors.size(); i++) {
      Doctor doc = doctors.get(i);
      Date thisDate = doc.getDistributeState().getLastDistributeTime();
      if (0 == i) {
        // The first doctor's time replaces the current-time initial value before any comparison;
        // with times 8:00, 9:00, 9:00 the later doctor clears the first and both 9:00 doctors
        // remain.
        nearestDate = thisDate;
      }
      if (thisDate.after(nearestDate)) {
        nearestDoctors.clear();
        nearestDoctors.add(doc);
        nearestDate = thisDate;
      } else if (thisDate.equals(nearestDate)) {
        nearestDoctors.add(doc);
      }
    }
    // An empty input leaves the list empty.
    doctors.retainAll(nearestDoctors);
  }

}
