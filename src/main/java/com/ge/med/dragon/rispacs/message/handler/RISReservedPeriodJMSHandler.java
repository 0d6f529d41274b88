/*
 * Publishes reserved period contexts to the "risreservedperiodchange" topic, sending each
 * context's message text unchanged as the body.
 */
package com.ge.med.dragon.rispacs.message.handler;

import com.ge.med.dragon.rispacs.message.context.RISReservedPeriodContext;

public class RISReservedPeriodJMSHandler extends AbstractJMSMessageHandler<RISReservedPeriodContext> {

	public RISReservedPeriodJMSHandler() {
		super("risreservedperiodchange");
	}

	@Override
	protected String getJMSMessage(RISReservedPeriodContext t) {
		return t.getMessage();
	}

}
