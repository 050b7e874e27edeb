package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * a ConcurrentLinkedQueue which ages out elements after they sit in the queue
 * too long. The time an element will remain in the queue is set with the
 * constructor or from the follwing methods {@link #setHoldTime(long, TimeUnit)}
 * . An element is considered added to the queue when it is succesfully offeed
 * to the queue (i.e. times are not updated when the element is polled or peeked
 * at). Expired elements are removed lazily, whenever the queue is next
 * accessed. An expired element will never be returned when using poll or peek.
 * 
 * WARNING the iterator only drops elements that have expired at the time it is
 * created, so it may still return elements that expire while iterating.
 *
 * @param <T>
 */
public final class TimedConcurrentLinkedQueue<T> extends AbstractQueue<T>
{
    /**
     * Set when the hold time is not positive; while set, offer rejects every element.
     */
    private volatile boolean m_isCleared = false;
    private volatile long nanoHoldTime;

    @Override
    public Iterator<T> iterator()
    {
        // Expired head elements are dropped before the iterator is built; anything that expires
        // later is still returned.
        deleteExpired();
        return new Itr();
    }

    @Override
    public T poll()
    {
        // Held across the purge and the poll so size drops exactly once per removed element;
        // deleteExpired takes the same ReentrantLock again, which reentrancy allows.
        delLock.lock();
        try
        {
            deleteExpired();
            return Optional.ofNullable(tq.poll()).map(t -> { size--; return t.obj; } ).orElse(null);
        }
        finally
        {
            delLock.unlock();
        }
    }

    @Override
    public T peek()
    {
        deleteExpired();
        return Optional.ofNullable(tq.peek()).map(t -> t.obj).orElse(null);
    }

    private class Element<T> implements Delayed
    {
        private final T obj;
        /**
         * Read from the outer hold time when the element is created, so setHoldTime only affects
         * elements offered afterwards. Example: hold 5 s, offered at nanoTime 1,000,000,000,
         * expires at 6,000,000,000.
         */
        private final long nanoExpires = System.nanoTime() + nanoHoldTime;

        private Element(T newobj)
        {
            obj = newobj;
        }

        private boolean isExpired(long curtime)
        {
            // An element already counts as expired at exactly its deadline.
            return nanoExpires <= curtime;
        }

        @Override
        public long getDelay(TimeUnit unit)
        {
            return unit.convert(nanoExpires - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed o)
        {
            return nanoExpires == ((Element) o).nanoExpires ? 0 : nanoExpires > ((Element) o).nanoExpires ? 1 : -1;
        }
    }

    private final ConcurrentLinkedQueue< Element<T> > tq = new ConcurrentLinkedQueue<>();

    /**
     * Make a new TimedConcurrentLinkedQueue
     * 
     * @param HoldTime
     *            the time to allow elements to remain on queue before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     */
    public TimedConcurrentLinkedQueue(long HoldTime, TimeUnit unit)
    {
        if (HoldTime > 0)
        {
            nanoHoldTime = unit.toNanos(HoldTime);
        }
        else
        {
            // -1 marks the disabled state; getHoldTime returns it as is, without unit conversion.
            nanoHoldTime = -1;
            m_isCleared = true;
        }
    }

    /**
     * Get the max amount of time elements may remain on queue.
     * 
     * @param unit
     *            the unit of time to return
     * @return the max amount of time elements may remain on queue.
     */
    public long getHoldTime(TimeUnit unit)
    {
        if (nanoHoldTime < 0)
            return nanoHoldTime;
        return unit.convert(nanoHoldTime, TimeUnit.NANOSECONDS);
    }

    /**
     * Change the max amount of time for which elements added to the queue will
     * be allowed to remain on the queue, setting a time <= 0 will empty the
     * queue and reject any further offers.
     * 
     * @param HoldTime
     *            the time to allow elements to remain on queue before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     */
    public void setHoldTime(long HoldTime, TimeUnit unit)
    {
        if (HoldTime > 0)
        {
            nanoHoldTime = unit.toNanos(HoldTime);
            m_isCleared = false;
        }
        else
        {
            m_isCleared = true;
            delLock.lock();
            try
            {
                tq.clear();
                size = 0;
            }
            finally
            {
                delLock.unlock();
            }
            nanoHoldTime = -1;
        }
    }

    /**
     * Counter kept beside tq so size() does not walk the linked queue; every insert into or
     * removal from tq must adjust it.
     */
    private volatile int size = 0;

    @Override
    public int size()
    {
        deleteExpired();
        return size;
    }

    private final ReentrantLock delLock = new ReentrantLock();

    private void deleteExpired()
    {
        // Skips taking the lock when the counter says nothing is queued.
        if (size == 0)
            return;
        delLock.lock();
        try
        {
            long curtime = System.nanoTime();
            Element<T> ele = tq.peek();
            // Elements sit in offer order, so the scan stops at the first head that is still live
            // instead of walking the whole queue.
            while (ele != null && ele.isExpired(curtime))
            {
                tq.poll();
                size--;
                ele = tq.peek();
            }
        }
        finally
        {
            delLock.unlock();
        }
    }

    @Override
    public boolean offer(T e)
    {
        if (m_isCleared) return false;
        deleteExpired();
        // Counted before the insert, under the lock that guards every change of size.
        delLock.lock();
        try
        {
            size++;
            return tq.offer(new Element<>(e));
        }
        finally
        {
            delLock.unlock();
        }
    }

    private class Itr implements Iterator<T>
    {

        /**
         * Weakly consistent ConcurrentLinkedQueue iterator; remove is not overridden, so
         * Iterator's default throws UnsupportedOperationException.
         */
        private final Iterator< Element<T> > itr = tq.iterator();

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
    public Spliterator<T> spliterator()
    {
        // iterator() is evaluated first and purges, so the size passed in is read after expired
        // elements are gone; it is only an estimate.
        return Spliterators.spliterator(iterator(), size, Spliterator.ORDERED | Spliterator.CONCURRENT);
    }

}
