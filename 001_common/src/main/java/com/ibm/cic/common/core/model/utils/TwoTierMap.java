/*
 * Stores values under a pair of keys by nesting maps: the outer map holds an inner map from second
 * key to value for each first key. put creates the inner map on first use through createInner.
 * remove drops the inner map once it is empty, so every first key in keySet has at least one
 * value. The field size counts key pairs and only put and remove change it. keySet, entrySet and
 * getAll return the maps' own views, while values builds a new list.
 */
package com.ibm.cic.common.core.model.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map with a two-part key: the first key selects an inner map, the second key a value in it.
 * The policy chooses whether the outer map (bit 1) and the inner maps (bit 2) keep insertion
 * order; 3 keeps both. Empty inner maps are dropped.
 */
public class TwoTierMap<K1, K2, V> {

	/** The outer map keeps insertion order. */
	public static final int POLICY_ORDERED_OUTER = 1;
	/** The inner maps keep insertion order. */
	public static final int POLICY_ORDERED_INNER = 2;

	private final int policy;
	private final Map<K1, Map<K2, V>> map;
	/**
	 * Counts distinct (first key, second key) pairs, not first keys.
	 */
	private int size;

	/**
	 * @param initialCapacity the expected number of first keys
	 * @param policy a combination of the POLICY_ flags
	 */
	public TwoTierMap(int initialCapacity, int policy) {
		this.policy = policy;
		// With policy 0 or 2 the outer map is a HashMap, so first keys come back in no set order.
		this.map = (policy & POLICY_ORDERED_OUTER) != 0 ? new LinkedHashMap<K1, Map<K2, V>>(initialCapacity) : new HashMap<K1, Map<K2, V>>(initialCapacity);
	}

	private Map<K2, V> createInner() {
		return (policy & POLICY_ORDERED_INNER) != 0 ? new LinkedHashMap<K2, V>(4) : new HashMap<K2, V>(4);
	}

	/**
	 * @return the value held before under the two keys, or null
	 */
	public V put(K1 key1, K2 key2, V value) {
		Map<K2, V> inner = map.get(key1);
		if (inner == null) {
			inner = createInner();
			map.put(key1, inner);
		}
		// put returns null both for a new key and for a key that held null, so the old value alone
		// cannot show whether size must grow. Example: put(a, x, 1) then put(a, x, 2) leaves size
		// at 1 and returns 1.
		boolean had = inner.containsKey(key2);
		V old = inner.put(key2, value);
		if (!had)
			size++;
		return old;
	}

	public V get(K1 key1, K2 key2) {
		Map<K2, V> inner = map.get(key1);
		return inner == null ? null : inner.get(key2);
	}

	/**
	 * @return the values under the first key, empty if none; a view of the inner map
	 */
	public Collection<V> getAll(K1 key1) {
		Map<K2, V> inner = map.get(key1);
		return inner == null ? Collections.<V> emptyList() : inner.values();
	}

	public boolean containsKey(K1 key1, K2 key2) {
		Map<K2, V> inner = map.get(key1);
		return inner != null && inner.containsKey(key2);
	}

	public V remove(K1 key1, K2 key2) {
		Map<K2, V> inner = map.get(key1);
		// containsKey, not a null result, decides whether the pair existed, so removing a pair
		// that holds null still lowers size.
		if (inner == null || !inner.containsKey(key2))
			return null;
		V old = inner.remove(key2);
		size--;
		// After put(a, x, 1) and remove(a, x), keySet no longer holds a.
		if (inner.isEmpty())
			map.remove(key1);
		return old;
	}

	/**
	 * @return the first keys
	 */
	public Set<K1> keySet() {
		return map.keySet();
	}

	public Set<Map.Entry<K1, Map<K2, V>>> entrySet() {
		return map.entrySet();
	}

	/**
	 * @return a new list of all values, in the order of the keys
	 */
	public Collection<V> values() {
		// Values come grouped by first key, in outer map order and then inner map order. Example:
		// with policy 3, put(a,x,1), put(b,x,3), put(a,y,2) gives [1, 2, 3].
		List<V> result = new ArrayList<V>(size);
		for (Map<K2, V> inner : map.values())
			result.addAll(inner.values());
		return result;
	}

	/**
	 * @return the number of values
	 */
	public int size() {
		return size;
	}

	public String toString() {
		return map.toString();
	}
}
