/*
 * Stores values under two keys as an outer map of inner maps, with each nested subclass choosing
 * the inner map type through createMap. An inner map with one entry is held as an immutable
 * singletonMap, and put or putAll replaces it with a createMap() map once a second inner key
 * arrives. remove drops an outer key whose inner map becomes empty. Reads return unmodifiable
 * views, or an empty map rather than null.
 */
package com.ibm.cic.common.core.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A map of maps.
 *
 * @param <K1> the key of the outer map
 * @param <K2> the key of the inner map
 * @param <V> the value in the innermost map
 */
public abstract class MapMap<K1, K2, V> {

	/**
	 * Shared raw instance backed by Collections.EMPTY_MAP whose createMap throws; emptyMap casts
	 * it to the caller's type arguments.
	 */
	@SuppressWarnings("rawtypes")
	public static final MapMap EMPTY = new MapMap(Collections.EMPTY_MAP) {
			protected Map createMap() { throw new java.lang.UnsupportedOperationException(); }
	};

	@SuppressWarnings("unchecked")
	public static <K1, K2, V> MapMap<K1, K2, V> emptyMap() {
		return (MapMap<K1, K2, V>) EMPTY; 
	}

	/**
	 * Both levels are HashMaps, so neither outer nor inner keys keep any order.
	 */
	public static <K1, K2, V> MapMap<K1, K2, V> newHashHash() {
		return new MapHashMap<K1, K2, V>(new HashMap<K1, Map<K2,V>>());
	}

	public static class MapHashMap<K1, K2, V> extends MapMap<K1, K2, V> {
		public MapHashMap(Map<K1, Map<K2,V>> map) { super(map); }
		protected Map<K2, V> createMap() { return new HashMap<K2, V>(); }
	}

	public static class MapLinkedHashMap<K1, K2, V> extends MapMap<K1, K2, V> {
		public MapLinkedHashMap(Map<K1, Map<K2,V>> map) { super(map); }
		protected Map<K2, V> createMap() { return new LinkedHashMap<K2, V>(); }
	}

	public static class MapHashCapacityMap<K1, K2, V> extends MapMap<K1, K2, V> {
		private final int capacity;
		public MapHashCapacityMap(Map<K1, Map<K2,V>> map, int capacity) { super(map); this.capacity = capacity; }
		protected Map<K2, V> createMap() { return new HashMap<K2, V>(capacity); }
	}

	public static class MapLinkedHashCapacityMap<K1, K2, V> extends MapMap<K1, K2, V> {
		private final int capacity;
		public MapLinkedHashCapacityMap(Map<K1, Map<K2,V>> map, int capacity) { super(map); this.capacity = capacity; }
		protected Map<K2, V> createMap() { return new LinkedHashMap<K2, V>(capacity); }
	}

	/**
	 * Inner maps use natural ordering, hence the Comparable bound on K2.
	 */
	public static class MapTreeMap<K1, K2 extends Comparable, V> extends MapMap<K1, K2, V> {
		public MapTreeMap(Map<K1, Map<K2,V>> map) { super(map); }
		protected Map<K2, V> createMap() { return new TreeMap<K2, V>(); }
	}

	public static class MapTreeComparatorMap<K1, K2, V> extends MapMap<K1, K2, V> {
		private final Comparator<? super K2> comparator;
		public MapTreeComparatorMap(Map<K1, Map<K2,V>> map, Comparator<? super K2> comparator) { super(map); this.comparator = comparator; }
		protected Map<K2, V> createMap() { return new TreeMap<K2, V>(comparator); }
	}

	private final Map<K1, Map<K2, V>> map;
	
	protected MapMap(Map<K1, Map<K2, V>> map) {
		super();
		this.map = map;
	}

	protected abstract Map<K2, V> createMap();

	/**
	 * The size hint is ignored here; putAll passes toAdd.size(), or one more when an existing
	 * single entry is carried over, for subclasses that override this.
	 */
	protected Map<K2, V> createMap(int initialSize) {
		return createMap();
	}

