/*
 * Holds an action type and the procedure info object it applies to, both fixed at construction;
 * the text to send is stored later through the inherited setMessage.
 */
package com.ge.med.dragon.rispacs.message.context;

import com.ge.med.catcorb.ProcedureInfoOB;

/**
 * A procedure change to be published over JMS.
 */
public class RISProcedureJMSContext extends MessageContext {

	private final String actType;

	private final ProcedureInfoOB procedureInfoOB;

	public RISProcedureJMSContext(String actType, ProcedureInfoOB procedureInfoOB) {
		this.actType = actType;
		this.procedureInfoOB = procedureInfoOB;
	}

	public String getActType() {
		return actType;
	}

	public ProcedureInfoOB getProcedureInfoOB() {
		return procedureInfoOB;
	}

	/**
	 * Shows the message as null until a builder has run.
	 */
	@Override
	public String toString() {
		return "RISProcedureJMSContext[actType=" + actType + ", message=" + getMessage() + "]";
	}
}
