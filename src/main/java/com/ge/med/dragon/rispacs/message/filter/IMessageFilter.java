package com.ge.med.dragon.rispacs.message.filter;

import com.ge.med.dragon.rispacs.message.context.MessageContext;
import com.ge.med.dragon.rispacs.message.context.MessageQueue;

import java.util.List;

/**
 * Picks the queued messages that are due to be sent now and takes them out of the queue.
 */
public interface IMessageFilter<T extends MessageContext> {

	/**
	 * Must return an empty list, not null, when nothing is due; the caller calls isEmpty on the
	 * result.
	 */
	List<T> filterForSend(MessageQueue<T> queue);
}
