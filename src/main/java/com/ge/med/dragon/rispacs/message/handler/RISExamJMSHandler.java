/*
 * Publishes exam contexts to the "examchange" topic, using each context's own message text as the
 * body.
 */
package com.ge.med.dragon.rispacs.message.handler;

import com.ge.med.dragon.rispacs.message.context.RISExamJMSContext;

public class RISExamJMSHandler extends AbstractJMSMessageHandler<RISExamJMSContext> {

	public RISExamJMSHandler() {
		super("examchange");
	}

	@Override
	protected String getJMSMessage(RISExamJMSContext t) {
		return t.getMessage();
	}

}
