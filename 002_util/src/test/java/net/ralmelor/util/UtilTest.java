/*
 * Checks the util package's collections and property map. The checks cover the resettable queue's
 * enable, shutdown and drain rules and TimedMap's expiry with its after-delete callback. They also
 * cover the lifetimes in TimedSet and TimedConcurrentLinkedQueue, and ciPropMap's case-blind keys
 * with typed defaults. The timing tests use lifetimes of a few hundred milliseconds and sleep
 * across them, so each assertion turns on which entries have outlived their lifetime.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class UtilTest
{
	static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		// Polls every 20 ms and fails with "timed out" after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}


	@Nested
	class ResetableBlockingQueueTest
	{
		@Test
		void disabledQueueRefusesOffersAndPollsNothing()
		{
			// A queue built with false starts disabled: offers are refused and poll gives null.
			ResetableBlockingQueue<String> q = new ResetableBlockingQueue<>(false);
			assertFalse(q.offer("a"));
			assertNull(q.poll());
		}


		@Test
		void enableOnLiveQueuePutsItemsAheadInOrder()
		{
			ResetableBlockingQueue<String> q = new ResetableBlockingQueue<>();
			q.offer("old");
			// On a live queue, enable puts the items it is given ahead of those already queued, in
			// the given order, so four come out: a, b, c, old.
			q.enable("a", "b", "c");
			List<String> out = new ArrayList<>();
			assertEquals(4, q.drainTo(out));
			assertEquals(List.of("a", "b", "c", "old"), out);
		}


		@Test
		void shutdownWakesEveryTakeWithNullAndStaysShut() throws Exception
		{
			ResetableBlockingQueue<String> q = new ResetableBlockingQueue<>();
			List<CompletableFuture<String>> taken = new ArrayList<>();
			for (int i = 0; i < 2; i++)
				taken.add(CompletableFuture.supplyAsync(() ->
				{
					try
					{
						// Returning "interrupted" makes an interrupt fail the null check below
						// instead of passing as a wake-up.
						return q.take();
					}
					catch (InterruptedException ex)
					{
						return "interrupted";
					}
				}, MiscTools.threadPerTaskExecSvc));
			// The pause gives both takers time to block before shutdown.
			Thread.sleep(100);
			assertTrue(q.shutdown());
			for (CompletableFuture<String> take : taken)
				assertNull(take.get(5, TimeUnit.SECONDS));
			// After shutdown, enable does not reopen the queue: offers still fail and take returns
			// null at once.
			q.enable();
			assertFalse(q.offer("a"));
			assertNull(q.take());
		}


		@Test
		void drainToStopsAtMax()
		{
			ResetableBlockingQueue<Integer> q = new ResetableBlockingQueue<>();
			for (int i = 0; i < 5; i++)
				q.offer(i);
			List<Integer> out = new ArrayList<>();
			// With five queued and a maximum of 3, drainTo takes 0, 1 and 2 in order and leaves
			// two.
			assertEquals(3, q.drainTo(out, 3));
			assertEquals(List.of(0, 1, 2), out);
			assertEquals(2, q.size());
		}
	}


	@Nested
	class TimedMapTest
	{
		@Test
		void entryExpiresAndAfterDeleteRuns() throws Exception
		{
			ConcurrentLinkedQueue<String> deleted = new ConcurrentLinkedQueue<>();
			// The callback gets the expired key and value, so entry a with 1 records "a1".
			TimedMap<String, Integer> map = new TimedMap<>(200, TimeUnit.MILLISECONDS, (k, v) -> deleted.add(k + v));
			map.put("a", 1);
			waitFor(() -> !map.containsKey("a"));
			waitFor(() -> deleted.contains("a1"));
		}


		@Test
		void failingAfterDeleteStopsNoExpiry() throws Exception
		{
			// The callback throws on each expiry, yet b still expires after a's failure.
			TimedMap<String, Integer> map = new TimedMap<>(100, TimeUnit.MILLISECONDS, (k, v) ->
			{
				throw new IllegalStateException(k);
			});
			map.put("a", 1);
			waitFor(() -> !map.containsKey("a"));
			map.put("b", 1);
			waitFor(() -> !map.containsKey("b"));
		}


		@Test
		void putExtendsAndRemoveSkipsAfterDelete() throws Exception
		{
			ConcurrentLinkedQueue<String> deleted = new ConcurrentLinkedQueue<>();
			TimedMap<String, Integer> map = new TimedMap<>(1000, TimeUnit.MILLISECONDS, (k, v) -> deleted.add(k));
			map.put("a", 1);
			map.put("b", 1);
			Thread.sleep(600);
			// At 600 ms, putting a again restarts its 1000 ms lifetime and returns the old value
			// 1, while removing b returns 1 without running the callback.
			assertEquals(1, map.put("a", 2));
			assertEquals(1, map.remove("b"));
			Thread.sleep(600);
			// At about 1200 ms, a, renewed at 600 ms, is still there with its new value, and b is
			// gone.
			assertEquals(2, map.get("a"));
			waitFor(() -> !map.containsKey("a"));
			Thread.sleep(100);
			// Only a's expiry ran the callback, so only "a" is recorded.
			assertEquals(List.of("a"), new ArrayList<>(deleted));
		}


		@Test
		void concurrentMapRules()
		{
			// putIfAbsent, replace and remove follow ConcurrentMap rules: a matching old value is
			// required, and replacing an absent key gives null.
			TimedMap<String, Integer> map = new TimedMap<>(1, TimeUnit.MINUTES);
			assertNull(map.putIfAbsent("a", 1));
			assertEquals(1, map.putIfAbsent("a", 2));
			assertFalse(map.replace("a", 2, 3));
			assertTrue(map.replace("a", 1, 3));
			assertNull(map.replace("b", 1));
			assertFalse(map.remove("a", 1));
			assertTrue(map.remove("a", 3));
			assertTrue(map.isEmpty());
		}
	}


	@Test
	void timedSetReAddOfLiveElementIsFalse()
	{
		TimedSet<String> set = new TimedSet<>(1, TimeUnit.MINUTES);
		assertTrue(set.add("a"));
		assertFalse(set.add("a"));
	}


	@Test
	void timedQueueDropsExpiredAndPollThrows() throws Exception
	{
		TimedConcurrentLinkedQueue<String> q = new TimedConcurrentLinkedQueue<>(200, TimeUnit.MILLISECONDS);
		q.offer("a");
		q.offer("b");
		assertEquals("a", q.peek());
		// peek shows the head while poll is refused with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, q::poll);
		waitFor(q::isEmpty);
	}


	@Test
	void ciPropMapKeysIgnoreCaseAndTypedGettersDefault() throws Exception
	{
		ciPropMap props = new ciPropMap();
		props.loadFromXML(new ByteArrayInputStream(MiscTools.getUTF8Bytes(
				"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
				+ "<entry key=\"APRSPort\">14580</entry><entry key=\"parseD74\">true</entry></properties>")));
		assertEquals(14580, props.getProperty("aprsport", -1));
		assertEquals("14580", props.getProperty("APRSPORT"));
		assertTrue(props.getProperty("PARSED74", false));
		assertEquals(-1, props.getProperty("StatusPort", -1));
		assertFalse(props.getProperty("FullFeed", false));
		assertEquals("x", props.getProperty("Missing", "x"));
		// The Long is kept as the text -1, so the int getter parses it back.
		props.setProperty("History", -1L);
		assertEquals(-1, props.getProperty("history", 0));
		props.setProperties("TCPPorts", new String[]{"5001"});
		assertArrayEquals(new String[]{"5001"}, props.getProperties("tcpports"));
		// An absent multi-value key gives an empty array, not null.
		assertEquals(0, props.getProperties("DirectCallPaths").length);
	}
}
