package com.ge.med.dragon.rispacs.message.builder;

import java.util.List;

/**
 * Turns each message context into the text that is sent, stored back on the context; returns the
 * list it was given.
 */
public interface IMessageBuilder<T> {

	/**
	 * The queue exchange ignores the returned list and reads each context's message instead.
	 */
	List<T> buildMessage(List<T> messageObjectList);
}
