package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * WARNING: this is a write-only Queue. The poll method is not implemented and will throw an
 * exception
 * @param <T> the type of the queued objects
 */
public final class TimedConcurrentLinkedQueue<T>
		extends AbstractQueue<T>
{
	private volatile boolean m_isCleared = false;

	private volatile long nanoHoldTime;
	private final ConcurrentLinkedQueue<Element<T>> tq = new ConcurrentLinkedQueue<>();
	/**
	 * One permit per offered element. The deletion task takes a permit before it waits on the
	 * head.
	 */
	private final Semaphore size = new Semaphore(0);
	/**
	 * Set while the deletion task holds a permit for the head it waits on.
	 */
	private volatile boolean m_isHolding = false;
	private final Future<?> delThread;


	private class Itr
			implements Iterator<T>
	{
		private final Iterator<Element<T>> itr = tq.iterator();


		@Override
		public boolean hasNext()
		{
			return itr.hasNext();
		}


		@Override
		public T next()
		{
			return itr.next().obj;
		}
	}


	@Override
	public Iterator<T> iterator()
	{
		return new Itr();
	}


	@Override
	public T poll()
	{
		throw new UnsupportedOperationException("Write-only Queue");
	}


	/**
	 * Retrieves, but does not remove, the head of this queue, or returns {@code null} if this queue is
	 * empty.
	 * @return the head of this queue, or {@code null} if this queue is empty
	 */
	@Override
	public T peek()
	{
		return Optional.ofNullable(tq.peek())
				.map(t -> t.obj)
				.orElse(null);
	}


	/**
	 * write-only Queue elements
	 * @param <T> the type of the held object
	 */
	private class Element<T>
			implements Delayed
	{
		private final T obj;
		private final long nanoCreate = System.nanoTime();


		private Element(T newobj)
		{
			obj = newobj;
		}


		@Override
		public long getDelay(TimeUnit unit)
		{
			return unit.convert(nanoCreate + nanoHoldTime - System.nanoTime(),
			                    TimeUnit.NANOSECONDS);
		}


		@Override
		public int compareTo(Delayed o)
		{
			Element<?> el = Element.class.cast(o);
			return nanoCreate == el.nanoCreate
			       ? 0
			       : nanoCreate > el.nanoCreate
			         ? 1
			         : -1;
		}
	}


	/**
	 * Creates a TimedQueue to hold objects for a given amount of time. Removes
	 * those object asynchronously from the underlying queue so the objects
	 * can be GCed. If objects are needed after using the remove code then this
	 * class is not suitable for this job.
	 * If HoldTime is less than or equal to zero, the queue is created cleared
	 * and rejects new objects.
	 *
	 * @param HoldTime the time to hold an object
	 * @param unit the units for the time limit
	 */
	public TimedConcurrentLinkedQueue(long HoldTime,
	                                  TimeUnit unit)
	{
		if (HoldTime > 0)
		{
			nanoHoldTime = unit.toNanos(HoldTime);
			delThread = MiscTools.threadPerTaskExecSvc.submit(() ->
			{
				try
				{
					for (;;)
					{
						size.acquire();
						m_isHolding = true;

						// Elements are appended in creation order, so the head always expires
						// first. The delay is re-read after each sleep, which picks up a changed
						// hold time.
						for (long waittime;
						     (waittime = tq.peek().getDelay(TimeUnit.NANOSECONDS)) > 0;)
						{
							TimeUnit.NANOSECONDS.sleep(waittime);
						}

						m_isHolding = false;
						tq.poll();
					}
				}
				catch (InterruptedException | NullPointerException ie)
				{
					// An interrupt comes from cancel(true) in setHoldTime. A NullPointerException
					// means tq.peek() found the queue emptied by setHoldTime. Either one ends the
					// task.
					return;
				}
			});
			return;
		}

		/**
		 * if the holdtime is less than or equal to zero, the queue is created cleared
		 */
		nanoHoldTime = -1l;
		m_isCleared = true;
		delThread = null;
	}


	/**
	 * returns the current hold time for objects in the queue
	 *
	 * @param unit the units to return
	 * @return the time for the objects to be held in the queue
	 */
	public long getHoldTime(TimeUnit unit)
	{
		return m_isCleared
		       ? -1l
		       : unit.convert(nanoHoldTime, TimeUnit.NANOSECONDS);
	}


	/**
	 * changes the hold time for the object in the queue
	 * If the new hold time is less than or equal to zero, the queue is cleared
	 * and all new objects added are ignored.
	 *
	 * @param HoldTime the new hold time for the objects in the queue
	 * @param unit the time units
	 */
	public synchronized void setHoldTime(long HoldTime,
	                                     TimeUnit unit)
	{
		// Acts only while the hold time is positive, so once cleared the queue cannot be reopened;
		// an unchanged value is ignored.
		if (nanoHoldTime > 0
		    && nanoHoldTime != unit.toNanos(HoldTime))
		{
			if (HoldTime <= 0)
			{
				/**
				 * Set to cleared
				 */
				m_isCleared = true;
				if (delThread != null)
				{
					delThread.cancel(true);
				}
				size.drainPermits();
				tq.clear();
				nanoHoldTime = -1l;
				return;
			}

			nanoHoldTime = unit.toNanos(HoldTime);
		}
	}


	/**
	 * Returns the number of objects in the queue
	 * if the queue entered the cleared state, this returns zero.
	 *
	 * @return the number of elements in the queue
	 */
	@Override
	public int size()
	{
		int permits;
		// While the deletion task holds a permit for the head it waits on, one is added: three
		// queued with one permit taken leaves two, giving 3. With no permits left, tq is counted
		// directly.
		return (permits = size.availablePermits()) == 0
		       ? tq.size()
		       : m_isHolding
		         ? permits + 1
		         : permits;
	}


	@Override
	public synchronized boolean offer(T e)
	{
		if (m_isCleared)
		{
			return false;
		}

		tq.offer(new Element<>(e));
		size.release();
		return true;
	}


	@Override
	public Spliterator<T> spliterator()
	{
		return Spliterators.spliterator(iterator(), size(),
		                                Spliterator.NONNULL
		                                | Spliterator.ORDERED
		                                | Spliterator.CONCURRENT);
	}
}
