/*
 * An immutable rank; ordering, equality and hash all come from the int alone.
 */
package com.ibm.cic.common.core.cms;

/**
 * The order in which the {@link ComponentMapService} asks its providers: a
 * lower rank is asked first. {@link #NONE} is asked last.
 */
public final class ComponentMapProviderPriority implements Comparable {

	/**
	 * No particular priority: asked after every ranked provider.
	 */
	public static final ComponentMapProviderPriority NONE = new ComponentMapProviderPriority(Integer.MAX_VALUE);

	private final int rank;

	/**
	 * @param rank the rank; a lower rank is asked first
	 */
	public ComponentMapProviderPriority(int rank) {
		this.rank = rank;
	}

	public int compareTo(Object o) {
		int other = ((ComponentMapProviderPriority) o).rank;
		// Compares explicitly instead of subtracting, so ranks far apart, such as
		// Integer.MIN_VALUE and the Integer.MAX_VALUE of NONE, cannot overflow to the wrong sign.
		return rank < other ? -1 : (rank == other ? 0 : 1);
	}

	public boolean equals(Object obj) {
		return obj instanceof ComponentMapProviderPriority && ((ComponentMapProviderPriority) obj).rank == rank;
	}

	public int hashCode() {
		return rank;
	}

	public String toString() {
		// Only the NONE instance prints as "NONE". A new priority built with Integer.MAX_VALUE
		// equals it but prints the number.
		return this == NONE ? "NONE" : Integer.toString(rank); //$NON-NLS-1$
	}
}
