/*
 * Background loop that waits a configured number of milliseconds and then asks its exchange to
 * process queued messages, again and again. It catches Throwable on every pass, so an interrupt or
 * any failure is logged and the loop goes on; the thread has no exit path.
 */
package com.ge.med.dragon.rispacs.message;

import com.ge.med.util.ConfigUtil;

import org.apache.log4j.Logger;

public class RISJMSProcessThread extends Thread {
	private static final Logger LOGGER = Logger.getLogger(RISJMSProcessThread.class);

	long jmsSendThreadSleepMillisecond;

	private AbstractQueueMessageExchange messageExchange;

	public RISJMSProcessThread(AbstractQueueMessageExchange messageExchange) {
		initConfiguration();
		this.messageExchange = messageExchange;
	}

	protected void initConfiguration() {
		try {
			// A missing or non-numeric value falls back to a 200 ms pause between passes.
			jmsSendThreadSleepMillisecond = Integer.parseInt(ConfigUtil
					.getGlobalPropertyValue("jmsSendThreadSleepMillisecond"));
		} catch (Exception e) {
			jmsSendThreadSleepMillisecond = 200;
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(jmsSendThreadSleepMillisecond);
				messageExchange.processQueueMessages();
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
}
