/*
 * Tests RISExamNotificationExchange on its own by using reflection to replace the DAO inside its
 * private messageLoader. The new DAO answers from a fixed table of exam ID and status rows. Sent
 * exam IDs become contexts that reach the handlers off the test thread, so RecordingHandler counts
 * down a latch the tests wait on. One test shows that a throwing handler does not stop later
 * handlers and that each handler gets the same context. The other shows that null, empty and "0"
 * IDs are dropped.
 */
package com.ge.med.dragon.rispacs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.dragon.rispacs.message.loader.RISExamDAO;
import com.ge.med.dragon.rispacs.message.loader.RISExamLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RISExamNotificationExchangeTest {

	@Test
	public void examStatusChangeReachesEveryHandler() throws Exception {
		RISExamNotificationExchange exchange = exchangeWithExams(new String[][] { { "12", "2" } });
		RecordingHandler first = new RecordingHandler();
		RecordingHandler last = new RecordingHandler();
		exchange.addMessageHandler(first);
		// This handler sits between the two recorders, so the last one only receives the change if
		// the exchange carries on after a handler throws.
		exchange.addMessageHandler(new IMessageHandler<RISExamContext>() {
			public void handleMessage(List<RISExamContext> messageEntityList) {
				throw new IllegalStateException("a broken extension handler");
			}
		});
		exchange.addMessageHandler(last);

		exchange.send("12", "arrived");

		// Delivery happens off the test thread, so the test waits on the latch for up to 10
		// seconds.
		assertTrue(last.arrived.await(10, TimeUnit.SECONDS));
		RISExamContext change = last.received.get(0);
		assertEquals("12", change.getExamID());
		assertEquals("arrived", change.getActionType());
		assertEquals("2", change.getExamData().get("e:WAIT,0014"));
		// assertSame, not assertEquals: both handlers must be given the identical context
		// instance.
		assertSame(change, first.received.get(0));
	}

	@Test
	public void emptyAndZeroExamIDsAreNotSent() throws Exception {
		RISExamNotificationExchange exchange = exchangeWithExams(new String[][] { { "12", "3" } });
		RecordingHandler handler = new RecordingHandler();
		exchange.addMessageHandler(handler);

		// The three invalid IDs are sent before the valid one; if any were delivered, the count
		// below would exceed one.
		exchange.send(null);
		exchange.send("");
		exchange.send("0");
		exchange.send("12");

		assertTrue(handler.arrived.await(10, TimeUnit.SECONDS));
		// A short pause lets any late delivery arrive before the size is checked.
		Thread.sleep(200);
		assertEquals(1, handler.received.size());
		assertEquals("12", handler.received.get(0).getExamID());
		// The one-argument send gives the action type "default".
		assertEquals("default", handler.received.get(0).getActionType());
	}

	/**
	 * An exchange whose loader reads the exam rows (exam ID, exam status) given here instead of
	 * asking the search engine.
	 */
	private RISExamNotificationExchange exchangeWithExams(final String[][] rows) throws Exception {
		RISExamNotificationExchange exchange = new RISExamNotificationExchange();
		// Reflection reaches the private messageLoader field so its DAO can be swapped.
		Field loaderField = RISExamNotificationExchange.class.getDeclaredField("messageLoader");
		loaderField.setAccessible(true);
		((RISExamLoader<?>) loaderField.get(exchange)).setRisJMSDAO(new RISExamDAO() {
			@Override
			public List<String> getTagList() {
				// The columns of each row follow this tag list: exam ID under e:WAIT,0004, status
				// under e:WAIT,0014.
				return Arrays.asList("e:WAIT,0004", "e:WAIT,0014");
			}

			@Override
			public String[][] searchExamDataByExamIDs(List<? extends RISExamContext> contexts) {
				List<String[]> found = new ArrayList<String[]>();
				for (String[] row : rows) {
					for (RISExamContext context : contexts) {
						if (row[0].equals(context.getExamID())) {
							found.add(row);
						}
					}
				}
				return found.toArray(new String[found.size()][]);
			}
		});
		return exchange;
	}

	private static class RecordingHandler implements IMessageHandler<RISExamContext> {
		/**
		 * A copy-on-write list, since it is filled on the exchange's thread and read on the test
		 * thread.
		 */
		final List<RISExamContext> received = new CopyOnWriteArrayList<RISExamContext>();
		/**
		 * Opens on the first call only; later calls just add to the list.
		 */
		final CountDownLatch arrived = new CountDownLatch(1);

		public void handleMessage(List<RISExamContext> messageEntityList) {
			received.addAll(messageEntityList);
			arrived.countDown();
		}
	}
}
