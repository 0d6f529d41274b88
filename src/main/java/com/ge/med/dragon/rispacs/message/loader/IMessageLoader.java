package com.ge.med.dragon.rispacs.message.loader;

import java.util.List;

/**
 * Fills message contexts with the data they carry, in place; returns what it was given.
 */
public interface IMessageLoader<T> {

	/**
	 * The queue exchange ignores the returned list and keeps using the contexts it passed in.
	 */
	List<T> loadMessages(List<T> messageObjectList);

	T loadMessages(T messageObject);
}