	@Override
	public String toString() {
		return Util.toString(map, new Util.MapFormatter() {
			protected String formatValue(Object value) {
				return Util.toString((Map)value, new Util.MapFormatter("=", " ")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			protected String emptyString() {
				return "(empty)"; //$NON-NLS-1$
			}
		});
	}

	public String getStats() {
		if (isEmpty()) {
			return "empty"; //$NON-NLS-1$
		}
		// min starts at Integer.MAX_VALUE so the first inner map sets it, and the empty check
		// above rules out dividing by zero. The average truncates: inner sizes 1, 2 and 2 give 5 /
		// 3 = 1.
		int min = Integer.MAX_VALUE, max = 0;
		long total = 0;
		for (Map<K2, V> innerMap : map.values()) {
			int size = innerMap.size();
			total += size;
			if (size < min) {
				min = size;
			}
			if (size > max) {
				max = size;
			}
		}
		int avg = (int) (total / map.size());
		return new StringBuilder()
			.append(map.size()).append(" maps; avg size: ").append(avg).append(", min: ").append(min).append(", max: ") //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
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
	public Map<K1, Map<K2,V>> toMap() {
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Never null: a missing outer key gives an empty map, a present one an unmodifiable view.
	 */
	public Map<K2,V> get(K1 key1) {
		Map<K2,V> innerMap = innerMap(key1);
		if (innerMap == null) 
			return Collections.emptyMap();
		return Collections.unmodifiableMap(innerMap);
	}

	/**
	 * Returns null both for a missing key and for a stored null value.
	 */
	public V get(K1 key1, K2 key2) {
		Map<K2, V> innerMap = innerMap(key1);
		return innerMap == null ? null : innerMap.get(key2);
	}

	private Map<K2,V> innerMap(K1 key) {
		return map.get(key);
	}

	public boolean contains(Object key) {
		return map.containsKey(key);
	}

	public Set<K1> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	/**
	 * Goes through get, so the set is unmodifiable and empty for a missing outer key.
	 */
	public Set<K2> keySet(K1 key1) {
		return get(key1).keySet();
	}

	public Set<Map.Entry<K1, Map<K2,V>>> entrySet() {
		return Collections.unmodifiableSet(map.entrySet());
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Example: put(a, x, 1) stores a singletonMap {x=1}; put(a, x, 5) swaps in a new singletonMap
	 * and returns 1; put(a, y, 2) copies x=1 into a fresh createMap() map, adds y=2 and returns
	 * null. From then on puts go straight to the mutable map.
	 */
	public V put(K1 key1, K2 key2, V value) {
		Map<K2, V> innerMap = innerMap(key1);
		if (innerMap == null) {
			map.put(key1, Collections.singletonMap(key2, value));
			return null;
		}
		if (innerMap.size() == 1) {
			Map.Entry<K2, V> entry = innerMap.entrySet().iterator().next();
			if (entry.getKey().equals(key2)) {
				map.put(key1, Collections.singletonMap(key2, value));
				return entry.getValue();
			}
			Map<K2, V> newInnerMap = createMap();
			map.put(key1, newInnerMap);
			newInnerMap.put(entry.getKey(), entry.getValue());
			newInnerMap.put(key2, value);
			return null;
		}
		return innerMap.put(key2, value);
	}

	/**
	 * A single entry goes through put so it may stay a singletonMap; several entries need a
	 * mutable map, and an existing single entry is copied into it first because a singletonMap
	 * cannot take more.
	 */
	public void putAll(K1 key1, Map<K2, V> toAdd) {
		if (toAdd.isEmpty())
			return;

		if (toAdd.size() == 1) {
			Map.Entry<K2, V> entry = toAdd.entrySet().iterator().next();
			put(key1, entry.getKey(), entry.getValue());
		} else {
			Map<K2, V> innerMap = innerMap(key1);
			if (innerMap == null) {
				innerMap = createMap(toAdd.size());
				map.put(key1, innerMap);
			} else if (innerMap.size() == 1) {
				Map.Entry<K2, V> entry = innerMap.entrySet().iterator().next();
				innerMap = createMap(toAdd.size() + 1);
				map.put(key1, innerMap);
				innerMap.put(entry.getKey(), entry.getValue());
			}
			innerMap.putAll(toAdd);
		}
	}

	/**
	 * Returns the detached inner map itself, which may be an immutable singletonMap.
	 */
	public Map<K2,V> remove(K1 key) {
		Map<K2,V> innerMap = map.remove(key);
		return innerMap == null ? Collections.<K2, V>emptyMap() : innerMap;
	}

	public V remove(K1 key1, K2 key2) {
		Map<K2,V> innerMap = innerMap(key1);
		if (innerMap == null)
			return null;
		// A singletonMap cannot be removed from, so the whole outer key is dropped when key2 finds
		// a non-null value; a different key2 leaves it untouched and returns null.
		if (innerMap.size() == 1) {
			V result = innerMap.get(key2);
			if (result != null) {
				map.remove(key1);
			}
			return result;
		}
		V result = innerMap.remove(key2);
		// Dropping an emptied inner map means size() counts only outer keys that still hold
		// entries.
		if (innerMap.isEmpty()) {
			map.remove(key1);
		}
		return result;
	}
}
