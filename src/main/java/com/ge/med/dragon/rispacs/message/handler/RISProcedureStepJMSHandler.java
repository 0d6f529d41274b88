/*
 * Publishes procedure step contexts to the "risprocedurestep" topic, sending each context's
 * message text unchanged as the body.
 */
package com.ge.med.dragon.rispacs.message.handler;

import com.ge.med.dragon.rispacs.message.context.RISProcedureStepJMSContext;

public class RISProcedureStepJMSHandler extends AbstractJMSMessageHandler<RISProcedureStepJMSContext> {

	public RISProcedureStepJMSHandler() {
		super("risprocedurestep");
	}

	@Override
	protected String getJMSMessage(RISProcedureStepJMSContext t) {
		return t.getMessage();
	}

}
