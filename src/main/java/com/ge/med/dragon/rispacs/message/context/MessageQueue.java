package com.ge.med.dragon.rispacs.message.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Messages waiting to be sent, oldest first. A message the comparator finds equal to one already
 * waiting is not queued twice: the waiting one counts one more update instead. The queue itself
 * never refuses a message; its maximum size is for the filter, which sends the oldest messages
 * once the queue grows past it.
 */
public class MessageQueue<T extends MessageContext> {

	private final LinkedList<T> messages = new LinkedList<T>();

	private final int maxQueueSize;

	private final Comparator<T> comparator;

	public MessageQueue(int maxQueueSize, Comparator<T> comparator) {
		this.maxQueueSize = maxQueueSize;
		this.comparator = comparator;
	}

	public synchronized void add(T message) {
		// Each add scans every waiting message, so its cost grows with the queue length.
		for (T waiting : messages) {
			// Sameness is decided by the comparator, not by equals. Two different objects that
			// compare as 0 are merged into one.
			if (comparator.compare(waiting, message) == 0) {
				waiting.increaseUpdateTimes();
				return;
			}
		}
		// New messages go last, which keeps the list oldest first.
		messages.addLast(message);
	}

	/**
	 * A copy, oldest first, so callers may remove from the queue while walking it.
	 */
	public synchronized List<T> getMessages() {
		return new ArrayList<T>(messages);
	}

	/**
	 * Removes exactly this message object, not one that only compares equal to it.
	 */
	public synchronized boolean remove(T message) {
		for (Iterator<T> it = messages.iterator(); it.hasNext();) {
			if (it.next() == message) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs no lock: the field is final and set in the constructor.
	 */
	public int getMaxQueueSize() {
		return maxQueueSize;
	}
}
