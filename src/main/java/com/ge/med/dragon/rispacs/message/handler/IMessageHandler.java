package com.ge.med.dragon.rispacs.message.handler;

import java.util.List;

/**
 * Receives the messages of an exchange, one batch per call. Handlers are created through their
 * no-argument constructor when they are named in the extension configuration.
 */
public interface IMessageHandler<T> {

	/**
	 * A RuntimeException thrown here does not stop the other handlers; the exchange rethrows it
	 * after all have run.
	 */
	void handleMessage(List<T> messageEntityList);
}
