package com.ibm.cic.common.core.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class MapListUtil {

	public interface ICollectionFactory {
		Collection createCollection();
	}

	public interface IEquals {
		boolean equals(Object a, Object b);
	}

	/**
	 * Add to a collection contained within a map
	 * 
	 * so: maplist.get(id).add(impl)
	 * 
	 * 
	 * @param map
	 *            map where collection is stored
	 * @param factory
	 *            factory to create collection when needed
	 * @param key
	 *            key into map
	 * @param elem
	 *            element to add to map list
	 */
	public static void addMapList(Map map, ICollectionFactory factory, Object key, Object elem) {
		// The new element is added unconditionally, so duplicates are allowed. addMapListIfNew
		// refuses them.
		Collection collection = getCollectionForAdd(map, factory, key);
		collection.add(elem);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Collection getCollectionForAdd(Map map, ICollectionFactory factory, Object key) {
		Collection collection = (Collection) map.get(key);
		if (collection == null) {
			collection = factory.createCollection();
			map.put(key, collection);
		}
		return collection;
	}

	/**
	 * only add to mapping if not already there (one entry per key/value pair)
	 * 
	 * @param map
	 * @param factory
	 * @param key
	 * @param elem
	 * @param equals
	 * @return true if new map entry created
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean addMapListIfNew(Map map, ICollectionFactory factory, Object key, Object elem, IEquals equals) {
		// A collection is created and stored for the key even when the element then turns out to
		// be a duplicate and is not added.
		Collection coll = getCollectionForAdd(map, factory, key);
		boolean isEqual;
		for (Iterator iter = coll.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (equals != null) {
				isEqual = equals.equals(object, elem);
			} else {
				// With no IEquals, a null stored element throws here.
				isEqual = (object.equals(elem));
			}
			if (isEqual) {
				return false;
			}
		}

		coll.add(elem);
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Collection getMapList(Map map, Object key) {
		return (Collection) map.get(key);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Collection getMapListEmptyIfNone(Map map, Object key) {
		Collection c = getMapList(map, key);
		if (c == null) {
			// Shared immutable list. Callers must not add to it.
			return Collections.EMPTY_LIST;
		}
		return c;
	}

}
