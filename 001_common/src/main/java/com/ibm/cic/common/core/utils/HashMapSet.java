/*
 * Maps each key to a set of values, keeping insertion order for both keys and values. Lookups of
 * an absent key return the shared Collections.EMPTY_SET rather than null. getOrCreate and
 * contains(Object) tell a missing key from a present one by comparing against that instance.
 */
package com.ibm.cic.common.core.utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation of a set map.
 * This map contains a single key and related set of entries
 */
public class HashMapSet {
	
	private final Map map;
	
	public HashMapSet() {
		this(4);
	}
	
	public HashMapSet(int initialMapCapacity) {
		map = new LinkedHashMap(initialMapCapacity);
	}
	
	public String toString() {
		return toString(""); //$NON-NLS-1$
	}
	
	/**
	 * Keys appear in insertion order, each followed by its values on indented lines. Every entry
	 * ends in a newline, which the final setLength drops.
	 */
	public String toString(String indent) {
		if (map.isEmpty())
			return indent + "(empty)"; //$NON-NLS-1$
		StringBuffer sb = new StringBuffer(64 * map.size());
		for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
			Object key = i.next();
			Set set = getOrCreate(key);
			sb.append(indent).append(key).append(':');
			append(sb, indent + "  ", set); //$NON-NLS-1$
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
	
	protected Set createSet() {
		return new LinkedHashSet(4);
	}
	
	protected void append(StringBuffer sb, String indent, Set set) {
		if (set.size() != 0) {
			sb.append('\n');
			for (Iterator i = set.iterator(); i.hasNext(); ) {
				sb.append(indent).append(i.next()).append('\n');
			}
		}
		else
			sb.append(" (empty)\n"); //$NON-NLS-1$	
	}
	
	public int size() {
		return map.size();
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	/**
	 * True for an absent key as well as for a key mapped to an empty set.
	 */
	public boolean isEmpty(Object key) {
		return get(key).isEmpty();
	}
	
	public Set keySet() {
		return map.keySet();
	}
	
	public boolean contains(Object key, Object value) {
		return get(key).contains(value);
	}

	/**
	 * True for any key present in the map, even one whose set is empty.
	 */
	public boolean contains(Object key) {
		if (get(key) != Collections.EMPTY_SET)
			return true;
		else
			return false;
	}

	public Set getOrCreate(Object key) {
		Set set = get(key);
		if (set == Collections.EMPTY_SET) {
			set = createSet();
			map.put(key, set);
		}
		return set;
	}
	
	public Set get(Object key) {
		Set set = (Set)map.get(key);
		return (set != null) ? set : Collections.EMPTY_SET;
	}
	
	public boolean add(Object key, Object value) {
		return getOrCreate(key).add(value);
	}
	
	public boolean remove(Object key, Object value) {
		// Returns false for an absent key. Removing the last value leaves the key mapped to an
		// empty set.
		return get(key).remove(value);
	}
	
	public Set remove(Object key) {
		return (Set)map.remove(key);
	}
	
}
