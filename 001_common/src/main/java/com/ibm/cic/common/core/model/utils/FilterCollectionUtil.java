package com.ibm.cic.common.core.model.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 * filters a Collection of objects given a {@link CollectionFilter}.
 *
 * Common filters are handled by this class itself or other provided filters.
 *
 */
public class FilterCollectionUtil {

    /**
     * filtering interface.
     *
     */
    public interface CollectionFilter {
        /**
         * Returns true to keep o. The bulk filter methods below run two passes, so this is called
         * twice per element.
         */
        public boolean include(Object o);
    }

    /**
     * filter based on the instanceof test
     *
     */
    public static class InstanceOfFilter implements CollectionFilter {
        private final Class type;

        public InstanceOfFilter(Class type) {
            this.type = type;
        }

        /**
         * Class.isInstance is false for null, so this filter never includes null elements.
         */
        public boolean include(Object o) {
            return this.type.isInstance(o);
        }
    }

    /**
     * filter that ors several filters
     *
     */
    public static class ORFilter implements CollectionFilter {
        private final CollectionFilter[] filters;

        public ORFilter(CollectionFilter[] filters) {
            this.filters = filters;
        }

        /**
         * Stops at the first filter that accepts. With an empty array, nothing is included.
         */
        public boolean include(Object o) {
            for (CollectionFilter filter : this.filters) {
                if (filter.include(o)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Negate the result of the filter
     *
     */
    public static class NotFilter implements CollectionFilter {
        private final CollectionFilter filter;

        public NotFilter(CollectionFilter filter) {
            this.filter = filter;
        }

        public boolean include(Object o) {
            return !this.filter.include(o);
        }

    }

    /**
     * Use a filter while traversing over an iterator.
     * <p>
     * <em>WARNING: </em> this iterator does not support the remove and throws UnsupportedOperationException
     *
     */
    public static class FilterIterator implements Iterator {
        /**
         * Marks that no element is pending. It is distinct from null, so a null element the filter
         * accepts is still returned.
         */
        private static final Object NONE = new Object();

        private Object next;

        private final Iterator iter;

        private final CollectionFilter filter;

        public FilterIterator(Iterator iter, CollectionFilter filter) {
            this.iter = iter;
            this.filter = filter;
            this.next = NONE;
        }

        /**
         * Reads ahead until the filter accepts an element and holds that element as pending.
         * Repeated calls without next() consume no further elements.
         */
        public boolean hasNext() {
            if (this.next != NONE) {
                return true;
            }
            while (this.iter.hasNext()) {
                this.next = this.iter.next();
                if (this.filter.include(this.next)) {
                    return true;
                }
            }
            // do not keep a rejected element as pending
            this.next = NONE;
            return false;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object result = this.next;
            // Clears the pending element so the following hasNext() reads ahead again.
            this.next = NONE;
            return result;
        }

        /**
         * After hasNext(), the underlying iterator may already be past the returned element, so
         * removing through it would hit a different element.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Abstraction to create the iterator. Useful for lazy evaluation.
     *
     */
    public interface IteratorFactory {

        /**
         * create an iterator
         *
         * @return the iterator for this data
         */
        public abstract Iterator createIterator();

    }

    /**
     * @param iter
     *            the iterator
     * @param filter
     *            the filter
     * @return the number of iterator elements that match the filter.
     *
     */
    public static int countIncluded(Iterator iter, CollectionFilter filter) {
        // Consumes iter to the end. Reading the elements afterwards needs a fresh iterator.
        FilterIterator ti = new FilterIterator(iter, filter);
        int count = 0;
        while (ti.hasNext()) {
            ti.next();
            ++count;
        }
        return count;
    }

    /**
     * filter and add to the target collection; preallocates ArrayList storage
     *
     * @param iterFact
     *            the iterator factory
     * @param target
     *            the ArrayList for results
     * @param filter
     *            the filter
     */
    public static void filter(IteratorFactory iterFact, ArrayList target, CollectionFilter filter) {
        // Two passes: the factory must return a new iterator over the same data each time. The
        // count only sizes storage; the second pass decides what is added.
        int n = countIncluded(iterFact.createIterator(), filter);
        // Existing target contents are kept. For example, size 10 with 4 matches ensures room for
        // 14.
        target.ensureCapacity(target.size() + n);
        doFilter(target, iterFact.createIterator(), filter);
    }

    /**
     * Filter and add to the target collection; preallocates ArrayList storage
     *
     * @param data
     *            the incoming data
     * @param target
     *            the ArrayList for results
     * @param filter
     *            the filter
     */
    public static void filter(Collection data, ArrayList target, CollectionFilter filter) {
        int n = countIncluded(data.iterator(), filter);
        target.ensureCapacity(target.size() + n);
        doFilter(target, data.iterator(), filter);
    }

    /**
     * Utility to filter based on Class
     *
     * @param data
     *            the incoming data
     * @param target
     *            the ArrayList for results
     * @param type
     *            the class to filter on
     */
    public static void filter(Collection data, ArrayList target, Class type) {
        CollectionFilter filter = new InstanceOfFilter(type);
        int n = countIncluded(data.iterator(), filter);
        target.ensureCapacity(target.size() + n);
        doFilter(target, data.iterator(), filter);
    }

    /**
     * filter into a new ArrayList; preallocates ArrayList storage
     *
     * @param data
     *            the incoming data
     * @param filter
     *            the filter
     * @return a newly allocated ArrayList containing the filtered results.
     */
    public static ArrayList filter(Collection data, CollectionFilter filter) {
        int n = countIncluded(data.iterator(), filter);
        // Exact capacity for the matches. No matches gives an empty list.
        ArrayList target = new ArrayList(n);
        doFilter(target, data.iterator(), filter);
        return target;
    }

    /**
     * filter base on class
     *
     * @param data
     *            the incoming data
     * @param type
     *            a class to filter on
     * @return a newly allocated ArrayList containing the filtered results.
     */
    public static ArrayList filter(Collection data, Class type) {
        CollectionFilter filter = new InstanceOfFilter(type);
        return filter(data, filter);
    }

    /**
     * Filter based on several types
     *
     * @param data
     *            the incoming data
     * @param types
     *            one or more classes to filter on
     * @return a newly allocated ArrayList containing the filtered results.
     */
    public static ArrayList filter(Collection data, Class[] types) {
        // An empty types array gives an ORFilter with no filters, so the result is an empty list.
        CollectionFilter[] filters = new CollectionFilter[types.length];
        for (int i = 0; i < types.length; i++) {
            Class type = types[i];
            filters[i] = new InstanceOfFilter(type);
        }
        CollectionFilter filter = new ORFilter(filters);
        return filter(data, filter);
    }

    /**
     * copy the incoming data filtered onto the outgoing collection.
     *
     * @param outgoing
     *            target, usually a collection
     * @param iter
     *            iterator over the input
     * @param filter
     *            filter function
     *
     */
    private static void doFilter(Collection outgoing, Iterator iter, CollectionFilter filter) {
        FilterIterator ti = new FilterIterator(iter, filter);
        while (ti.hasNext()) {
            Object t = ti.next();
            // Appends in iteration order. The target is not cleared first.
            outgoing.add(t);
        }
    }

}
