/*
 * Maps each key to a set of values, using MapCollection with Set as the per-key collection type.
 * The variants differ only in the key map they wrap and the Set type their createCollection
 * factories build: HashSet, TreeSet (natural order or a comparator) or LinkedHashSet, some with an
 * initial capacity. get, valuesIterator and unmodifiableView hand out read-only views, so callers
 * cannot change stored sets through them. Static factories supply one shared empty instance and
 * the common variants.
 */
package com.ibm.cic.common.core.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class MapSet<K, V> extends MapCollection<K, V, Set<V>> {

	protected MapSet(Map<K, Set<V>> map) {
		super(map);
	}

	@Override
	protected Set<V> createCollection(V value) {
		// The result is an immutable one-element set, so calling add or remove on it throws
		// UnsupportedOperationException.
		return Collections.singleton(value);
	}
	
	/**
	 * Never returns null. A missing key gives the immutable empty set, and a present key gives a
	 * read-only view, so later changes made through this MapSet still show in the returned set.
	 */
	public Set<V> get(K key) {
		Set<V> coll = getCollection(key);
		return coll == null ? Collections.<V>emptySet() : Collections.unmodifiableSet(coll);
	}
	
	@Override
	public Iterator<Set<V>> valuesIterator() {
		return new SetValuesIterator<V>(this);
	}
	
	/**
	 * Unlike get, this adds no read-only wrapper. A missing key gives the immutable empty set
	 * rather than null.
	 */
	public Set<V> remove(K key) {
		Set<V> removed = removeCollection(key);
		return removed == null ? Collections.<V>emptySet() : removed;
	}

	/**
	 * Collections.EMPTY_MAP rejects puts and createCollection throws, so this one shared instance
	 * stays empty.
	 */
	private static final MapSet<?, ?> EMPTY = new MapSet(Collections.EMPTY_MAP) {
		@Override
		protected Collection createCollection() {
			throw new java.lang.UnsupportedOperationException();
		}
	};

	/**
	 * The unchecked cast lets one instance serve every K and V; it holds no entries, so no element
	 * of the wrong type can come out of it.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> MapSet<K, V> empty() {
		return (MapSet<K, V>)EMPTY;
	}

	public static <K, V> MapSet<K, V> newHash() {
		return new MapHashSet<K, V>();
	}

	public static <K, V> MapSet<K, V> newLinkedHash() {
		return new MapLinkedHashSet<K, V>();
	}

	/**
	 * mapCapacity sizes only the key map; each per-key LinkedHashSet still starts at its default
	 * capacity.
	 */
	public static <K, V> MapSet<K, V> newLinkedHash(int mapCapacity) {
		return new MapLinkedHashSet<K, V>(new LinkedHashMap<K,Set<V>>(mapCapacity));
	}

	private static class SetValuesIterator<V> extends ValuesIterator<V, Set<V>> {
		SetValuesIterator(MapSet<?, V> mapSet) {
			super(mapSet);
		}

		@Override
		public Set<V> next() {
			return Collections.unmodifiableSet(iter.next());
		}
	}

	private static class UnmodifiableMapSet<K, V> extends MapSet<K, V> {

		public UnmodifiableMapSet(MapSet<K, V> mapSet) {
			// Collections.unmodifiableMap is a live view: entries added later to the source MapSet
			// appear here, but nothing can be put through this one.
			super(Collections.unmodifiableMap(mapSet.map));
		}

		@Override
		protected Set<V> createCollection() {
			throw new java.lang.UnsupportedOperationException();
		}

		@Override
		protected Set<V> getCollection(K key) {
			// Read-only, so add and remove throw instead of changing the source's set.
			Set<V> coll = super.getCollection(key);
			return coll == null ? null : Collections.unmodifiableSet(coll);
		}
	}

	/**
	 * Each call builds a new read-only wrapper that shares the source's map instead of copying it.
	 */
	public MapSet<K, V> unmodifiableView() {
		return new UnmodifiableMapSet<K, V>(this);
	}

	//HASH================================================

	public static class MapHashSet<K, V> extends MapSet<K, V> {
	
		/**
		 * Keys go in a HashMap, so the order in which keys are iterated is unspecified.
		 */
		public MapHashSet() {
			this(new HashMap<K, Set<V>>());
		}
	
		public MapHashSet(Map<K, Set<V>> map) {
			super(map);
		}
	
		protected Set<V> createCollection() {
			return new HashSet<V>();
		}
	
		protected Set<V> createCollection(Collection<? extends V> values) {
			return new HashSet<V>(values);
		}
	
		/**
		 * Copies values first and then adds value; if value is already among them, the set keeps
		 * only one copy.
		 */
		protected Set<V> createCollection(V value, Collection<? extends V> values) {
			Set<V> result = new HashSet<V>(values);
			result.add(value);
			return result;
		}

	}

	/**
	 * Only the empty-set factory uses initialCapacity; the copying overloads inherited from
	 * MapHashSet size their sets from the values they copy.
	 */
	public static class MapHashCapacitySet<K, V> extends MapHashSet<K, V> {
	
		private final int initialCapacity;

		public MapHashCapacitySet(int initialCapacity) {
			this(new HashMap<K, Set<V>>(), initialCapacity);
		}
	
		public MapHashCapacitySet(Map<K, Set<V>> map, int initialCapacity) {
			super(map);
			this.initialCapacity = initialCapacity;
		}
	
		protected Set<V> createCollection() {
			return new HashSet<V>(initialCapacity);
		}
	}

	//TREE================================================

	public static class MapTreeSet<K, V extends Comparable<V>> extends MapSet<K, V> {
	
		public MapTreeSet() {
			this(new HashMap<K, Set<V>>());
		}
	
		public MapTreeSet(Map<K, Set<V>> map) {
			super(map);
		}
	
		protected Set<V> createCollection() {
			return new TreeSet<V>();
		}

	}

	public static class MapTreeComparatorSet<K, V> extends MapSet<K, V> {
	
		/**
		 * The comparator decides both order and equality within each set: two values that compare
		 * as 0 count as one. A null comparator makes TreeSet fall back to natural ordering.
		 */
		private final Comparator<V> comparator;

		public MapTreeComparatorSet(Comparator<V> comparator) {
			this(new HashMap<K, Set<V>>(), comparator);
		}
	
		public MapTreeComparatorSet(Map<K, Set<V>> map, Comparator<V> comparator) {
			super(map);
			this.comparator = comparator;
		}
	
		@Override
		protected Set<V> createCollection() {
			return new TreeSet<V>(comparator);
		}

	}

	//LINKED ================================================

	public static class MapLinkedHashSet<K, V> extends MapSet<K, V> {
		/**
		 * Keys go in a LinkedHashMap, so keys iterate in the order they were first inserted.
		 */
		public MapLinkedHashSet() {
			this(new LinkedHashMap<K, Set<V>>());
		}
	
		public MapLinkedHashSet(Map<K, Set<V>> map) {
			super(map);
		}
	
		protected Set<V> createCollection() {
			return new LinkedHashSet<V>();
		}
	
		protected Set<V> createCollection(Collection<? extends V> values) {
			return new LinkedHashSet<V>(values);
		}
	
		protected Set<V> createCollection(V value, Collection<? extends V> values) {
			// The capacity is 4/3 of the element count, using integer division; for 5 values it is
			// 4 * 6 / 3 = 8. value is added before values, so it iterates first, and a duplicate
			// of it in values does not move it.
			Set<V> result = new LinkedHashSet<V>(4 * (values.size()+1)/3);
			result.add(value);
			result.addAll(values);
			return result;
		}
	
	}

	/**
	 * Extends MapSet directly rather than MapLinkedHashSet, so it defines all three factories
	 * itself; only the empty-set one uses initialCapacity.
	 */
	public static class MapLinkedHashCapacitySet<K, V> extends MapSet<K, V> {
		
		private final int initialCapacity;

		public MapLinkedHashCapacitySet(int initialCapacity) {
			this(new LinkedHashMap<K, Set<V>>(), initialCapacity);
		}
	
		public MapLinkedHashCapacitySet(Map<K, Set<V>> map, int initialCapacity) {
			super(map);
			this.initialCapacity = initialCapacity;
		}
	
		protected Set<V> createCollection() {
			return new LinkedHashSet<V>(initialCapacity);
		}
	
		protected Set<V> createCollection(Collection<? extends V> values) {
			return new LinkedHashSet<V>(values);
		}
	
		protected Set<V> createCollection(V value, Collection<? extends V> values) {
			Set<V> result = new LinkedHashSet<V>(4 * (values.size()+1)/3);
			result.add(value);
			result.addAll(values);
			return result;
		}
	
	}

}
