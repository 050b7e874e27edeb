package net.ralmelor.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;

/**
 * A class to implement a timedelete set with an API similar to a ConcurrentHashMap.
 *
 * @param <T>
 */
public final class TimedSet<T> extends AbstractSet<T>
{
    private boolean m_isCleared = false;
    private final long nanoHoldTime;
    private final ConcurrentHashMap<T, tSched> timedmap = new ConcurrentHashMap<>();
    private final boolean cached;
    /**
     * Shared by every TimedSet, separate from TimedMap's queues; one background thread expires
     * entries for all sets.
     */
    private static final DelayQueue<tSched> dq = new DelayQueue<>();
    /**
     * Entries awaiting removal from dq, handed off because DelayQueue.remove scans the whole
     * queue.
     */
    private static final BlockingQueue<tSched> rq = new LinkedBlockingQueue<>();
    private final Consumer<T> afterDelete;

    static
    {
        MiscTools.threadPerTaskExecSvc.execute(() ->
        {
            while (true)
            {
                try
                {
                    // Exceptions, including any from afterDelete, are dropped so the loop keeps
                    // running for every set.
                    dq.take().removeIfPresent();
                }
                catch (Exception e)
                {
                }
            }
        });
        MiscTools.threadPerTaskExecSvc.execute(() ->
        {
            while (true)
            {
                try
                {
                    dq.remove(rq.take());
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    private static class tSched<t> implements Delayed
    {
        protected final StampedLock lockexpire = new StampedLock();
        protected final t key;
        private final TimedSet<t> set;
        /**
         * Latest deadline, moved forward on refresh without touching dq.
         */
        protected volatile long nanoExpires;
        /**
         * Deadline the entry is queued under in dq; reassigned only after dq hands the entry out.
         */
        protected volatile long queueExpires;
        protected volatile boolean isExpired = false;

        private tSched(t key, TimedSet<t> set)
        {
            this.key = key;
            this.set = set;
            if (set != null)
                nanoExpires = System.nanoTime() + set.nanoHoldTime;
            queueExpires = nanoExpires;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Identity equality so removal from timedmap or dq only matches this exact schedule
            // object, not a newer one for the same element.
            return this == obj;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }

        @Override
        public long getDelay(TimeUnit unit)
        {
            return unit.convert(queueExpires - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed o)
        {
            return queueExpires == ((tSched) o).queueExpires ? 0 : queueExpires > ((tSched) o).queueExpires ? 1 : -1;
        }

        protected void removeIfPresent()
        {
            long stamp = lockexpire.writeLock();
            try
            {
                // Equal deadlines mean no refresh since queueing, so the element is due; otherwise
                // it is requeued under the newer deadline. Example: queued for 10 s, refreshed to
                // 14 s, fires at 10 s and is requeued for 14 s.
                isExpired = nanoExpires == queueExpires;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
            if (isExpired)
            {
                // Fails if the element was removed or its entry replaced, so afterDelete only runs
                // on timed expiry.
                if (set.timedmap.remove(key, this))
                    if (set.afterDelete != null)
                        set.afterDelete.accept(key);
            }
            else
            {
                queueExpires = nanoExpires;
                dq.offer(this);
            }
        }

        protected boolean updateExpires()
        {
            long stamp = lockexpire.writeLock();
            try
            {
                nanoExpires = System.nanoTime() + set.nanoHoldTime;
                // Taken under the same lock as the check in removeIfPresent: true means this entry
                // already counted as due and must be replaced.
                return isExpired;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
        }
    }

    private static class cachedtSched<tc> extends tSched<tc>
    {

        /**
         * Weak so the static dq does not keep the set reachable; after collection, due entries are
         * dropped.
         */
        protected final Reference<TimedSet<tc>> setref;

        private cachedtSched(tc key, TimedSet<tc> set)
        {
            // A null set skips the superclass deadline setup.
            super(key, null);
            setref = new WeakReference<>(set);
            nanoExpires = System.nanoTime() + set.nanoHoldTime;
            queueExpires = nanoExpires;
        }

        @Override
        protected void removeIfPresent()
        {
            long stamp = lockexpire.writeLock();
            try
            {
                isExpired = nanoExpires == queueExpires;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
            if (isExpired)
            {
                TimedSet<tc> set;
                if ((set = setref.get()) != null)
                    if (set.timedmap.remove(key, this))
                        if (set.afterDelete != null)
                            set.afterDelete.accept(key);
            }
            else
            {
                queueExpires = nanoExpires;
                dq.offer(this);
            }
        }

        @Override
        protected boolean updateExpires()
        {
            long stamp = lockexpire.writeLock();
            try
            {
                TimedSet<tc> set;
                if ((set = setref.get()) != null)
                    nanoExpires = System.nanoTime() + set.nanoHoldTime;
                return isExpired;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
        }
    }

    private tSched<T> newtSched(T key)
    {
        return cached ? new cachedtSched<>(key, this) : new tSched<>(key, this);
    }

    private boolean dqRemoveMappedEntry(tSched entry)
    {
        if (entry == null) return false;
        // Removal from dq happens later on the background thread; true only means the element was
        // present.
        rq.offer(entry);
        return true;
    }

    /**
     * make a new timedset
     * 
     * @param HoldTime
     *            the time to allow elements to remain on set before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     */
    public TimedSet(long HoldTime, TimeUnit unit)
    {
        this(HoldTime, unit, null, false);
    }

    /**
     * make a new timedcacheset
     * 
     * @param HoldTime
     *            the time to allow elements to remain on set before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     * @param cached
     *            if true is passed, entries keep only a weak reference to the
     *            set, so the set may be garbage collected while its entries
     *            are still on the timer list
     */
    public TimedSet(long HoldTime, TimeUnit unit, boolean cached)
    {
        this(HoldTime, unit, null, cached);
    }

    /**
     * make a new timedset
     * 
     * @param HoldTime
     *            the time to allow elements to remain on set before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     * @param afterDelete
     *            a function to run after an element is deleted
     */
    public TimedSet(long HoldTime, TimeUnit unit, Consumer<T> afterDelete)
    {
        this(HoldTime, unit, afterDelete, false);
    }

    /**
     * make a new timedset
     * 
     * @param HoldTime
     *            the time to allow elements to remain on set before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     * @param afterDelete
     *            a function to run after an element is deleted
     * @param cached
     *            if true is passed, entries keep only a weak reference to the
     *            set, so the set may be garbage collected while its entries
     *            are still on the timer list
     */
    public TimedSet(long HoldTime, TimeUnit unit, Consumer<T> afterDelete, boolean cached)
    {
        this.cached = cached;
        this.afterDelete = afterDelete;
        if (HoldTime > 0)
        {
            nanoHoldTime = unit.toNanos(HoldTime);
        }
        else
        {
            nanoHoldTime = -1;
            // While set, add and addAll report true without storing, contains and containsAll
            // report false, and remove, removeAll and retainAll do nothing.
            m_isCleared = true;
        }
    }

    /**
     * Get the max amount of time elements may remain on the set.
     * 
     * @param unit
     *            the unit of time to return
     * @return the max amount of time elements may remain on the set.
     */
    public long getHoldTime(TimeUnit unit)
    {
        if (nanoHoldTime < 0)
            return nanoHoldTime;
        return unit.convert(nanoHoldTime, TimeUnit.NANOSECONDS);
    }

    @Override
    public void clear()
    {
        // Queues each entry for dq removal before emptying the map; threshold 1 lets the traversal
        // run in parallel on the common pool.
        timedmap.forEachValue(1, rq::offer);
        timedmap.clear();
    }

    /**
     * if an object is in the set reset its timeout
     * 
     * @param e
     *            the object to update
     */
    public void updateIfPresent(T e)
    {
        if (m_isCleared) return;
        timedmap.computeIfPresent(e, (f, v) ->
        {
            // A due entry cannot be revived, so a fresh one takes its place; the old one then
            // fails its remove(key, this).
            if (v.updateExpires())
            {
                tSched rv = newtSched(f);
                dq.add(rv);
                return rv;
            }
            return v;
        });
    }

    @Override
    public boolean add(T e)
    {
        if (m_isCleared) return true;
        AtomicBoolean added = new AtomicBoolean();
        timedmap.compute(e, (k, v) ->
        {
            if (v != null && !v.updateExpires())
            {
                return v;
            }
            // Reached for a new element or one whose entry was already due, so add returns true
            // only then; a live element is refreshed and gives false.
            added.set(true);
            tSched newentry = newtSched(k);
            dq.offer(newentry);
            return newentry;
        });
        return added.get();
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        if (m_isCleared) return true;
        // True if any element was added.
        boolean retval = false;
        for (T setel : c)
        {
            if (add(setel))
                retval = true;
        }
        return retval;
    }

    @Override
    public boolean contains(Object o)
    {
        if (m_isCleared) return false;
        return timedmap.containsKey(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        if (m_isCleared) return false;
        return timedmap.keySet().containsAll(c);
    }

    @Override
    public boolean isEmpty()
    {
        // No expiry check here; an element counts until the background thread removes it.
        return timedmap.isEmpty();
    }

    private class Titerator implements Iterator<T>
    {
        private final Iterator<Map.Entry<T, tSched>> iterator = timedmap.entrySet().iterator();
        private Map.Entry<T, tSched> last = null;

        @Override
        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        @Override
        public T next()
        {
            last = iterator.next();
            return last.getKey();
        }

        @Override
        public void remove()
        {
            if (last == null)
                throw new IllegalStateException("No element to remove");

            dqRemoveMappedEntry(last.getValue());
            last = null;
            iterator.remove();
        }
    }

    @Override
    public Iterator<T> iterator()
    {
        return new Titerator();
    }

    @Override
    public boolean remove(Object o)
    {
        if (m_isCleared) return false;
        return dqRemoveMappedEntry(timedmap.remove(o));
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        if (m_isCleared) return false;
        boolean retval = false;
        for (Object o : c)
        {
            if (remove(o))
                retval = true;
        }
        return retval;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        if (m_isCleared) return false;
        // Elements dropped here are not queued for dq removal; their entries stay in dq until due
        // and then find nothing to remove.
        return timedmap.keySet().retainAll(c);
    }

    @Override
    public int size()
    {
        return timedmap.size();
    }

    @Override
    public Object[] toArray()
    {
        return timedmap.keySet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return timedmap.keySet().toArray(a);
    }
}
