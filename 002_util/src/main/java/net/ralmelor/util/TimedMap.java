package net.ralmelor.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Implements a time based {@link java.util.concurrent.ConcurrentMap} that holds
 * objects for limit amount of time after the most recent add/set object.
 * <br>
 * <br>
 * Supports all optional {@link java.util.concurrent.ConcurrentMap} operations.
 * @param <K> type of key for the underlying map
 * @param <V> type of value for the underlying map
 */
public final class TimedMap<K, V>
		extends AbstractMap<K, V>
		implements ConcurrentMap<K, V>
{
	/**
	 * Holds each live mapentry once, ordered by queueExpires.
	 */
	private final DelayQueue<mapentry> dq = new DelayQueue<>();

	private final Future<?> dqThread;
	/**
	 * Called only when an entry expires. remove, compute to null, clear and shutdown do not call
	 * it.
	 */
	private final BiConsumer<K, V> afterDelete;

	private class mapentry
			implements Entry<K, V>, Delayed
	{
		private final K key;
		private V value;
		private long nanoExpires;
		/**
		 * This is the sort key in dq. It changes only in removeIfPresent after take() has removed
		 * the entry, so the heap order never shifts under it; a refresh moves nanoExpires alone.
		 */
		private long queueExpires;


		private mapentry(K key,
		                 V value)
		{
			this.key = key;
			this.value = value;
			// Both times start equal, so an entry that is never refreshed is removed on its first
			// take.
			nanoExpires = nanoHoldTime + System.nanoTime();
			queueExpires = nanoExpires;
		}


		@Override
		public K getKey()
		{
			return key;
		}


		@Override
		public V getValue()
		{
			return value;
		}


		/**
		 * This does <strong>NOT</strong> update the expiration time
		 * @param value the new value
		 * @return the previous value
		 */
		@Override
		public V setValue(V value)
		{
			V retval = this.value;
			this.value = value;
			return retval;
		}


		@Override
		public boolean equals(Object obj)
		{
			// Identity equality lets dq.remove(entry) remove exactly this entry and not another
			// one for the same key.
			return this == obj;
		}


		@Override
		public int hashCode()
		{
			return key.hashCode() ^ Objects.hashCode(value);
		}


		private void removeIfPresent()
		{
			/**
			 * remove element from the TimedMap as current
			 * if present
			 */
			timedmap.computeIfPresent(key,
			                          (k, v) ->
			                          {
				                          // After a remove and re-put, the map may hold a newer
				                          // entry for this key; a stale queue entry must leave it
				                          // alone.
				                          if (v == this)
			                          {
				                          // Example with a 10 s hold: a put at t=0 sets both times
				                          // to 10. A put again at t=4 moves nanoExpires to 14. At
				                          // t=10 the entry is taken, 14 > 10, so it is requeued
				                          // for 14 instead of removed.
				                          if (nanoExpires <= queueExpires)
				                          {
					                          /**
					                           * this has already expired
					                           */
					                          if (afterDelete != null)
					                          {
						                          // This runs inside computeIfPresent while the map
						                          // holds this key's bin, so it should not update this
						                          // map. Its exception would end the expiry task, so the
						                          // entry goes regardless.
						                          try
						                          {
							                          afterDelete.accept(k, value);
						                          }
						                          catch (RuntimeException re)
						                          {
						                          }
					                          }
					                          return null;
				                          }
				                          /**
				                           * change the expiration time as current
				                           * and try again
				                           */
				                          queueExpires = nanoExpires;
				                          dq.offer(this);
				                          /**
				                           * no change to current value
				                           */
			                          }
				                          return v;
			                          });
		}


		private void updateExpires()
		{
			nanoExpires = System.nanoTime() + nanoHoldTime;
		}


		@Override
		public long getDelay(TimeUnit unit)
		{
			return unit.convert(queueExpires - System.nanoTime(), TimeUnit.NANOSECONDS);
		}


		/**
		 * Note the compareTo methods does not compare equality of the keys
		 *
		 * @param o the other entry
		 * @return the ordering of the queue expiration times
		 */
		@Override
		public int compareTo(Delayed o)
		{
			TimedMap<?, ?>.mapentry me = mapentry.class.cast(o);
			return queueExpires == me.queueExpires
			       ? 0
			       : queueExpires > me.queueExpires
			         ? 1
			         : -1;
		}
	}


	/**
	 * removes the entry from the delay queue asynchronously
	 * Note: this should be called after that entry is removed from the timedmap
	 * map
	 *
	 * @param entry the entry to remove, may be null
	 * @return the value of the entry, or null if the entry is null
	 */
	private V dqRemoveMapEntry(mapentry entry)
	{
		if (entry == null)
		{
			return null;
		}
		// The entry leaves dq later on the common pool. If it is taken first, removeIfPresent
		// finds the key unmapped or mapped to another entry and does nothing.
		ForkJoinPool.commonPool().execute(() -> dq.remove(entry));
		return entry.getValue();
	}

	private volatile boolean m_isCleared = false;
	private final long nanoHoldTime;
	private final ConcurrentHashMap<K, mapentry> timedmap
	                                                            = new ConcurrentHashMap<>();


	/**
	 * Creates a TimedMap to hold objects for a given amount of time. Removes
	 * those object asynchronously from the map so the objects
	 * can be GCed. If objects are needed after using the remove code then this
	 * class is not suitable for this job.
	 * If HoldTime is less than or equal to zero, the map is created cleared.
	 *
	 * @param HoldTime the time to hold an object
	 * @param unit the units for the time limit
	 */
	public TimedMap(long HoldTime,
	                TimeUnit unit)
	{
		this(HoldTime, unit, null);
	}


	/**
	 * Creates a TimedMap to hold objects for a given amount of time. Removes
	 * those object asynchronously from the map so the objects
	 * can be GCed. If objects are needed after using the remove code then this
	 * class is not suitable for this job.
	 * If HoldTime is less than or equal to zero, the map is created cleared.
	 *
	 * @param HoldTime the time to hold an object
	 * @param unit the units for the time limit
	 * @param afterDelete optional: a function to perform after and object is removed
	 */
	public TimedMap(long HoldTime,
	                TimeUnit unit,
	                BiConsumer<K, V> afterDelete)
	{
		this.afterDelete = afterDelete;
		if (HoldTime > 0)
		{
			nanoHoldTime = unit.toNanos(HoldTime);
			dqThread = MiscTools.threadPerTaskExecSvc.submit(() ->
			{
				try
				{
					for (;;)
					{
						// Each taken entry is either removed or requeued. The loop ends when
						// cancel(true) interrupts take().
						dq.take().removeIfPresent();
					}
				}
				catch (InterruptedException ie)
				{
					return;
				}
			});
			return;
		}

		/**
		 * if the holdtime is less than or equal to zero, the map is cleared
		 */
		nanoHoldTime = -1l;
		m_isCleared = true;
		dqThread = null;
	}


	/**
	 * returns the current hold time for objects in the map
	 *
	 * @param unit the units to return
	 * @return the time for the objects to be held in the map
	 */
	public long getHoldTime(TimeUnit unit)
	{
		return m_isCleared
		       ? -1l
		       : unit.convert(nanoHoldTime, TimeUnit.NANOSECONDS);
	}


	@Override
	public void clear()
	{
		dq.clear();
		timedmap.clear();
	}


	public void shutdown()
	{
		// Set first so that puts from here on are refused; cancel(true) interrupts the take() in
		// the expiry task.
		m_isCleared = true;
		if (dqThread != null)
		{
			dqThread.cancel(true);
		}
		clear();
	}


	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return new EntrySet();
	}


	private class EntrySet
			extends AbstractSet<Entry<K, V>>
	{
		private class entryIterator
				implements Iterator<Entry<K, V>>
		{
			/**
			 * ConcurrentHashMap iterators are weakly consistent, so entries added or expired
			 * during iteration may or may not appear.
			 */
			private final Iterator<mapentry> iterator = timedmap.values().iterator();
			private mapentry last = null;


			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}


			@Override
			public Entry<K, V> next()
			{
				try
				{
					last = iterator.next();
				}
				catch (NoSuchElementException nse)
				{
					// Reset so that a remove() after a failed next() throws IllegalStateException.
					last = null;
					throw nse;
				}
				return last;
			}


			@Override
			public void remove()
			{
				if (last == null)
				{
					throw new IllegalStateException("No element to remove");
				}
				// Queue removal is started before the map removal. Either order works, since
				// removeIfPresent ignores entries that are no longer mapped.
				dqRemoveMapEntry(last);
				last = null;
				iterator.remove();
			}
		}


		@Override
		public Iterator<Entry<K, V>> iterator()
		{
			return new entryIterator();
		}


		@Override
		public int size()
		{
			return timedmap.size();
		}
	}


	@Override
	public V get(Object key)
	{
		return Optional.ofNullable(timedmap.get(key))
				.map(mapentry::getValue)
				.orElse(null);
	}


	@Override
	public boolean containsKey(Object key)
	{
		return timedmap.containsKey(key);
	}


	@Override
	public V compute(K key,
	                 BiFunction<? super K, ? super V, ? extends V> remappingFunction)
	{
		if (m_isCleared)
		{
			return null;
		}

		mapentry retval = timedmap.compute(key,
		                                                  (k, v) ->
		                                                  {
			                                                  // The function sees the current value or null. A
			                                                  // null result removes the mapping; otherwise an
			                                                  // entry is created or its value and timer are
			                                                  // refreshed.
			                                                  V newval = remappingFunction.apply(
					                                                                     k,
					                                                                     v == null
					                                                                     ? null
					                                                                     : v.getValue());
			                                                  if (newval
			                                                      == null)
		                                                  {
			                                                  /**
			                                                   * no mapping
			                                                   * remove entry from queue
			                                                   */
			                                                  dqRemoveMapEntry(v);
			                                                  return null;
		                                                  }
			                                                  if (v
			                                                      == null)
		                                                  {
			                                                  /**
			                                                   * this is a new mapentry
			                                                   */
			                                                  mapentry
					                                                  eretval = new mapentry(
							                                                  k,
							                                                  newval);
			                                                  // Offered inside compute, so the entry is queued
			                                                  // before another thread can see it mapped.
			                                                  dq.offer(eretval);
			                                                  return eretval;
		                                                  }
			                                                  /**
			                                                   * update value and expiration time of current value and return
			                                                   */
			                                                  v.updateExpires();
			                                                  v.setValue(newval);
			                                                  return v;
		                                                  });
		return retval == null
		       ? null
		       : retval.getValue();
	}


	/**
	 * Set the timer, adding the object if not in the Map.
	 * @param key key to add/set
	 * @param value the value, must not be null
	 * @return previous mapped value if any
	 */
	@Override
	public V put(K key,
	             V value)
	{
		if (m_isCleared)
		{
			return null;
		}

		// Because nulls are refused, a null from get() always means the key is absent.
		Objects.requireNonNull(value, "value is null");

		// The old value is carried out of the lambda through this holder; it stays null when the
		// key was absent.
		AtomicReference<V> oldvalue = new AtomicReference<>();
		timedmap.compute(key,
		                 (k, v) ->
		                 {
			                 if (v == null)
		                 {
			                 mapentry newentry = new mapentry(k,
			                                                               value);
			                 dq.offer(newentry);
			                 return newentry;
		                 }
			                 /**
			                  * update the expiration time
			                  */
			                 v.updateExpires();
			                 /**
			                  * update the value
			                  */
			                 oldvalue.set(v.setValue(value));
			                 return v;
		                 });
		/**
		 * null if not in map
		 */
		return oldvalue.get();
	}


	@Override
	public V remove(Object key)
	{
		if (m_isCleared)
		{
			return null;
		}
		return dqRemoveMapEntry(timedmap.remove(key));
	}


	public void parallelForEachEntry(Consumer<? super Entry<K, V>> action)
	{
		// A threshold of 1 asks ConcurrentHashMap for full parallelism, so action may run on
		// several threads at once.
		timedmap.forEachValue(1, action);
	}


	public void parallelForEachValue(Consumer<? super V> action)
	{
		timedmap.forEachValue(1, mapentry::getValue, action);
	}


	@Override
	public int size()
	{
		return timedmap.size();
	}

	/*--------------------- ConcurrentMap Methods ---------------------*/
	/*
   * these all maintain the expire semantics of TimedMap
   * all funnels into the map
     */

	/**
	 * Add the object and set the timer if the key is not in the map, otherwise
	 * return the current value.
	 * @param key the key
	 * @param value the value, must not be null
	 * @return previous mapped value if any
	 */
	@Override
	public V putIfAbsent(K key,
	                     V value)
	{
		if (m_isCleared)
		{
			return null;
		}

		Objects.requireNonNull(value, "value is null");

		AtomicReference<V> oldvalue = new AtomicReference<>();
		timedmap.compute(key,
		                 (k, v) ->
		                 {
			                 // An existing entry keeps both its value and its timer unchanged.
			                 if (v != null)
		                 {
			                 oldvalue.set(v.getValue());
			                 return v;
		                 }
			                 mapentry newentry = new mapentry(k,
			                                                               value);
			                 dq.offer(newentry);
			                 return newentry;
		                 });
		/**
		 * null if not in map
		 */
		return oldvalue.get();
	}


	/**
	 * Remove from map only if currently mapped to the specified value.
	 * @param key the key
	 * @param value the expected value, must not be null
	 * @return true if the entry was removed
	 */
	@Override
	public boolean remove(Object key,
	                      Object value)
	{
		if (m_isCleared)
		{
			return false;
		}

		Objects.requireNonNull(value, "value is null");

		AtomicBoolean removed = new AtomicBoolean();
		// Unchecked cast; a key of another type simply finds no mapping.
		timedmap.computeIfPresent((K) key,
		                          (k, v) ->
		                          {
			                          if (v.getValue().equals(value))
		                          {
			                          /**
			                           * remove from queue Async and return null
			                           */
			                          removed.set(true);
			                          dqRemoveMapEntry(v);
			                          return null;
		                          }
			                          return v;
		                          });
		return removed.get();
	}


	/**
	 * Replace the value from old to new if and only if the oldValue is 
	 * equal to the current value.
	 * <hr>
	 * @param key the key
	 * @param oldValue if the value is null nothing is replaced
	 * @param newValue the new value, must not be null
	 * @return true if replaced
	 */
	@Override
	public boolean replace(K key,
	                       V oldValue,
	                       V newValue)
	{
		if (m_isCleared)
		{
			return false;
		}

		Objects.requireNonNull(newValue, "new value is null");

		AtomicBoolean replaced = new AtomicBoolean();
		timedmap.computeIfPresent(key,
		                          (k, v) ->
		                          {
			                          // Stored values are never null, so a null oldValue matches
			                          // nothing and nothing is replaced. Only a match refreshes
			                          // the timer.
			                          if (v.getValue().equals(oldValue))
		                          {
			                          replaced.set(true);
			                          /**
			                           * update the expiration time
			                           */
			                          v.updateExpires();
			                          /**
			                           * update the value
			                           */
			                          v.setValue(newValue);
		                          }
			                          return v;
		                          });
		return replaced.get();
	}


	/**
	 * Set the timer and value if and only if the key is in the Map.
	 * @param key the key
	 * @param value the new value, must not be null
	 * @return null if the key is not mapped or the previous mapped value
	 */
	@Override
	public V replace(K key,
	                 V value)
	{
		if (m_isCleared)
		{
			return null;
		}

		Objects.requireNonNull(value, "value is null");

		AtomicReference<V> oldvalue = new AtomicReference<>();
		// Refreshes the timer as well as the value, as put does.
		timedmap.computeIfPresent(key,
		                          (k, v) ->
		                          {
			                          /**
			                           * update the expiration time
			                           */
			                          v.updateExpires();
			                          /**
			                           * update the value
			                           */
			                          oldvalue.set(v.setValue(value));
			                          return v;
		                          });
		/**
		 * null if not in map
		 */
		return oldvalue.get();
	}
}
