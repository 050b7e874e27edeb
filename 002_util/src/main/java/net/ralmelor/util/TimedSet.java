/*
 * Implements a Set by storing each element as a key of a TimedMap whose value is always
 * Boolean.FALSE, so every operation is a direct delegation to that map. Membership, size and
 * iteration therefore follow whatever the map currently holds, and hold time, clearing and
 * shutdown pass straight through to it.
 */
package net.ralmelor.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class TimedSet<T> extends AbstractSet<T> {

    /**
     * Keys are the set's elements; the Boolean value carries no meaning.
     */
    private final TimedMap<T, Boolean> timedmap;

    public TimedSet(long HoldTime, TimeUnit unit) {
        timedmap = new TimedMap<>(HoldTime, unit);
    }

    // After delete is given only the key!
    public TimedSet(long HoldTime, TimeUnit unit, Consumer<T> afterDelete) {
        // The map's two-argument callback is adapted to a one-argument consumer by dropping the
        // Boolean value.
        timedmap = new TimedMap<>(HoldTime, unit, (T t, Boolean b) -> afterDelete.accept(t));
    }

    public long getHoldTime(TimeUnit unit) {
        return timedmap.getHoldTime(unit);
    }

    @Override
    public void clear() {
        timedmap.clear();
    }

    public void shutdown() {
        timedmap.shutdown();
    }

    @Override
    public boolean add(T e) {
        // A null from put means the key had no earlier entry, because every stored value is
        // non-null, so true marks a new element.
        return (timedmap.put(e, Boolean.FALSE) == null);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean retval = false;
        // Keeps adding after the first success, so every element is offered and the result is true
        // if any one was new.
        for (T setel : c) if (add(setel)) retval = true;
        return retval;
    }

    @Override
    public boolean contains(Object o) {
        return timedmap.containsKey(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object t : c) if (!contains(t)) return false;
        return true;
    }

    @Override
    public boolean isEmpty() {
        return timedmap.isEmpty();
    }

    private class Titerator implements Iterator<T> {

        private final Iterator<Map.Entry<T, Boolean>> iterator = timedmap.entrySet().iterator();
        /**
         * Holds the entry from the last successful next; null means remove has nothing to act on.
         */
        private Map.Entry<T, Boolean> last = null;

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public T next() {
            try {
                last = iterator.next();
            } catch (NoSuchElementException e) {
                // Resetting here makes a remove after the iterator is exhausted throw
                // IllegalStateException.
                last = null;
                throw e;
            }
            return last.getKey();
        }

        @Override
        public void remove() {
            if (last == null) throw new IllegalStateException("No element to remove");
            iterator.remove();
        }

    }

    @Override
    public Iterator<T> iterator() {
        return new Titerator();
    }

    @Override
    public boolean remove(Object o) {
        return (timedmap.remove(o) != null);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean retval = false;
        for (Object o : c) if (remove(o)) retval = true;
        return retval;
    }

    @Override
    public int size() {
        return timedmap.size();
    }

    @Override
    public Object[] toArray() {
        return timedmap.keySet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // This T is the method's own type parameter, not the set's element type.
        return timedmap.keySet().toArray(a);
    }

}
