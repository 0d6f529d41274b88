/*
 * Publishes procedure contexts to the "risprocedure" topic, sending each context's message text
 * unchanged as the body.
 */
package com.ge.med.dragon.rispacs.message.handler;

import com.ge.med.dragon.rispacs.message.context.RISProcedureJMSContext;

public class RISProcedureJMSHandler extends AbstractJMSMessageHandler<RISProcedureJMSContext> {

	public RISProcedureJMSHandler() {
		super("risprocedure");
	}

	@Override
	protected String getJMSMessage(RISProcedureJMSContext t) {
		return t.getMessage();
	}

}
