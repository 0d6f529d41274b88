/*
 * Holds an action type and its procedure step info object, both fixed at construction; unlike the
 * exam and period contexts, it defines no comparator for merging queued duplicates.
 */
package com.ge.med.dragon.rispacs.message.context;

import com.ge.med.catcorb.ProcedureStepInfoOB;

/**
 * A procedure step change to be published over JMS.
 */
public class RISProcedureStepJMSContext extends MessageContext {

	private final String actType;

	private final ProcedureStepInfoOB procedureStepInfoOB;

	public RISProcedureStepJMSContext(String actType, ProcedureStepInfoOB procedureStepInfoOB) {
		this.actType = actType;
		this.procedureStepInfoOB = procedureStepInfoOB;
	}

	public String getActType() {
		return actType;
	}

	public ProcedureStepInfoOB getProcedureStepInfoOB() {
		return procedureStepInfoOB;
	}

	/**
	 * Leaves out the step info object.
	 */
	@Override
	public String toString() {
		return "RISProcedureStepJMSContext[actType=" + actType + ", message=" + getMessage() + "]";
	}
}
