/*
 * Sends procedure messages synchronously on the caller's thread. send wraps a ProcedureInfoOB and
 * its action type in a RISProcedureJMSContext. exchange has RISProcedureJMSBuilder build the
 * message and then passes the list to the RISProcedureJMSHandler registered in the constructor.
 */
package com.ge.med.dragon.rispacs.message;

import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.dragon.rispacs.message.builder.IMessageBuilder;
import com.ge.med.dragon.rispacs.message.builder.RISProcedureJMSBuilder;
import com.ge.med.dragon.rispacs.message.context.RISProcedureJMSContext;
import com.ge.med.dragon.rispacs.message.handler.RISProcedureJMSHandler;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.List;

import org.apache.log4j.Logger;

public class RISProcedureJMSExchange extends AbstractMessageExchange<RISProcedureJMSContext> {

	private static final Logger LOGGER = Logger.getLogger(RISProcedureJMSExchange.class);

	private static RISProcedureJMSExchange instance;

	private IMessageBuilder<RISProcedureJMSContext> messageBuilder;

	RISProcedureJMSExchange() {
		addMessageHandler(new RISProcedureJMSHandler());
		messageBuilder = new RISProcedureJMSBuilder();
	}

	public static RISProcedureJMSExchange getInstance() {
		if (instance == null) {
			instance = new RISProcedureJMSExchange();
		}
		return instance;
	}

	/**
	 * The argument order is the action type first, then the object, unlike the exam exchanges,
	 * which take the ID first.
	 */
	public void send(ProcedureInfoOB proObj) {
		this.send("default", proObj);
	}

	public void send(String actType, ProcedureInfoOB proObj) {
		// A null procedure is dropped without logging.
		if (proObj == null) {
			return;
		}
		try {
			this.exchange(new RISProcedureJMSContext(actType, proObj));
		} catch (MessageExchangeException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void exchange(RISProcedureJMSContext... messages) {
		List<RISProcedureJMSContext> messageEntityList = Arrays.asList(messages);
		// The builder works on the contexts in place before the handlers see the same list.
		messageBuilder.buildMessage(messageEntityList);
		handleMessageEntities(messageEntityList);
	}
}
