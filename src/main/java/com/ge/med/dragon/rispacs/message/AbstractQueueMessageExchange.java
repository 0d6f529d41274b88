package com.ge.med.dragon.rispacs.message;

import com.ge.med.dragon.rispacs.message.builder.IMessageBuilder;
import com.ge.med.dragon.rispacs.message.context.MessageContext;
import com.ge.med.dragon.rispacs.message.context.MessageQueue;
import com.ge.med.dragon.rispacs.message.filter.IMessageFilter;
import com.ge.med.dragon.rispacs.message.loader.IMessageLoader;

import java.util.List;

/**
 * Exchange that does not send at once: exchange only queues the messages, and a background
 * process thread calls processQueueMessages to filter, load, build and hand them on.
 */
public abstract class AbstractQueueMessageExchange<T extends MessageContext> extends AbstractMessageExchange<T> {

	protected abstract IMessageBuilder<T> getMessageBuilder();

	/**
	 * Null means every queued message is sent on the next pass and the subclass removes it from
	 * the queue itself.
	 */
	protected abstract IMessageFilter<T> getMessageFilter();

	/**
	 * Null means the messages already carry their data.
	 */
	protected abstract IMessageLoader<T> getMessageLoader();

	public abstract MessageQueue<T> getMessageQueue();

	protected abstract Thread getProcessThread();

	@Override
	public void exchange(T... messages) {
		MessageQueue<T> queue = getMessageQueue();
		// An incoming message equal to one already waiting only raises that message's update
		// count.
		for (T message : messages) {
			queue.add(message);
		}
		// Called on every exchange, but it starts the thread only once. The messages are queued
		// before the start, so the thread finds them waiting.
		startProcessThread();
	}

	/**
	 * Sends what is due now: the filter picks (and takes out of the queue) the messages to send,
	 * then they are loaded, built and handed to the handlers.
	 */
	public void processQueueMessages() {
		List<T> messages;
		IMessageFilter<T> filter = getMessageFilter();
		if (filter != null) {
			messages = filter.filterForSend(getMessageQueue());
		} else {
			// The copy is a snapshot, so the subclass removing these messages from the queue later
			// does not change this batch.
			messages = getMessageQueue().getMessages();
		}
		// An empty batch stops here, so the loader, builder and handlers are never called with an
		// empty list.
		if (messages.isEmpty()) {
			return;
		}
		IMessageLoader<T> loader = getMessageLoader();
		if (loader != null) {
			loader.loadMessages(messages);
		}
		// Runs after loading so the builder sees the filled contexts. Its return value is not
		// used; the text is read from the contexts.
		getMessageBuilder().buildMessage(messages);
		handleMessageEntities(messages);
	}

	/**
	 * The process thread is started by the first message, once; it runs as a daemon so it never
	 * keeps the server from stopping.
	 */
	private synchronized void startProcessThread() {
		Thread processThread = getProcessThread();
		// Only a thread that was never started is started. A running or ended thread is left
		// alone, so an ended process thread is not started again.
		if (processThread.getState() == Thread.State.NEW) {
			// Must come before start(); Java rejects setDaemon on a started thread.
			processThread.setDaemon(true);
			processThread.start();
		}
	}
}
