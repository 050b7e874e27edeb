package net.ralmelor.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A class to implement a timedelete map with an API similar to a ConcurrentHashMap.
 * One note is the atomic compute functions of this map are potentially blocking functions.
 * Also, all access functions should function properly across threads
 * but this class bye itself does otherwise not provide threadsafety by itself,
 * thus if deletion of entries comprises maintaing out of scope data (such as a concurrent 
 * hashmap counter cell) you will want to synchronize over the map object.
 *
 * @param <K>
 * @param <V>
 */
public final class TimedMap<K, V> extends AbstractMap<K, V>
{

    /**
     * Shared by every TimedMap: one timer queue and one background thread expire entries for all
     * instances.
     */
    private static final DelayQueue<mapentry> dq = new DelayQueue<>();
    /**
     * Entries waiting to be taken out of dq; DelayQueue.remove scans the queue, so callers hand
     * that work to the second background thread.
     */
    private static final BlockingQueue<mapentry> rq = new LinkedBlockingQueue<>();
    private final BiConsumer<K, V> afterDelete;

    private static class mapentry<k, v> implements Map.Entry<k, v>, Delayed
    {

        /**
         * Orders the expiry check in removeIfPresent against refreshes in updateExpires: a refresh
         * that wins causes a requeue, one that loses sees isExpired and replaces the entry.
         */
        protected final StampedLock lockexpire = new StampedLock();
        protected final k key;
        protected v value;
        private final TimedMap<k, v> map;
        /**
         * Latest deadline, moved forward by each refresh without touching dq.
         */
        protected volatile long nanoExpires;
        /**
         * Deadline under which the entry currently sits in dq; changed only after dq has handed
         * the entry out, since DelayQueue orders by it.
         */
        protected volatile long queueExpires;
        protected volatile boolean isExpired = false;

        private mapentry(k key, v value, TimedMap<k, v> map)
        {
            this.key = key;
            this.value = value;
            this.map = map;
            // A null map leaves both deadlines for the subclass constructor to set.
            if (map != null)
                nanoExpires = map.nanoHoldTime + System.nanoTime();
            queueExpires = nanoExpires;
        }

        @Override
        public k getKey()
        {
            return key;
        }

        @Override
        public v getValue()
        {
            return value;
        }

        @Override
        public v setValue(v value)
        {
            v retval = this.value;
            this.value = value;
            return retval;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Identity equality so remove(key, this) and dq.remove only match this exact entry,
            // never a newer entry for the same key.
            return this == obj;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode() ^ Objects.hashCode(value);
        }

