/*
 * Selects the queued exam contexts that are due to be sent and removes them from the queue. A
 * context is due when it is older than the configured timeout or has been updated more times than
 * allowed. After that pass, if the queue still holds more than its maximum size, the oldest
 * surplus entries are taken too. Both limits are read once at construction and can later be
 * replaced through the setters.
 */
package com.ge.med.dragon.rispacs.message.filter;

import com.ge.med.dragon.rispacs.message.context.MessageQueue;
import com.ge.med.dragon.rispacs.message.context.RISExamJMSContext;
import com.ge.med.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RISExamJMSFilter implements IMessageFilter<RISExamJMSContext> {

	private static final Logger LOGGER = Logger.getLogger(RISExamJMSFilter.class);

	/**
	 * Age limit in milliseconds; falls back to 2000 when the property is missing or not an
	 * integer.
	 */
	private int maxJMSTimeoutMillisecond;
	private int maxJMSUpdateTimes;
	
	public RISExamJMSFilter() {
		initConfiguration();
	}

	@Override
	public List<RISExamJMSContext> filterForSend(MessageQueue<RISExamJMSContext> queue) {
		List<RISExamJMSContext> validatedMessageList = new ArrayList<RISExamJMSContext>();
		List<RISExamJMSContext> messages = queue.getMessages();
		for (int i = 0; i < messages.size(); i++) {
			RISExamJMSContext risJMSEntity = messages.get(i);
			long now = System.currentTimeMillis();
			long createTime = risJMSEntity.getCreateDateTime().getTime();
			// Strictly greater: with a 2000 ms limit, a context created 2500 ms ago is sent, while
			// one created exactly 2000 ms ago stays queued.
			if (now - createTime > maxJMSTimeoutMillisecond) {
				validatedMessageList.add(risJMSEntity);
				queue.remove(risJMSEntity);
			} else if (risJMSEntity.getUpdateTimes() > maxJMSUpdateTimes) { //< Over the max allowed update times
				validatedMessageList.add(risJMSEntity);
				queue.remove(risJMSEntity);
			}
		}
		// Send the oldest messages that exceed the max queue size.
		messages = queue.getMessages();
		int maxMessageCount = queue.getMaxQueueSize();
		if (messages.size() > maxMessageCount) {
			// The head of the list is treated as oldest: with 12 entries left and a maximum of 10,
			// entries 0 and 1 are sent.
			List<RISExamJMSContext> subList = messages.subList(0, messages.size() - maxMessageCount);
			for (RISExamJMSContext message : subList) {
				queue.remove(message);
				validatedMessageList.add(message);
			}
		}
		return validatedMessageList;
	}

	public int getMaxJMSTimeoutMillisecond() {
		return maxJMSTimeoutMillisecond;
	}

	public int getMaxJMSUpdateTimes() {
		return maxJMSUpdateTimes;
	}

	/**
	 * Each property is parsed in its own try block, so a bad value for one falls back to its
	 * default without affecting the other.
	 */
	protected void initConfiguration() {
		try {
			maxJMSTimeoutMillisecond = Integer.parseInt(ConfigUtil.getGlobalPropertyValue("maxJMSTimeoutMillisecond"));
		} catch (Exception e) {
			maxJMSTimeoutMillisecond = 2000;
			LOGGER.error("init maxJMSTimeoutMillisecond error :");
			LOGGER.error(e.getMessage(), e);
		} 
		try {
			maxJMSUpdateTimes = Integer.parseInt(ConfigUtil.getGlobalPropertyValue("maxJMSUpdateTimes"));
		} catch (Exception e) {
			maxJMSUpdateTimes = 10;
			LOGGER.error("init maxJMSUpdateTimes error :");
			LOGGER.error(e.getMessage(), e);
		}
	}

	public void setMaxJMSTimeoutMillisecond(int maxJMSTimeoutMillisecond) {
		this.maxJMSTimeoutMillisecond = maxJMSTimeoutMillisecond;
	}

	public void setMaxJMSUpdateTimes(int maxJMSUpdateTimes) {
		this.maxJMSUpdateTimes = maxJMSUpdateTimes;
	}
}
