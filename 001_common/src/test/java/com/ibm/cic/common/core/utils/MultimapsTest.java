/*
 * Tests the multimap containers through their public calls: lists per key that keep duplicates and
 * order, sets per key that refuse duplicates, two-level maps, static helpers over plain maps, and
 * a properties table that lists its keys in sorted order. Each test builds its own containers, so
 * no state passes between tests.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Multimaps and small containers. */
public class MultimapsTest {

	@Test
	public void mapListKeepsValuesPerKey() {
		MapList<String, String> ml = MapList.newMapList();
		ml.add("k", "a");
		ml.add("k", "b");
		ml.addAll("j", Arrays.asList("x", "y"));
		assertEquals(Arrays.asList("a", "b"), ml.get("k"));
		// A missing key reads as an empty list rather than null.
		assertEquals(Collections.emptyList(), ml.get("none"));
		assertTrue(ml.contains("j", "y"));
		// Keys print in the order they were added, one "key: values" line each, so newMapList
		// keeps insertion order.
		assertEquals("k: a, b\nj: x, y", ml.toString());
		assertTrue(ml.remove("k", "a"));
		assertEquals(Arrays.asList("b"), ml.get("k"));
		// size counts keys, not values: "k" holds b and "j" holds x and y, which gives 2, not 3.
		assertEquals(2, ml.size());
	}

	@Test
	public void removingTheOnlyValueDropsTheKey() {
		// A key with one value holds it in an immutable collection.
		MapList<String, String> ml = MapList.newMapList();
		ml.add("k", "a");
		assertTrue(ml.remove("k", "a"));
		assertFalse(ml.contains("k"));
		// Once its last value is gone the key is dropped, so a second remove finds nothing and
		// returns false.
		assertFalse(ml.remove("k", "a"));

		MapSet<String, Integer> ms = MapSet.newLinkedHash();
		ms.add("k", 1);
		assertFalse(ms.remove("k", 2));
		assertTrue(ms.remove("k", 1));
		assertTrue(ms.isEmpty());
	}

	@Test
	public void unmodifiableViewRefusesValueForLongerList() {
		MapList<String, String> ml = MapList.newMapList();
		ml.addAll("k", Arrays.asList("a", "b"));
		try {
			ml.unmodifiableView().add("k", "c");
			fail();
		} catch (java.lang.UnsupportedOperationException e) {
			assertEquals(Arrays.asList("a", "b"), ml.get("k"));
		}
	}

	@Test
	public void mapSetAndMapMap() {
		MapSet<String, Integer> ms = MapSet.newLinkedHash();
		ms.add("k", 1);
		assertFalse(ms.add("k", 1));
		ms.add("k", 2);
		ms.addAll("k", Arrays.asList(2, 3));
		// The linked set keeps the first-added order, and the repeated 2 from addAll is ignored,
		// leaving 1, 2, 3.
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(ms.get("k").toArray()));
		MapSet<String, Integer> other = MapSet.newHash();
		other.addAll("k", Arrays.asList(3, 2, 1));
		// Equality and hashCode ignore the set kind and the order, so the hash-backed copy
		// matches.
		assertEquals(other, ms);
		assertEquals(other.hashCode(), ms.hashCode());

		MapMap<String, String, Integer> mm = MapMap.newHashHash();
		assertNull(mm.put("a", "x", 1));
		// put returns the value it replaced, or null for a new inner key.
		assertEquals(Integer.valueOf(1), mm.put("a", "x", 2));
		mm.put("a", "y", 3);
		assertEquals(Integer.valueOf(2), mm.get("a", "x"));
		assertEquals(Integer.valueOf(3), mm.remove("a", "y"));
		assertEquals(Integer.valueOf(2), mm.remove("a", "x"));
		// Removing the last inner entry drops the outer key as well.
		assertFalse(mm.contains("a"));
	}

	@Test
	public void plainMapListsSetsAndHelpers() {
		HashMapList hml = new HashMapList();
		hml.add("k", "a");
		hml.add("k", "a");
		// HashMapList keeps duplicates, while HashMapSet below refuses them.
		assertEquals(Arrays.asList("a", "a"), hml.get("k"));
		assertFalse(hml.remove("none", "a"));

		HashMapSet hms = new HashMapSet();
		hms.add("k", "a");
		assertFalse(hms.add("k", "a"));
		assertTrue(hms.contains("k"));
		assertFalse(hms.contains("none"));

		Map<Object, List<Object>> map = new HashMap<Object, List<Object>>();
		MapListUtil.ICollectionFactory factory = () -> new java.util.ArrayList<Object>();
		assertTrue(MapListUtil.addMapListIfNew(map, factory, "k", "a", null));
		// The helper returns false when the key already holds that value.
		assertFalse(MapListUtil.addMapListIfNew(map, factory, "k", "a", null));
		assertEquals(Collections.EMPTY_LIST, MapListUtil.getMapListEmptyIfNone(map, "none"));
	}

	@Test
	public void sortedPropertiesStoreInKeyOrder() throws Exception {
		SortedProperties props = new SortedProperties();
		props.setProperty("b", "2");
		props.setProperty("c", "3");
		props.setProperty("a", "1");
		assertEquals(Arrays.asList("a", "b", "c"), Collections.list(props.keys()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		// Properties.store writes ISO-8859-1, so the text is decoded with that charset, and
		// carriage returns are stripped below so the check holds on any platform.
		String text = out.toString("ISO-8859-1");
		// The first line is the date comment.
		assertEquals("a=1\nb=2\nc=3\n", text.substring(text.indexOf('\n') + 1).replace("\r", ""));
	}
}
