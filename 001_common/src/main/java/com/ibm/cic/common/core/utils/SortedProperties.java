package com.ibm.cic.common.core.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A Properties object whose keys and property names are listed in natural sorted order, for
 * example so store() writes keys in a stable order.
 */
public class SortedProperties extends Properties {
	
	public SortedProperties() {
		super();
	}
	
	public SortedProperties(Properties properties) {
		super(properties);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Enumeration propertyNames() {
		return createSorted(super.propertyNames());
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Enumeration keys() {
		return createSorted(super.keys());
	}
	
	/**
	 * Since Java 9, store() writes the entries in the order of entrySet(), not of keys(), so the
	 * entries are handed out sorted by key too, as a read-only copy.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set<Map.Entry<Object, Object>> entrySet() {
		Map sorted = new TreeMap();
		for (Map.Entry e : super.entrySet()) {
			sorted.put(e.getKey(), e.getValue());
		}
		return Collections.unmodifiableSet(sorted.entrySet());
	}

	/**
	 * Copies the elements into a TreeSet, so all keys must be mutually comparable, or a
	 * ClassCastException is thrown.
	 */
	@SuppressWarnings("unchecked")
	private static Enumeration createSorted(Enumeration e) {		
		Set s = new TreeSet();		
		while (e.hasMoreElements()) {
			s.add(e.nextElement()); 
		}		
		return Collections.enumeration(s);
	}

}