        protected void removeIfPresent()
        {
            long stamp = lockexpire.writeLock();
            try
            {
                // An unchanged deadline means no refresh since queueing, so the entry is due;
                // otherwise it goes back on dq under the newer deadline.
                isExpired = nanoExpires == queueExpires;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
            if (isExpired)
            {
                // Succeeds only if the key still maps to this entry, so afterDelete runs for timed
                // expiry only, not after remove, clear or replacement.
                if (map.timedmap.remove(key, this))
                    if (map.afterDelete != null)
                        map.afterDelete.accept(key, value);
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
                nanoExpires = System.nanoTime() + map.nanoHoldTime;
                // True tells put and compute that this entry is already due and must be replaced,
                // not reused.
                return isExpired;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
        }

        @Override
        public long getDelay(TimeUnit unit)
        {
            return unit.convert(queueExpires - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed o)
        {
            return queueExpires == ((mapentry) o).queueExpires ? 0 : queueExpires > ((mapentry) o).queueExpires ? 1 : -1;
        }
    }

    private static class cachedmapentry<kc, vc> extends mapentry<kc, vc>
    {

        /**
         * Weak so the static dq does not keep the map reachable; once it is collected, due entries
         * are dropped and refreshes leave the deadline alone.
         */
        private final Reference<TimedMap<kc, vc>> mapref;

        private cachedmapentry(kc key, vc value, TimedMap<kc, vc> map)
        {
            // Passing null skips the superclass deadline setup; the map is held only through
            // mapref.
            super(key, value, null);
            nanoExpires = map.nanoHoldTime + System.nanoTime();
            queueExpires = nanoExpires;
            mapref = new WeakReference<>(map);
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
                TimedMap<kc, vc> map;
                if ((map = mapref.get()) != null)
                    if (map.timedmap.remove(key, this)) if (map.afterDelete != null) map.afterDelete.accept(key, value);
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
                TimedMap<kc, vc> map;
                if ((map = mapref.get()) != null)
                    nanoExpires = System.nanoTime() + map.nanoHoldTime;
                return isExpired;
            }
            finally
            {
                lockexpire.unlockWrite(stamp);
            }
        }

    }

    private mapentry<K, V> newMapentry(K key, V value)
    {
        return cached ? new cachedmapentry<>(key, value, this) : new mapentry<>(key, value, this);
    }

    private V dqRemoveMapEntry(mapentry<K, V> entry)
    {
        // Returns the removed value; dq removal is asynchronous, so the entry may still fire
        // first, and then finds nothing to remove.
        if (entry == null) return null;
        rq.offer(entry);
        return entry.getValue();
    }

    static
    {
        MiscTools.threadPerTaskExecSvc.execute(() ->
        {
            while (true)
            {
                try
                {
                    // Exceptions, including any thrown by afterDelete, are dropped so the loop
                    // keeps serving every map; a slow afterDelete delays expiry for all of them.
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

    private boolean m_isCleared = false;
    private final long nanoHoldTime;
    private final ConcurrentHashMap<K, mapentry<K, V>> timedmap = new ConcurrentHashMap<>();
    private final boolean cached;

    /**
     * Make a new timedmap
     * 
     * @param HoldTime
     *            the time to allow elements to remain on map before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     */
    public TimedMap(long HoldTime, TimeUnit unit)
    {
        this(HoldTime, unit, null, false);
    }

    /**
     * Make a new timedcachemap
     * 
     * @param HoldTime
     *            the time to allow elements to remain on map before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     * @param cached
     *            if true is passed, entries keep only a weak reference to the
     *            map, so the map may be garbage collected while its entries
     *            are still on the timer list
     */
    public TimedMap(long HoldTime, TimeUnit unit, boolean cached)
    {
        this(HoldTime, unit, null, cached);
    }

    /**
     * Make a new timedmap
     * 
     * @param HoldTime
     *            the time to allow elements to remain on map before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     * @param afterDelete
     *            a function to run after an element is deleted
     */
    public TimedMap(long HoldTime, TimeUnit unit, BiConsumer<K, V> afterDelete)
    {
        this(HoldTime, unit, afterDelete, false);
    }

    /**
     * make a new timedmap
     * 
     * @param HoldTime
     *            the time to allow elements to remain on map before they are
     *            automatically removed.
     * @param unit
     *            the unit of time that holdtime is in
     * @param afterDelete
     *            a function to run after an element is deleted
     * @param cached
     *            if true is passed, entries keep only a weak reference to the
     *            map, so the map may be garbage collected while its entries
     *            are still on the timer list
     */
    public TimedMap(long HoldTime, TimeUnit unit, BiConsumer<K, V> afterDelete, boolean cached)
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
            // While set, compute, put and remove do nothing and return null.
            m_isCleared = true;
        }
    }

    /**
     * Get the max amount of time elements may remain on the map.
     * 
     * @param unit
     *            the unit of time to return
     * @return the max amount of time elements may remain on the map.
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
        // Parallelism threshold 1 lets ConcurrentHashMap spread the traversal over the common
        // pool.
        timedmap.forEachValue(1, v -> rq.offer(v));
        timedmap.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new EntrySet();
    }

    private class EntrySet extends AbstractSet<Map.Entry<K, V>>
    {

        private class entryIterator implements Iterator<Map.Entry<K, V>>
        {

            private final Iterator<mapentry<K, V>> iterator = timedmap.values().iterator();
            private mapentry<K, V> last = null;

            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            @Override
            public Map.Entry<K, V> next()
            {
                last = iterator.next();
                return last;
            }

            @Override
            public void remove()
            {
                if (last == null)
                    throw new IllegalStateException("No element to remove");
                dqRemoveMapEntry(last);
                last = null;
                iterator.remove();
            }
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator()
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
        // Reading does not extend an entry's deadline; only put and compute do.
        return Optional.ofNullable(timedmap.get(key)).map(mapentry::getValue).orElse(null);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return timedmap.containsKey(key);
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction)
    {
        if (m_isCleared) return null;
        mapentry<K, V> retval = timedmap.compute(key, (k, v) ->
        {
            V newval = remappingFunction.apply(k, v == null ? null : v.getValue());
            if (newval == null)
            {
                dqRemoveMapEntry(v);
                return null;
            }
            // A live entry is kept, now with a fresh deadline. A new or already-due entry is
            // replaced by a fresh entry with its own dq slot.
            if (v != null && !v.updateExpires())
            {
                v.setValue(newval);
                return v;
            }
            mapentry<K, V> eretval = newMapentry(k, newval);
            dq.offer(eretval);
            return eretval;
        });
        return retval == null ? null : retval.getValue();
    }

    @Override
    public V put(K key, V value)
    {
        if (m_isCleared) return null;
        Objects.requireNonNull(value, "value is null");
        // Carries the previous value out of the lambda; it is returned even when that entry was
        // already due but not yet unmapped.
        AtomicReference<V> oldvalue = new AtomicReference<>();
        timedmap.compute(key, (k, v) ->
        {
            if (v != null)
                oldvalue.set(v.getValue());
            if (v != null && !v.updateExpires())
            {
                v.setValue(value);
                return v;
            }
            mapentry<K, V> newentry = newMapentry(k, value);
            dq.offer(newentry);
            return newentry;
        });
        return oldvalue.get();
    }

    @Override
    public V remove(Object key)
    {
        if (m_isCleared) return null;
        return dqRemoveMapEntry(timedmap.remove(key));
    }

    public void parallelForEachEntry(Consumer<? super Map.Entry<K, V>> action)
    {
        // The action may run concurrently on common pool threads and receives the live entries;
        // setValue on them changes the map without extending the deadline.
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
}
