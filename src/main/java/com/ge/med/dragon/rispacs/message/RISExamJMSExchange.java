/*
 * Queue-backed message exchange for exam IDs. send turns an exam ID and action type into a
 * RISExamJMSContext and passes it to the inherited exchange. The base class receives its parts
 * from this class: the RISExamIDsInPatientAndOrderLoader, the RISExamJMSFilter, the
 * RISExamJMSBuilder, a MessageQueue ordered by RISExamJMSContext.COMPARATOR, and one
 * RISJMSProcessThread created on first request. initConfiguration must run before the queue is
 * built, because it supplies the count the queue receives.
 */
package com.ge.med.dragon.rispacs.message;

import com.ge.med.dragon.rispacs.message.builder.IMessageBuilder;
import com.ge.med.dragon.rispacs.message.builder.RISExamJMSBuilder;
import com.ge.med.dragon.rispacs.message.context.MessageQueue;
import com.ge.med.dragon.rispacs.message.context.RISExamJMSContext;
import com.ge.med.dragon.rispacs.message.filter.IMessageFilter;
import com.ge.med.dragon.rispacs.message.filter.RISExamJMSFilter;
import com.ge.med.dragon.rispacs.message.handler.RISExamJMSHandler;
import com.ge.med.dragon.rispacs.message.loader.IMessageLoader;
import com.ge.med.dragon.rispacs.message.loader.RISExamIDsInPatientAndOrderLoader;
import com.ge.med.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RISExamJMSExchange extends AbstractQueueMessageExchange<RISExamJMSContext> {

	private static final Logger LOGGER = Logger.getLogger(RISExamJMSExchange.class);

	private static RISExamJMSExchange instance;

	/**
	 * The configured maxJMSCachedMessageCount, or 500 when it cannot be read; it is passed to the
	 * MessageQueue.
	 */
	int maxJMSCachedMessageCount;

	private IMessageLoader<RISExamJMSContext> messageLoader;

	private MessageQueue<RISExamJMSContext> messageQueue;

	private IMessageFilter<RISExamJMSContext> messageFilter;

	private RISJMSProcessThread processThread;

	private IMessageBuilder<RISExamJMSContext> messageBuilder;

	/**
	 * initConfiguration must run first: it sets maxJMSCachedMessageCount before the queue is built
	 * with it, and it also creates the filter.
	 */
	RISExamJMSExchange() {
		initConfiguration();
		addMessageHandler(new RISExamJMSHandler());
		messageBuilder = new RISExamJMSBuilder();
		messageLoader = new RISExamIDsInPatientAndOrderLoader();
		messageQueue = new MessageQueue<RISExamJMSContext>(maxJMSCachedMessageCount, RISExamJMSContext.COMPARATOR);
	}

	protected void initConfiguration() {
		try {
			// A missing property gives parseInt a null, which throws NumberFormatException, as
			// does a value such as "abc"; both fall back to 500.
			this.maxJMSCachedMessageCount = Integer.parseInt(ConfigUtil
					.getGlobalPropertyValue("maxJMSCachedMessageCount"));
		} catch (Exception e) {
			this.maxJMSCachedMessageCount = 500;
			LOGGER.error("init maxJMSCachedMessageCount error :");
			LOGGER.error(e.getMessage(), e);
		}
		this.messageFilter = new RISExamJMSFilter();
	}

	public void send(String examID) {
		send(examID, "default");
	}

	public void send(String examID, String actType) {
		// Empty IDs and the ID "0" are dropped silently, so nothing is queued for them.
		if (StringUtils.isEmpty(examID) || "0".equals(examID)) {
			return;
		}
		this.exchange(new RISExamJMSContext[] { new RISExamJMSContext(examID, actType) });
	}

	/**
	 * Lazy singleton guarded by the class lock, so concurrent first calls create only one
	 * instance.
	 */
	public synchronized static RISExamJMSExchange getInstance() {
		if (instance == null) {
			instance = new RISExamJMSExchange();
		}
		return instance;
	}

	/**
	 * Replaces the shared instance, and every later getInstance returns the replacement.
	 */
	public static synchronized void setInstance(RISExamJMSExchange newInstance) {
		instance = newInstance;
	}

	@Override
	protected IMessageBuilder<RISExamJMSContext> getMessageBuilder() {
		return messageBuilder;
	}

	@Override
	protected IMessageFilter<RISExamJMSContext> getMessageFilter() {
		return messageFilter;
	}

	@Override
	protected IMessageLoader<RISExamJMSContext> getMessageLoader() {
		return messageLoader;
	}

	public MessageQueue<RISExamJMSContext> getMessageQueue() {
		return messageQueue;
	}

	@Override
	protected synchronized RISJMSProcessThread getProcessThread() {
		if (this.processThread == null) {
			this.processThread = new RISJMSProcessThread(this);
		}
		return this.processThread;
	}
}
