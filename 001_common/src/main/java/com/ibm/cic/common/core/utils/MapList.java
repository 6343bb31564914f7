/*
 * Keeps a list of values for each key on top of MapCollection, with keys in insertion order by
 * default through a LinkedHashMap. A key's first value is stored as an immutable singletonList,
 * and larger lists are ArrayLists built by the createCollection overloads. Reads hand out
 * unmodifiable lists or an empty list instead of null. EMPTY and unmodifiableView expose maps that
 * cannot be written through.
 */
package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A MapList plays the role of a map of lists, hiding the internal complexity of managing empty and single item lists.
 * 
 * create list if needed and optimize single item lists
 * 
 * 
 * @param <K>
 *            key
 * @param <V>
 *            value inside the list
 */
public class MapList<K, V> extends MapCollection<K, V, List<V>> {
	/**
	 * Each next call wraps the stored list unmodifiable, so iterating callers cannot change the
	 * lists held in the map; remove is inherited and throws.
	 */
	private static class ListValuesIterator<V> extends ValuesIterator<V, List<V>> {
		ListValuesIterator(MapCollection<?, V, List<V>> x) {
			super(x);
		}

		public List<V> next() {
			return Collections.unmodifiableList(iter.next());
		}
	}

	/**
	 * Shared raw instance backed by Collections.EMPTY_MAP, so it holds no keys and its
	 * createCollection throws; empty() returns it under any type arguments.
	 */
	@SuppressWarnings("rawtypes")
	public static final MapList EMPTY = new MapList(Collections.EMPTY_MAP) {
		protected List createCollection() {
			throw new java.lang.UnsupportedOperationException();
		}
	};

	@SuppressWarnings("unchecked")
	public static <K, V> MapList<K, V> empty() {
		return EMPTY;
	}

	public static <K, V> MapList<K, V> newMapList() {
		return new MapList<K, V>();
	}

	public static <K, V> MapList<K, V> newMapList(int initialCapacity) {
		return new MapHashCapacityList<K, V>(initialCapacity);
	}

	public static class MapHashCapacityList<K, V> extends MapList<K, V> {
		private final int initialCapacity;

		public MapHashCapacityList(int initialCapacity) {
			this(new LinkedHashMap<K, List<V>>(), initialCapacity);
		}

		public MapHashCapacityList(Map<K, List<V>> map, int initialCapacity) {
			super(map);
			this.initialCapacity = initialCapacity;
		}

		/**
		 * MapList overrides the single-value and collection-based factories itself, so this
		 * capacity only sizes the list built when a second value joins a single one through
		 * createCollection(V, V).
		 */
		protected List<V> createCollection() {
			return new ArrayList<V>(initialCapacity);
		}
	}

	public MapList() {
		this(new LinkedHashMap<K, List<V>>());
	}

	public MapList(Map<K, List<V>> map) {
		this(map, true);
	}

	// Views wrap an existing, possibly non-empty map and skip the emptiness check
	private MapList(Map<K, List<V>> map, boolean requireEmpty) {
		super(map);
		// Public constructors pass true, so a caller's map that already has entries raises
		// IllegalArgumentException; only the unmodifiable view passes false.
		if (requireEmpty && !map.isEmpty())
			throw new IllegalArgumentException("map must be empty"); //$NON-NLS-1$
	}

	protected List<V> createCollection() {
		return new ArrayList<V>();
	}

	@Override
	protected List<V> createCollection(V value) {
		// A sole value becomes an immutable singletonList; add replaces it when a second value
		// arrives, and remove drops the key rather than removing from it.
		return Collections.singletonList(value);
	}

	@Override
	protected List<V> createCollection(Collection<? extends V> values) {
		return new ArrayList<V>(values);
	}

	@Override
	protected List<V> createCollection(V value, Collection<? extends V> values) {
		// Sized exactly for the existing value plus the new ones, for example one stored value and
		// three added gives capacity 4.
		List<V> result = new ArrayList<V>(values.size() + 1);
		result.add(value);
		result.addAll(values);
		return result;
	}

	public List<V> get(K key) {
		List<V> list = getCollection(key);
		// A missing key yields an empty list, not null, so callers can iterate without checking.
		return list == null ? Collections.<V> emptyList() : Collections.unmodifiableList(list);
	}

	public Iterator<List<V>> valuesIterator() {
		return new ListValuesIterator<V>(this);
	}

	public List<V> remove(K key) {
		List<V> list = removeCollection(key);
		// Returns the detached stored list unwrapped, which may be an immutable singletonList.
		return list == null ? Collections.<V> emptyList() : list;
	}

	public MapList<K, V> unmodifiableView() {
		return new UnmodifiableMapList<K, V>(this);
	}

	private static class UnmodifiableMapList<K, V> extends MapList<K, V> {
		public UnmodifiableMapList(MapList<K, V> mapList) {
			// The view shares the source's map through Collections.unmodifiableMap, so later
			// changes to the source show through it.
			super(Collections.unmodifiableMap(mapList.map), false);
		}

		protected List<V> createCollection() {
			throw new java.lang.UnsupportedOperationException();
		}

		protected List<V> getCollection(K key) {
			// Read-only, so add and remove throw instead of changing the source's list.
			List<V> list = super.getCollection(key);
			return list == null ? null : Collections.unmodifiableList(list);
		}
	}
}
