package com.ge.med.dragon.rispacs.message;

import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Base of the message exchanges: keeps the registered handlers and hands each batch of messages to
 * all of them, in the order they were added.
 */
public abstract class AbstractMessageExchange<T> {

	private static final Logger LOGGER = Logger.getLogger(AbstractMessageExchange.class);

	/**
	 * Handlers are added at startup while messages may already be flowing on other threads, so the
	 * list is copied on write and iterated without locking.
	 */
	private final List<IMessageHandler<T>> messageHandlers = new CopyOnWriteArrayList<IMessageHandler<T>>();

	public void addMessageHandler(IMessageHandler<T> messageHandler) {
		// A null handler is dropped here, so the loop in handleMessageEntities never meets a null
		// handler.
		if (messageHandler != null) {
			messageHandlers.add(messageHandler);
		}
	}

	public abstract void exchange(T... messages);

	/**
	 * Every handler gets the batch, even when an earlier one fails; the first failure is rethrown
	 * after all handlers have run, so a caller that keeps unsent messages can see it.
	 */
	public void handleMessageEntities(List<T> messageEntityList) {
		RuntimeException firstFailure = null;
		// The copy-on-write iterator walks a snapshot, so a handler added during this loop first
		// gets the next batch.
		for (IMessageHandler<T> handler : messageHandlers) {
			try {
				handler.handleMessage(messageEntityList);
			} catch (RuntimeException e) {
				LOGGER.error("Message handler " + handler.getClass().getName() + " failed: " + e.getMessage(), e);
				// Only the first failure is kept for rethrowing; later failures are only logged.
				if (firstFailure == null) {
					firstFailure = e;
				}
			}
		}
		if (firstFailure != null) {
			throw firstFailure;
		}
	}
}
