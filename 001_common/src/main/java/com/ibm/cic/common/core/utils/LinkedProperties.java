/*
 * Keeps string properties in a LinkedHashMap, so iteration follows first insertion, and reads
 * values back as Strings. The raw Map type lets any map be copied in, so values that are not
 * Strings may be present; they are filtered out when read.
 */
package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String properties that keep the order in which they were first put, so they are written back
 * in the order they were read. Unlike {@link java.util.Properties} there are no defaults.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class LinkedProperties extends LinkedHashMap {

	public LinkedProperties() {
		super();
	}

	// Copies the entries in the source map's iteration order, so a LinkedProperties source keeps
	// its order.
	public LinkedProperties(Map properties) {
		super(properties);
	}

	/**
	 * @return the value of the property, or null if it is not set or not a String
	 */
	public String getProperty(String key) {
		Object value = get(key);
		// A value that is not a String is reported as null, the same as a missing key.
		return value instanceof String ? (String) value : null;
	}

	/**
	 * @return the value of the property, or defaultValue if it is not set
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Sets the property; a property set before keeps its place in the order.
	 * 
	 * @return the previous value, or null
	 */
	public Object setProperty(String key, String value) {
		// Replacing an existing key keeps its place, because a LinkedHashMap orders by first
		// insertion unless told otherwise.
		return put(key, value);
	}

	/**
	 * @return the names of the properties, in order
	 */
	public String[] getPropertyKeys() {
		Collection<String> keys = getPropertyKeysCollection();
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * @return a copy of the names of the properties, in order
	 */
	public Collection<String> getPropertyKeysCollection() {
		Collection<String> keys = new ArrayList<String>(size());
		for (Iterator i = keySet().iterator(); i.hasNext();) {
			// String.valueOf turns a key that is not a String into text, and a null key into
			// "null".
			keys.add(String.valueOf(i.next()));
		}
		return keys;
	}
}
