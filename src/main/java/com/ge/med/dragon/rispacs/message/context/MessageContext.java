package com.ge.med.dragon.rispacs.message.context;

import java.util.Date;

/**
 * Base of the message contexts: the text built for the message, and for queued messages the time
 * the message was first queued and how often it was queued again while waiting.
 */
public abstract class MessageContext {

	private String message;

	/**
	 * Stamped when the context is made. A later equal message is dropped by the queue, so the
	 * waiting one keeps its first time.
	 */
	private final Date createDateTime = new Date();

	private int updateTimes;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getCreateDateTime() {
		return createDateTime;
	}

	public int getUpdateTimes() {
		return updateTimes;
	}

	/**
	 * Called by the queue when the same message is queued again before it was sent.
	 */
	void increaseUpdateTimes() {
		// Package-private so only the queue counts updates. The queue calls it while holding its
		// own lock.
		updateTimes++;
	}
}
