package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HashMapList {
	
	private final Map map;						// Map<Object, List>
	private final int initialListCapacity;
	
	public HashMapList() {
		this(4);
	}

	public HashMapList(int initialMapCapacity) {
		this(initialMapCapacity, 4);
	}

	public HashMapList(int initialMapCapacity, int initialListCapacity) {
		map = new LinkedHashMap(initialMapCapacity);
		this.initialListCapacity = initialListCapacity;
	}

	public String toString() {
		if (map.isEmpty()) {
			return "(empty)"; //$NON-NLS-1$
		}
		StringBuffer sb = new StringBuffer(64 * map.size());
		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			List list = get(key);
			sb.append(key).append(':');
			if (list.size() == 0) {
				sb.append(" (empty)\n"); //$NON-NLS-1$
			} else if (list.size() == 1) {
				// inline on one line
			} else {
				sb.append('\n');
			}
			for (Iterator j = list.iterator(); j.hasNext();) {
				Object value = j.next();
				sb.append("  ").append(value).append('\n'); //$NON-NLS-1$
			}
		}
		// Drops the final newline; the map is non-empty here and every key adds text ending in a
		// newline.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public int size() {
		return map.size();
	}
	public boolean isEmpty() {
		return map.isEmpty();
	}
	public Map asMap() {
		return map;
	}
	public boolean contains(Object key, Object value) {
		return getOrEmpty(key).contains(value);
	}
	/**
	 * Creates and stores an empty list for an unknown key, so even a read adds the key and grows
	 * size.
	 */
	public List get(Object key) {
		List list = getOrEmpty(key);
		// getOrEmpty signals an absent key by returning the shared immutable empty list, so the identity
		// check tells a missing key apart from an existing empty list; the new list is stored so
		// later adds through it stay in the map.
		if (list == Collections.EMPTY_LIST) {
			list = new ArrayList(initialListCapacity);
			map.put(key, list);
		}
		return list;
	}
	public boolean add(Object key, Object value) {
		return get(key).add(value);
	}
	public boolean remove(Object key, Object value) {
		return getOrEmpty(key).remove(value);
	}
	public Collection values() {
		return map.values();
	}
	/**
	 * Never returns null and never inserts, so contains and remove on an unknown key leave the map
	 * unchanged.
	 */
	private List getOrEmpty(Object key) {
		List list = (List) map.get(key);
		return list != null ? list : Collections.EMPTY_LIST;
	}
}
