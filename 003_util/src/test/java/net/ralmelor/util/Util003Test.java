/*
 * Checks the timed collections with lifetimes measured against sleeps: TimedMap expiry, renewal
 * and the after-delete callback, and TimedSet renewal through updateIfPresent. It also checks that
 * TimedConcurrentLinkedQueue never yields an expired entry, refuses everything at a zero lifetime,
 * and counts offers made from several threads.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class Util003Test
{
	@Test
	void timedMapExpiresExtendsAndRemoveSkipsAfterDelete() throws Exception
	{
		ConcurrentLinkedQueue<String> deleted = new ConcurrentLinkedQueue<>();
		// a, b and c start with 1000 ms. a is renewed at 600 ms and so lives to about 1600 ms, and
		// b is removed without the callback. c expires near 1000 ms and records "c1", so at 1200
		// ms only a is left.
		TimedMap<String, Integer> map = new TimedMap<>(1000, TimeUnit.MILLISECONDS, (k, v) -> deleted.add(k + v));
		map.put("a", 1);
		map.put("b", 1);
		map.put("c", 1);
		Thread.sleep(600);
		map.put("a", 2);
		assertEquals(1, map.remove("b"));
		Thread.sleep(600);
		assertEquals(Set.of("a"), map.keySet());
		assertTrue(deleted.contains("c1"));
		for (long end = System.currentTimeMillis() + 5000; map.containsKey("a"); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		Thread.sleep(100);
		assertTrue(deleted.contains("a2"));
		assertFalse(deleted.contains("b1"));
	}


	@Test
	void timedSetReAddIsFalseAndUpdateIfPresentExtends() throws Exception
	{
		TimedSet<String> set = new TimedSet<>(1000, TimeUnit.MILLISECONDS);
		assertTrue(set.add("a"));
		assertFalse(set.add("a"));
		set.add("b");
		Thread.sleep(600);
		// updateIfPresent at 600 ms extends a past 1200 ms, while b, never renewed, expires near
		// 1000 ms.
		set.updateIfPresent("a");
		Thread.sleep(600);
		assertTrue(set.contains("a"));
		assertFalse(set.contains("b"));
	}


	@Test
	void timedQueueNeverPollsExpired() throws Exception
	{
		TimedConcurrentLinkedQueue<String> q = new TimedConcurrentLinkedQueue<>(200, TimeUnit.MILLISECONDS);
		q.offer("a");
		Thread.sleep(300);
		q.offer("b");
		// a expired at 200 ms, before b was offered at 300 ms, so poll skips it, gives b, then
		// null.
		assertEquals("b", q.poll());
		assertNull(q.poll());
		// A zero lifetime refuses every offer.
		TimedConcurrentLinkedQueue<String> off = new TimedConcurrentLinkedQueue<>(0, TimeUnit.SECONDS);
		assertFalse(off.offer("a"));
		assertTrue(off.isEmpty());
	}


	@Test
	void timedQueueCountsConcurrentOffers() throws Exception
	{
		TimedConcurrentLinkedQueue<Integer> q = new TimedConcurrentLinkedQueue<>(1, TimeUnit.MINUTES);
		CompletableFuture<?>[] offers = new CompletableFuture<?>[4];
		for (int t = 0; t < offers.length; t++)
			offers[t] = CompletableFuture.runAsync(() ->
			{
				for (int i = 0; i < 50000; i++)
					q.offer(i);
			}, MiscTools.threadPerTaskExecSvc);
		CompletableFuture.allOf(offers).get();
		// Four threads offering 50000 each must leave exactly 200000 entries.
		assertEquals(200000, q.size());
	}
}
