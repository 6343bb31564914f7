package com.ibm.cic.common.core.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * MapCollection plays the role of a map of collections, hiding the internal complexity of managing empty and single item collections.
 * 
 * Subclass must implement {@link #createCollection()}. {@link #createCollection(Object)} needs to be overridden if the created collection's
 * {@link Collection#add(Object)} does not allow "duplicates" or handles them in a special way (for example, a set).
 * see                 MapList
 * @param <K>
 *            key
 * @param <V>
 *            value inside the collection
 * @param <C>
 *            collection type
 */
public abstract class MapCollection<K, V, C extends Collection<V>> {

	/**
	 * Iterates the live inner map values. Subclasses supply next(), and removal is always refused
	 * so entries cannot be dropped through this iterator.
	 */
	protected abstract static class ValuesIterator<V, C extends Collection<V>> implements Iterator<C> {
		protected final Iterator<C> iter;

		ValuesIterator(MapCollection<?, V, C> x) {
			this.iter = x.map.values().iterator();
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public void remove() {
			throw new java.lang.UnsupportedOperationException();
		}
	}

	/**
	 * Wraps the source's map in an unmodifiable view, so mutators on this object throw while reads
	 * still see later changes made through the source.
	 */
	protected abstract static class UnmodifiableMapCollection<K, V, C extends Collection<V>> extends MapCollection<K, V, C> {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		UnmodifiableMapCollection(MapCollection<K, V, C> c) {
			super((Map) Collections.unmodifiableMap(c.map));
		}
	}

	protected final Map<K, C> map;

	protected MapCollection(Map<K, C> map) {
		super();
		this.map = map;
	}

	protected abstract C createCollection();

	/**
	 * Overriding classes may return an immutable single-item collection. add() and addAll()
	 * replace such a collection instead of mutating it.
	 */
	protected C createCollection(V value) {
		C result = createCollection();
		result.add(value);
		return result;
	}

	protected C createCollection(V value1, V value2) {
		C result = createCollection();
		result.add(value1);
		result.add(value2);
		return result;
	}

	protected C createCollection(Collection<? extends V> values) {
		C result = createCollection();
		result.addAll(values);
		return result;
	}

	protected C createCollection(V value, Collection<? extends V> values) {
		C result = createCollection();
		result.add(value);
		result.addAll(values);
		return result;
	}

	@Override
	public String toString() {
		return Util.toString(map, new Util.MapFormatter() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			protected String formatValue(Object value) {
				return Util.toString((Collection) value, new Util.Formatter(", "));
			}

			@Override
			protected String emptyString() {
				return "(empty)"; //$NON-NLS-1$
			}
		});
	}

	/**
	 * Final so every subclass compares by keys and per-key collections only. The concrete
	 * collection types matter only through their own equals().
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (!(obj instanceof MapCollection<?, ?, ?>))
			return false;

		MapCollection<K, V, C> that = cast(obj);
		if (this.size() != that.size())
			return false;

		Set<K> keys = keySet();
		if (!keys.equals(that.keySet()))
			return false;

		for (K key : keys) {
			if (!getCollection(key).equals(that.getCollection(key)))
				return false;
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private static <K, V, C extends Collection<V>> MapCollection<K, V, C> cast(Object obj) {
		return (MapCollection<K, V, C>) obj;
	}

	/**
	 * XOR of key and collection hashes does not depend on iteration order, so it matches equals()
	 * for maps with different key orders.
	 */
	@Override
	public final int hashCode() {
		int h = 0;
		for (K key : keySet()) {
			h ^= key.hashCode();
			h ^= getCollection(key).hashCode();
		}
		return h;
	}

	public String getStats() {
		if (isEmpty()) {
			return "empty"; //$NON-NLS-1$
		}
		// isEmpty() was checked above, so the division below never sees zero and min is always
		// replaced. For sizes 1, 2 and 4, avg is 7/3 = 2.
		int min = Integer.MAX_VALUE, max = 0;
		long total = 0;
		for (C col : map.values()) {
			int size = col.size();
			total += size;
			if (size < min) {
				min = size;
			}
			if (size > max) {
				max = size;
			}
		}
		int avg = (int) (total / map.size());
		return new StringBuilder().append(map.size()).append(" collections; avg size: ").append(avg).append(", min: ").append(min).append(", max: ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(max).toString();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Get an unmodifiable view of this map's inner map.
	 * 
	 * @return map
	 */
	public Map<K, C> toMap() {
		return Collections.unmodifiableMap(map);
	}

	protected C getCollection(K key) {
		return map.get(key);
	}

	public boolean contains(K key) {
		return map.containsKey(key);
	}

	public boolean contains(K key, V value) {
		C collection = getCollection(key);
		// A missing key and a key whose collection lacks the value both give false.
		if (collection != null && collection.contains(value))
			return true;
		else
			return false;

	}

	public Set<K> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	public Set<Map.Entry<K, C>> entrySet() {
		return Collections.unmodifiableSet(map.entrySet());
	}

	public abstract Iterator<C> valuesIterator();

	public Iterable<C> valuesIterable() {
		return new Iterable<C>() {
			public Iterator<C> iterator() {
				return valuesIterator();
			}
		};
	}

	public void clear() {
		map.clear();
	}

	/**
	 * A size-one collection may be immutable, so growing it builds a new two-item collection. An
	 * equal single element returns false without a change, which keeps one-item sets and lists
	 * alike.
	 */
	public boolean add(K key, V value) {
		C collection = getCollection(key);
		if (collection == null) {
			map.put(key, createCollection(value));
			return true;
		}
		// A null single element throws here.
		if (collection.size() == 1) {
			V elem = collection.iterator().next();
			if (elem.equals(value))
				return false;
			
			map.put(key, createCollection(elem, value));
			return true;
		}
		return collection.add(value);
	}

	public boolean addAll(K key, Collection<? extends V> values) {
		// An empty collection leaves the map unchanged, so no key is ever mapped to an empty
		// collection.
		if (values.isEmpty())
			return false;

		if (values.size() == 1)
			return this.add(key, values.iterator().next());

		C collection = getCollection(key);
		if (collection == null) {
			map.put(key, createCollection(values));
			return true;
		}

		// The existing single element goes first, then the new values. Duplicates of it are not
		// filtered here.
		if (collection.size() == 1) {
			map.put(key, createCollection(collection.iterator().next(), values));
			return true;
		}

		return collection.addAll(values);
	}

	/**
	 * 
	 * @param other
	 * @return true if this map collection was modified by the add
	 */
	public boolean addAll(MapCollection<K, V, C> other) {
		boolean result = false;
		for (Map.Entry<K, C> entry : other.entrySet()) {
			// |= keeps calling addAll for every entry even after one has already reported a
			// change.
			result |= addAll(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * 
	 * @param key
	 * @return previous collection for key or null
	 */
	protected C removeCollection(K key) {
		return map.remove(key);
	}

	public boolean remove(K key, V value) {
		C collection = getCollection(key);
		// A single value may sit in an immutable collection, so its key is dropped instead.
		if (collection != null && collection.size() == 1 && collection.contains(value)) {
			map.remove(key);
			return true;
		}
		// A collection emptied by removal is dropped with its key, so keySet() only lists keys
		// that hold values.
		if (collection != null && collection.remove(value)) {
			if (collection.isEmpty()) {
				map.remove(key);
			}
			return true;
		}
		return false;
	}

}
