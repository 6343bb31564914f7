/*
 * Orders repository types by one integer: the named constants and any parsed number share a single
 * scale, and equality, hashing and comparison use only that integer.
 */
package com.ibm.cic.common.core.repository;

import java.util.Locale;

/**
 * Where repositories of a type are placed in a repository group when added by priority: a
 * repository goes before the first one of a lower priority. The priority is the "name" of the
 * "Priority" child of the repository type's extension: "high", "normal" or "low", or a number
 * (a higher number is a higher priority).
 */
public final class RepositoryTypePriority implements Comparable {

	public static final RepositoryTypePriority HIGH = new RepositoryTypePriority(100);
	public static final RepositoryTypePriority NORMAL = new RepositoryTypePriority(50);
	public static final RepositoryTypePriority LOW = new RepositoryTypePriority(0);

	private final int m_value;

	private RepositoryTypePriority(int value) {
		m_value = value;
	}

	/**
	 * @return the priority named, NORMAL for a missing or unknown name
	 */
	public static RepositoryTypePriority parse(String name) {
		if (name == null) {
			return NORMAL;
		}
		// Trimmed and lower-cased with the English locale, so " High " parses as HIGH whatever the
		// default locale is.
		String n = name.trim().toLowerCase(Locale.ENGLISH);
		if (n.equals("high")) { //$NON-NLS-1$
			return HIGH;
		}
		if (n.equals("low")) { //$NON-NLS-1$
			return LOW;
		}
		if (n.equals("normal")) { //$NON-NLS-1$
			return NORMAL;
		}
		try {
			// A number creates a new instance that equals any constant with the same value: "100"
			// equals HIGH, and "75" ranks between NORMAL and HIGH. Negative numbers rank below
			// LOW, and text that is not an int falls back to NORMAL.
			return new RepositoryTypePriority(Integer.parseInt(n));
		} catch (NumberFormatException e) {
			return NORMAL;
		}
	}

	/**
	 * A higher priority compares greater.
	 */
	public int compareTo(Object o) {
		int other = ((RepositoryTypePriority) o).m_value;
		// Compares without subtracting, so extreme values such as Integer.MIN_VALUE cannot
		// overflow the result.
		return m_value < other ? -1 : (m_value == other ? 0 : 1);
	}

	public boolean equals(Object obj) {
		return obj instanceof RepositoryTypePriority && ((RepositoryTypePriority) obj).m_value == m_value;
	}

	public int hashCode() {
		return m_value;
	}

	public String toString() {
		return Integer.toString(m_value);
	}
}
