/*
 * Filter rule that ignores the order and removes every candidate doctor.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.sameorder;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.List;

public class ImplEmptySameOrderRule extends AbstractFilterRule {

	@Override
	public void process(final ReportOrder reportOrder, final List<Doctor> doctors) {
		// The caller's list is emptied in place, so no doctor passes this rule.
		doctors.clear();
	}

}
