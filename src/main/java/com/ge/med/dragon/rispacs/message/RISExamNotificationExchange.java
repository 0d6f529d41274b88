/*
 * Sends exam notifications asynchronously. Each valid send starts a new thread, which wraps the
 * exam ID and action type in a RISExamContext, lets RISExamLoader fill it in, and then passes it
 * to the inherited message handlers. No queue is involved, and calling exchange directly does the
 * same work on the caller's thread.
 */
package com.ge.med.dragon.rispacs.message;

import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.loader.IMessageLoader;
import com.ge.med.dragon.rispacs.message.loader.RISExamLoader;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RISExamNotificationExchange extends AbstractMessageExchange<RISExamContext> {

	private static RISExamNotificationExchange instance;

	private IMessageLoader<RISExamContext> messageLoader;

	RISExamNotificationExchange() {
		messageLoader =  new RISExamLoader<RISExamContext>();
	}
	
	public synchronized static RISExamNotificationExchange getInstance() {
		if (instance == null) {
			instance = new RISExamNotificationExchange();
		}
		return instance;
	}
	
	public void send(String examID) {
		this.send(examID, "default");
	}

	public void send(final String examID, final String actType) {
		// Empty IDs and "0" are ignored before any thread is created.
		if (StringUtils.isEmpty(examID) || "0".equals(examID)) {
			return;
		}
		// 启用子线程来完成发送消息
		Thread innerThread = new Thread("RISExamNotificationExchange Inner Thread") {
			@Override
			public void run() {
				exchange(new RISExamContext(examID, actType));
			}
		};
		innerThread.start();
	}

	@Override
	public void exchange(RISExamContext... messages) {
		List<RISExamContext> messageEntityList = Arrays.asList(messages);
		// The loader fills the contexts in place, and the same list is then handed to the
		// handlers.
		messageLoader.loadMessages(messageEntityList);
		handleMessageEntities(messageEntityList);
	}
}
