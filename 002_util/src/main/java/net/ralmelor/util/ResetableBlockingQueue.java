package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A class that implements the {@link BlockingQueue} interface that can be 
 * emptied and disabled.
 * <br>
 * <b>Note: null items are rejected with a NullPointerException, except in
 * {@link #enable(Stream)} where they are discarded.</b>
 * <hr>
 * @param <T> the type of the queue
 */
public final class ResetableBlockingQueue<T>
		extends AbstractQueue<T>
		implements BlockingQueue<T>
{
	/**
	 * Once set this flag is never cleared, and every enable variant checks it first, so a
	 * shut-down queue cannot be reopened.
	 */
	private final AtomicBoolean m_isShutdown = new AtomicBoolean();

	/**
	 * Is this Queue delivering objects?
	 */
	private volatile boolean m_isDisabled = false;
	

	/**
	 * Constructs a new object with default values. 
	 * By default, the Queue starts enabled and does not use the last pull tracker.
	 */
	public ResetableBlockingQueue()
	{
		this(true, false);
	}


	/**
	 * Constructs a new object with a given enabled state. 
	 * This value can be changed later with the {@link #enable(Object...)} and 
	 * {@link #shutdown()}
	 * method(s). This constructor does not use the last pull tracker.
	 * @param enabled - if the Queue starts enabled
	 */
	public ResetableBlockingQueue(boolean enabled)
	{
		this(enabled, false);
	}


	/**
	 * Constructs a new object with a given enabled state. 
	 * This value can be changed later with the {@link #enable(Object...)} and 
	 * {@link #shutdown()}
	 * method(s).
	 * @param enabled - is this Queue delivering objects?
	 * @param usePull - will this Queue track the last pull time?
	 */
	public ResetableBlockingQueue(boolean enabled, boolean usePull)
	{
		// A queue that starts disabled makes offer() return false and poll() return null until one
		// of the enable methods runs.
		m_isDisabled = !enabled;
		useLastPull = usePull;
	}


	//<editor-fold defaultstate="collapsed" desc="simple QueueElement Iterator">
	/**
	 * A simple iterator to support the Queue Collection
	 */
	private class QueueElementIterator
			implements Iterator<T>
	{
		/**
		 * This walks the deque directly, so it ignores the disabled state, and after shutdown it
		 * yields the marker's null value. remove() is not overridden, so Iterator's default throws
		 * UnsupportedOperationException. That also makes the inherited remove(Object) throw when
		 * it finds a match.
		 */
		private final Iterator<QueueElement> it = dq.iterator();

		@Override
		public boolean hasNext()
		{
			return it.hasNext();
		}


		@Override
		public T next()
		{
			return it.next().value;
		}
	}


	@Override
	public Iterator<T> iterator()
	{
		return new QueueElementIterator();
	}


	@Override
	public Spliterator<T> spliterator()
	{
		// size() reports zero while the queue is disabled or shut down, so this estimate can be
		// smaller than what the iterator yields.
		return Spliterators.spliterator(iterator(), size(),
		                                Spliterator.CONCURRENT | Spliterator.ORDERED);
	}
	//</editor-fold>

	/**
	 * Removes all of the elements from this queue. The queue will be empty after this call returns.
	 * Does nothing if the Queue is disabled or shutdown.
	 */
	@Override
	public void clear()
	{
		// Skipped after shutdown so the null marker placed by shutdown() stays at the head for
		// blocked takers.
		if (m_isDisabled || m_isShutdown.get())
		{
			return;
		}
        dq.clear();
	}

	//<editor-fold defaultstate="collapsed" desc="code to support last pull queue depth">

	/**
	 * This controls if the last pull time is tracked.
	 */
	private final boolean useLastPull;
	/**
	 * The last time the Queue was pulled. 
	 * Starts to the time the Queue was instantiated.
	 */
	private volatile long lastPull = System.nanoTime();

	/**
	 * Tracks the time between last poll and now. 
	 * This value is only updated if the 
	 * {@link ResetableBlockingQueue(boolean, boolean)} constructor is used 
	 * to enable the last pull tracker.
	 * Only {@link #poll()}, {@link #poll(long, java.util.concurrent.TimeUnit)}, 
	 * {@link #take()}, {@link #drainTo(java.util.Collection)}, 
	 * {@link #drainTo(java.util.Collection, int)} and related methods are 
	 * tracked.
	 * @param unit the units of the returned delay
	 * @return the time since the last pull, or zero if the last pull is not tracked
	 */
	public long LastPullDelay(TimeUnit unit)
	{
		// lastPull is stamped when a pull call starts, before any wait. A take() that has been
		// blocked for 5 seconds therefore reports about 5 seconds here while it waits.
		return useLastPull
		       ? unit.convert(System.nanoTime() - lastPull, TimeUnit.NANOSECONDS)
		       : 0;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Blocking Queue methods with no delay support">
	/**
	 * Retrieves and removes the head of this queue, or returns null if this queue is empty or 
	 * disabled.
	 * @return the head of this queue, or null if this queue is empty or disabled
	 */
	@Override
	public T poll()
	{
		if (m_isDisabled || m_isShutdown.get())
		{
			return null;
		}

		if (useLastPull)
		{
			// Stamped even when nothing is available, so an empty queue that is polled often still
			// shows a short delay.
			lastPull = System.nanoTime();
		}

		QueueElement qe = dq.poll();
		return qe == null
		       ? null
		       : qe.value;
	}


	/**
	 * Removes all available elements from this queue and adds them to the given collection. This
	 * operation may be more efficient than repeatedly polling this queue. A failure encountered
	 * while attempting to add elements to collection c may result in elements being in neither, either
	 * or both collections when the associated exception is thrown. Further, the behavior of this
	 * operation is undefined if the specified collection is modified while the operation is in progress. 
	 * If the suppliedCollection is null a NPE may or may not be thrown depending 
	 * on if any elements are waiting and if the Queue is enabled or disabled.
	 * If this method fails the collection may or may not have changed.
	 * @param c the collection to transfer elements into
	 * @return the number of elements transferred
	 */
	@Override
	public int drainTo(Collection<? super T> c)
	{
		if (m_isDisabled || m_isShutdown.get())
		{
			return 0;
		}

		if (useLastPull)
		{
			lastPull = System.nanoTime();
		}

		int drainsize = 0;
		// The loop ends at the first null value, which is the shutdown marker. drainsize is bumped
		// in the update clause, so it counts only elements handed to c.
		for (QueueElement ele = dq.poll();
		     ele != null && ele.value != null; ele = dq.poll(), drainsize++)
		{
			c.add(ele.value);
		}

		return drainsize;
	}


	/**
	 * Removes at most the given number of available elements from this queue and adds them to the
	 * given collection. A failure encountered while attempting to add elements to collection c may
	 * result in elements being in neither, either or both collections when the associated exception is
	 * thrown. Further, the behavior of this operation is undefined if the specified collection is
	 * modified while the operation is in progress. 
	 * If the suppliedCollection is null a NPE may or may not be thrown depending 
	 * on if any elements are waiting and if the Queue is enabled or disabled.
	 * If this method fails the collection may or may not have changed.
	 * @param c the collection to transfer elements into
	 * @param maxElements the maximum number of elements to transfer
	 * @return the number of elements transferred
	 */
	@Override
	public int drainTo(Collection<? super T> c, int maxElements)
	{
		if (m_isDisabled || m_isShutdown.get())
		{
			return 0;
		}

		if (useLastPull)
		{
			lastPull = System.nanoTime();
		}

		// Checked after the pull is stamped, so a zero limit still counts as a pull.
		if (maxElements <= 0)
		{
			return 0;
		}
		// With maxElements 3 and five queued: add, 1<3 poll, add, 2<3 poll, add, then 3<3 stops
		// without polling. It returns 3 and two elements remain.
		int drainsize = 0;

		// only poll the next element while the limit has not been reached
		for (QueueElement ele = dq.poll();
		     ele != null && ele.value != null;
		     ele = (++drainsize < maxElements) ? dq.poll() : null)
		{
			c.add(ele.value);
		}
		return drainsize;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Blocking Queue methods that delegate to non-delay methods">
	@Override
	public boolean offer(T e,
	                     long timeout,
	                     TimeUnit unit)
			throws InterruptedException
	{
		// The deque is unbounded, so there is never a wait. timeout and unit are ignored and the
		// result is that of offer(e).
		return offer(e);
	}


	@Override
	public void put(T e)
			throws InterruptedException
	{
		// A disabled or shut-down queue drops the element here without any exception, since
		// offer's false is discarded.
		offer(e);
	}


	/**
	 *
	 * @return always Integer.MAX_VALUE
	 */
	@Override
	public int remainingCapacity()
	{
		return Integer.MAX_VALUE;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Queue methods with no delay support">
	/**
	 * Inserts the specified element into this queue, if possible. 
	 * If the Queue is disabled or shutdown this method always returns false.
	 * If the Queue is enabled and the new item is null a NullPointerException
	 * is thrown.
	 * @param inobj the item to add
	 * @return true if the Queue is enabled
	 */
	@Override
	public boolean offer(T inobj)
	{
		if (m_isDisabled || m_isShutdown.get())
		{
			return false;
		}

		// Rejecting null keeps a null value in the deque reserved for the shutdown marker.
		dq.offer(newElement(Objects.requireNonNull(inobj)));
		return true;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Queue methods with no delay support to support shutdown, enable, etc...">
	private final ReentrantLock disableLock = new ReentrantLock();

	/**
	 * <b>This will do nothing if the Queue is shutdown. So if
	 * the Queue is disabled this method will set it to enabled before it 
	 * returns.</b>
	 * <hr>
	 * Enables the Queue. If the Queue is currently enabled then this method 
	 * does nothing. This is equivalent to calling {@link #enable(Object...)} 
	 * with zero items.
	 */
	public void enable()
	{
		if (m_isShutdown.get())
		{
			return;
		}

		// The flag is read without the lock first; the lock is taken only to change state.
		// Shutdown is checked again under the lock because shutdown() holds the same lock.
		if (m_isDisabled)
		{
			disableLock.lock();
			try
			{
				if (m_isShutdown.get())
				{
					return;
				}
				m_isDisabled = false;
			}
			finally
			{
				disableLock.unlock();
			}
		}
	}


	/**
	 * <b>This will do nothing if the Queue is shutdown.
	 * If the new item is null a NullPointerException is thrown. If the 
	 * Queue is disabled the item is simply added to the Queue.</b>
	 * <hr>
	 * Enables the Queue. If the Queue is currently enabled then the new item is 
	 * front-loaded into the head if possible.
	 * @param inobj the item to add
	 */
	public void enable(T inobj)
	{
		if (m_isShutdown.get())
		{
			return;
		}

		if (m_isDisabled)
		{
			disableLock.lock();
			try
			{
				if (m_isShutdown.get())
				{
					return;
				}
				// The item reaches the tail before the flag flips, so poll() cannot see the queue
				// enabled without it.
				dq.offer(newElement(Objects.requireNonNull(inobj)));
				m_isDisabled = false;
			}
			finally
			{
				disableLock.unlock();
			}
			return;
		}

		// If the queue is already enabled, the item goes to the head and is the next one pulled,
		// ahead of older items.
		dq.offerFirst(newElement(Objects.requireNonNull(inobj)));
	}


	/**
	 * <b>This will do nothing if the Queue is shutdown. So if
	 * the Queue is disabled this method will set it to enabled before it 
	 * returns. If the Queue is disabled the items are simply added
	 * to the Queue. Otherwise the objects are front-loaded into the head of 
	 * the Queue.</b>
	 * <hr>
	 * Enables the Queue. If the Queue is currently enabled then the new items 
	 * are front-loaded into the head if possible and in the same order as 
	 * passed to this method. Any item in inobjs that is null causes a
	 * NullPointerException.
	 * @param inobjs the items to add
	 */
	@SafeVarargs
	public final void enable(T... inobjs)
	{
		if (m_isShutdown.get())
		{
			return;
		}

		if (m_isDisabled)
		{
			disableLock.lock();
			try
			{
				if (m_isShutdown.get())
				{
					return;
				}

				// A null at index i throws after items 0..i-1 are queued. The queue then stays
				// disabled, because the flag is set only after the loop.
				for (int i = 0; i < inobjs.length; i++)
				{
					dq.offer(new QueueElement(Objects.requireNonNull(inobjs[i])));
				}

				m_isDisabled = false;
			}
			finally
			{
				disableLock.unlock();
			}
			return;
		}

		// Walking backwards with offerFirst keeps argument order at the head: enable(a, b, c)
		// pushes c, then b, then a, leaving a, b, c before older items. A null throws after the
		// later items are already pushed.
		for (int i = inobjs.length; i > 0;)
		{
			dq.offerFirst(new QueueElement(Objects.requireNonNull(inobjs[--i])));
		}
	}


	/**
	 * <b>This will do nothing if the Queue is shutdown. So if
	 * the Queue is disabled this method will set it to enabled before it 
	 * returns. If the Queue is disabled the items are simply added
	 * to the Queue. Otherwise the objects are front-loaded into the head of 
	 * the Queue.</b>
	 * <hr>
	 * Enables the Queue. If the Queue is currently enabled then the new items 
	 * are front-loaded into the head if possible and in the same order as 
	 * passed to this method. Any item in the stream that has a value of null is 
	 * ignored.
	 * @param startStream a stream to enqueue
	 */
	public void enable(Stream<T> startStream)
	{
		if (m_isShutdown.get())
		{
			return;
		}

		if (m_isDisabled)
		{
			disableLock.lock();
			try
			{
				if (m_isShutdown.get())
				{
					return;
				}
				// Nulls are dropped instead of rejected, and forEachOrdered keeps stream order at
				// the tail.
				startStream
						.filter(Objects::nonNull)
						.map(item -> new QueueElement(item))
						.forEachOrdered(dq::offer);
				m_isDisabled = false;
			}
			finally
			{
				disableLock.unlock();
			}
			return;
		}

		// The stream is buffered first because offerFirst must run in reverse. For a, b, c it
		// pushes c, b, a, so the head reads a, b, c.
		startStream
				.filter(Objects::nonNull)
				.map(item -> new QueueElement(item))
				.collect(Collectors.toCollection(LinkedList::new))
				.descendingIterator()
				.forEachRemaining(dq::offerFirst);
	}


	/**
	 * Is this Queue cleared?
	 *
	 * @return true if the Queue is cleared
	 */
	public boolean isCleared()
	{
		// "Cleared" here means shut down; a queue that is disabled but not shut down reports
		// false.
		return m_isShutdown.get();
	}


	/**
	 * Is this Queue disabled?
	 *
	 * @return true if the Queue is disabled
	 */
	public boolean isDisabled()
	{
		return m_isDisabled;
	}


	/**
	 * Disables the Queue and removes all the objects in the Queue. A thread
	 * blocked in {@link #take()} when this is called will be unblocked and
	 * receive a null. All future calls to {@link #enable(Object...)} are
	 * no-ops and any future calls to {@link #take()} will return null.
	 * <hr>
	 * @return true if the Queue shutdown because of this call
	 */
	public boolean shutdown()
	{
		disableLock.lock();
		try
		{
			// getAndSet under the lock lets only the first caller clear and mark the queue; later
			// calls return false.
			if (m_isShutdown.getAndSet(true))
			{
				// this has been shutdown
				return false;
			}
			m_isDisabled = true;

			// The deque is cleared before the marker is pushed, so the marker is the only element.
			// A thread blocked in dq.take() receives it, and take() returns its null value after
			// putting the marker back for the next blocked thread.
			dq.clear();
			dq.offerFirst(nullElement());
			return true;
		}
		finally
		{
			disableLock.unlock();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Blocking Queue methods with no delay support">
	/**
	 * Retrieves, but does not remove, the head of this queue, or returns null if this queue is
	 * empty.
	 * @return the head of this queue, or null if this queue is empty
	 */
	@Override
	public T peek()
	{
		// There is no state check. After shutdown the head is the marker, so this returns null
		// just as for an empty queue.
		QueueElement qe = dq.peek();
		return qe == null
		       ? null
		       : qe.value;
	}


	/**
	 * Retrieves and removes the head of this queue, waiting if necessary until an element becomes
	 * available or the Queue is shutdown.
	 * @return the head of this queue, or null if the Queue is shutdown
	 * @throws InterruptedException if interrupted while waiting
	 */
	@Override
	public T take()
			throws InterruptedException
	{
		// Only shutdown is checked here, not the disabled flag.
		if (m_isShutdown.get())
		{
			return null;
		}


		if (useLastPull)
		{
			lastPull = System.nanoTime();
		}

		// Returns null when the shutdown marker is taken; the marker goes back to the head so that
		// every other blocked taker gets it too.
		QueueElement ele = dq.take();
		if (ele.value == null)
		{
			dq.offerFirst(ele);
		}
		return ele.value;
	}


	/**
	 * Retrieves and removes the head of this queue, waiting up to the specified wait time if necessary
	 * for an element to become available.
	 * @param timeout how long to wait before giving up, in units of unit
	 * @param unit a TimeUnit determining how to interpret the timeout parameter
	 * @return the head of this queue, or null if the specified waiting time elapses before an element
	 * is available
	 * @throws InterruptedException if interrupted while waiting
	 */
	@Override
	public T poll(long timeout,
	              TimeUnit unit)
			throws InterruptedException
	{
		// Only shutdown is checked. A shutdown during the wait yields the marker and so a null
		// result.
		if (m_isShutdown.get())
		{
			return null;
		}

		if (useLastPull)
		{
			lastPull = System.nanoTime();
		}

		QueueElement ele = dq.poll(timeout, unit);
		if (ele != null && ele.value == null)
		{
			dq.offerFirst(ele);
		}
		return ele == null
		       ? null
		       : ele.value;
	}


	/**
	 * this will return zero if the Queue is disabled or cleared
	 *
	 * @return the current size of the queue
	 */
	@Override
	public int size()
	{
		if (m_isDisabled || m_isShutdown.get())
		{
			return 0;
		}

		return dq.size();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Queue methods with delay support">
	/**
	 * Retrieves the age of the head of this queue without waiting.
	 * @param unit the units of the returned age
	 * @return the age of the head of this queue, or zero if the queue is cleared, disabled, or no item
	 * is available
	 */
	public long QueueDepth(TimeUnit unit)
	{
		// This is the age of the head since it was queued: an element queued 2 seconds ago gives 2
		// for SECONDS. The null-value check skips the shutdown marker.
		if (m_isDisabled || m_isShutdown.get() || dq.isEmpty())
		{
			return 0;
		}
		QueueElement ele = dq.peek();
		return ele == null || ele.value == null
		       ? 0l
		       : unit.convert(System.nanoTime() - ele.created,
		                      TimeUnit.NANOSECONDS);
	}

	/**
	 * Unbounded, so offer never fails for lack of capacity and remainingCapacity() can report
	 * Integer.MAX_VALUE.
	 */
	private final LinkedBlockingDeque<QueueElement> dq = new LinkedBlockingDeque<>();

	private class QueueElement
	{
		private T value;
		/**
		 * Stamped when the element is created; this is the base QueueDepth measures from.
		 */
		private long created = System.nanoTime();


		private QueueElement(T value)
		{
			this.value = value;
		}
	}


	private QueueElement newElement(T value)
	{
		return new QueueElement(value);
	}

	/**
	 * One shared marker is made from a throwaway instance. Its value is null, so casting it to any
	 * T never yields a wrongly typed value.
	 */
	private static ResetableBlockingQueue<?>.QueueElement nullElement = new ResetableBlockingQueue<>().newElement(null);

	private static <T> ResetableBlockingQueue<T>.QueueElement nullElement()
	{
		return (ResetableBlockingQueue<T>.QueueElement) nullElement;
	}
	//</editor-fold>
}
