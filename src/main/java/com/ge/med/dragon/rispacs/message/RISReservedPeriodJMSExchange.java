/*
 * Queue-backed exchange for reserved schedule periods. send wraps a ReserveSchedulePeriod and an
 * action in a RISReservedPeriodContext and passes it to the inherited exchange. The base class
 * receives a RISReservedPeriodJMSBuilder, a MessageQueue ordered by
 * RISReservedPeriodContext.COMPARATOR, and a lazily created RISJMSProcessThread; it receives null
 * for both filter and loader. After the inherited handling, each handled context is removed from
 * this exchange's queue.
 */
package com.ge.med.dragon.rispacs.message;

import com.ge.med.dragon.rispacs.message.builder.IMessageBuilder;
import com.ge.med.dragon.rispacs.message.builder.RISReservedPeriodJMSBuilder;
import com.ge.med.dragon.rispacs.message.context.MessageQueue;
import com.ge.med.dragon.rispacs.message.context.RISReservedPeriodContext;
import com.ge.med.dragon.rispacs.message.filter.IMessageFilter;
import com.ge.med.dragon.rispacs.message.handler.RISReservedPeriodJMSHandler;
import com.ge.med.dragon.rispacs.message.loader.IMessageLoader;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.ReserveSchedulePeriod;
import com.ge.med.util.ConfigUtil;

import java.util.List;

import org.apache.log4j.Logger;

public final class RISReservedPeriodJMSExchange extends AbstractQueueMessageExchange<RISReservedPeriodContext> {

	private static final Logger LOGGER = Logger.getLogger(RISReservedPeriodJMSExchange.class);

	/**
	 * Static fields initialize in textual order, so LOGGER is already set when this eager
	 * constructor runs; placing this line above LOGGER would make the error logging in
	 * initConfiguration use a null logger.
	 */
	private static final RISReservedPeriodJMSExchange INSTANCE = new RISReservedPeriodJMSExchange();

	private MessageQueue<RISReservedPeriodContext> messageQueue;

	private IMessageBuilder<RISReservedPeriodContext> messageBuilder;

	private Thread processThread;

	private int maxJMSCachedMessageCount;

	private RISReservedPeriodJMSExchange() {
		// This must run before the queue is built, because it sets the count the queue receives.
		initConfiguration();
		addMessageHandler(new RISReservedPeriodJMSHandler());
		messageBuilder = new RISReservedPeriodJMSBuilder();
		messageQueue = new MessageQueue<RISReservedPeriodContext>(maxJMSCachedMessageCount,
				RISReservedPeriodContext.COMPARATOR);
	}

	public static RISReservedPeriodJMSExchange getInstance() {
		return INSTANCE;
	}

	public void send(ReserveSchedulePeriod period, String action) {
		// Unlike the exam exchanges, send does not check its arguments, so a null period or action
		// is still wrapped and exchanged.
		this.exchange(new RISReservedPeriodContext[] { new RISReservedPeriodContext(period, action) });
	}

	public MessageQueue<RISReservedPeriodContext> getMessageQueue() {
		return messageQueue;
	}

	@Override
	protected synchronized Thread getProcessThread() {
		if (this.processThread == null) {
			this.processThread = new RISJMSProcessThread(this);
		}
		return this.processThread;
	}

	@Override
	protected IMessageBuilder<RISReservedPeriodContext> getMessageBuilder() {
		return messageBuilder;
	}

	@Override
	protected IMessageFilter<RISReservedPeriodContext> getMessageFilter() {
		return null;
	}

	@Override
	protected IMessageLoader<RISReservedPeriodContext> getMessageLoader() {
		return null;
	}

	@Override
	public void handleMessageEntities(List<RISReservedPeriodContext> messageEntityList) {
		// Removal happens only after the base handling returns, so contexts stay queued while they
		// are handled. If the base handling throws, the loop never runs and the contexts stay in
		// the queue.
		super.handleMessageEntities(messageEntityList);
		// 处理完成后从队列中移除已处理的消息
		for (RISReservedPeriodContext context : messageEntityList) {
			getMessageQueue().remove(context);
		}
	}

	private void initConfiguration() {
		try {
			// A missing or unparsable maxJMSCachedMessageCount falls back to 500, with the error
			// logged.
			this.maxJMSCachedMessageCount = Integer.parseInt(ConfigUtil
					.getGlobalPropertyValue("maxJMSCachedMessageCount"));
		} catch (Exception e) {
			this.maxJMSCachedMessageCount = 500;
			LOGGER.error("init maxJMSCachedMessageCount error :");
			LOGGER.error(e.getMessage(), e);
		}
	}
}
