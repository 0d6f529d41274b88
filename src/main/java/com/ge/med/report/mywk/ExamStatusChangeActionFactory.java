/*
 * Hands out the worklist-integrated status change action when MyWlConfig reports integration, and
 * the do-nothing default otherwise; the setting is re-read on every call.
 */
package com.ge.med.report.mywk;

import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.report.IExamStatusChangeAction;

public class ExamStatusChangeActionFactory {

	public static IExamStatusChangeAction genearateActionInstance() {
		if (MyWlConfig.isIntegWithMyWl()) {
			return new ImplMywkExamStatusChangeAction();
		} else {
			return new ImplDefaultExamStatusChangeAction();
		}
	}

}
