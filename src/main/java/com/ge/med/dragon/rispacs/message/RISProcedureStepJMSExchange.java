/*
 * Sends procedure step messages synchronously. send skips null objects and objects with an empty
 * step ID, and wraps the rest in a RISProcedureStepJMSContext. exchange then has
 * RISProcedureStepJMSBuilder build them before the inherited handling runs, which uses the
 * RISProcedureStepJMSHandler registered in the constructor. The singleton is created lazily under
 * the class lock.
 */
package com.ge.med.dragon.rispacs.message;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.dragon.rispacs.message.builder.IMessageBuilder;
import com.ge.med.dragon.rispacs.message.builder.RISProcedureStepJMSBuilder;
import com.ge.med.dragon.rispacs.message.context.RISProcedureStepJMSContext;
import com.ge.med.dragon.rispacs.message.handler.RISProcedureStepJMSHandler;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RISProcedureStepJMSExchange extends AbstractMessageExchange<RISProcedureStepJMSContext> {

	private static final Logger LOGGER = Logger.getLogger(RISProcedureStepJMSExchange.class);

	private static RISProcedureStepJMSExchange instance;

	private IMessageBuilder<RISProcedureStepJMSContext> messageBuilder;

	RISProcedureStepJMSExchange() {
		addMessageHandler(new RISProcedureStepJMSHandler());
		messageBuilder = new RISProcedureStepJMSBuilder();
	}

	public synchronized static RISProcedureStepJMSExchange getInstance() {
		if (instance == null) {
			instance = new RISProcedureStepJMSExchange();
		}
		return instance;
	}

	public void send(ProcedureStepInfoOB proObj) {
		this.send("default", proObj);
	}

	public void send(String actType, ProcedureStepInfoOB proObj) {
		// Both a null object and an empty procedure step ID stop the send, so no context is built
		// for them.
		if (proObj == null || StringUtils.isEmpty(proObj.getProcedureStepId())) {
			return;
		}
		try {
			this.exchange(new RISProcedureStepJMSContext(actType, proObj));
		} catch (MessageExchangeException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void exchange(RISProcedureStepJMSContext... messages) {
		// Arrays.asList gives a fixed-size view of the varargs array, and the builder and the
		// handlers share that same list.
		List<RISProcedureStepJMSContext> messageEntityList = Arrays.asList(messages);
		messageBuilder.buildMessage(messageEntityList);
		handleMessageEntities(messageEntityList);
	}
}
