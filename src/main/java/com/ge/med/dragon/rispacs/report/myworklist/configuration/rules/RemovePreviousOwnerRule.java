/*
 * Removes from the candidates the doctor whose person ID equals the order's current OwnerID.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.Iterator;
import java.util.List;

/**
 * 规则-刚把检测报告交给当前医生，现在又要把报告交给同样的医生
 * <p>
 * Class Name: RemovePreviousOwnerRule
 * </p>
 * <p>
 * Description: 规则-刚把检测报告交给当前医生，现在又要把报告交给同样的医生
 * </p>
 *
 */
public class RemovePreviousOwnerRule extends AbstractFilterRule {

  @Override
  public void process(ReportOrder reportOrder, List<Doctor> doctors) {

    String ownerId = reportOrder.getValueByKey("OwnerID");
    // A null or empty OwnerID leaves the list untouched; a non-numeric value makes parseInt throw
    // NumberFormatException.
    if (null == ownerId || "".equals(ownerId)) {
      return;
    }
    int preOwnerId = Integer.parseInt(ownerId);
    Iterator<Doctor> iterator = doctors.iterator();
    while (iterator.hasNext()) {
      Doctor doctor = iterator.next();
      // Every matching entry is removed, so OwnerID "12" drops any candidate with person ID 12.
      if (preOwnerId == doctor.getPersonId()) {
        iterator.remove();
      }
    }
  }

}
