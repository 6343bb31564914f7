/*
 * Static helpers for OSGi version ranges: union, intersection, overlap test, lower and upper
 * complements, inclusion test, tolerance builders and version formatting. The set operations pick
 * bounds with the private greaterMinimum and greaterMaximum tie-break rules. They then build
 * results through createVersionRange, which returns null rather than an empty range, so callers of
 * the computing methods must be ready for null. Tolerance builders strip the qualifier from the
 * lower bound.
 */
package com.ibm.cic.common.core.utils;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class VersionUtil {
	/**
	 * [0.0.0, 0.0.0): equal bounds with an excluded maximum, so the bounds check in isEmptyRange
	 * treats it as empty.
	 */
	public static final VersionRange EMPTY_RANGE;
	/**
	 * Exact range [0.0.0, 0.0.0], returned by the tolerance builders for the empty version.
	 */
	public static final VersionRange UNSPECIFIED_TOLERANCE = VersionUtil.createExactTolerance(Version.emptyVersion);
	static {
		EMPTY_RANGE = new VersionRange(Version.emptyVersion, true, Version.emptyVersion, false);
	}

	/**
	 * Returns true if this range is empty. An empty range contains no
	 * versions.
	 * 
	 * @return true if this range is empty, and false otherwise.
	 */
	public static boolean isEmptyRange(VersionRange range) {
		// The identity check against EMPTY_RANGE short-circuits; any other range is judged only by
		// its bounds and inclusion flags.
		return range == EMPTY_RANGE || isEmptyRange(range.getMinimum(), range.getIncludeMinimum(), range.getRight(), range.getIncludeMaximum());
	}

	/** 
	* Creates a new range which is a union of the two specified ranges.
	* 
	* @param range1 the first range
	* @param range2 the second range
	* @return a new range which is a union of the two ranges
	*/
	public static VersionRange computeUnion(VersionRange range1, VersionRange range2) {
		if (range1.equals(range2))
			return range1;

		// Picks the range whose lower bound starts lower and the one whose upper bound ends
		// higher; for example, [1.0, 2.0) and [1.5, 3.0] give [1.0, 3.0].
		VersionRange lMin = (greaterMinimum(range1, range2) ? range2 : range1);
		VersionRange gMax = (greaterMaximum(range1, range2) ? range1 : range2);
		// When one input both starts lowest and ends highest, that input is returned unchanged.
		return lMin == gMax ? lMin : createVersionRange(lMin.getMinimum(), lMin.getIncludeMinimum(), gMax.getRight(), gMax.getIncludeMaximum());
	}

	public static VersionRange computeIntersection(VersionRange range1, VersionRange range2) {
		VersionRange gMin = computeGreaterMinimum(range1, range2);
		VersionRange lMax = computeLesserMaximum(range1, range2);
		// Returns null when the ranges do not overlap; for example, [1, 2) and [2, 3] give minimum
		// 2 included and maximum 2 excluded, which is empty.
		return createVersionRange(gMin.getMinimum(), gMin.getIncludeMinimum(), lMax.getRight(), lMax.getIncludeMaximum());
	}

	public static boolean hasIntersection(VersionRange range1, VersionRange range2) {
		VersionRange gMin = computeGreaterMinimum(range1, range2);
		VersionRange lMax = computeLesserMaximum(range1, range2);
		return !isEmptyRange(gMin.getMinimum(), gMin.getIncludeMinimum(), lMax.getRight(), lMax.getIncludeMaximum());
	}

	/**
	 * Part of the lower-starting range that lies below the other range's start; for example, [1,
	 * 3] and [2, 4] give [1, 2).
	 */
	public static VersionRange lowerComplement(VersionRange range1, VersionRange range2) {
		VersionRange lMin = computeLesserMinimum(range1, range2);
		if (hasIntersection(range1, range2)) {
			VersionRange gMin = computeGreaterMinimum(range1, range2);
			// Flipping the inclusion keeps the shared boundary out of the result; equal inclusive
			// minimums produce an empty range and so null.
			return createVersionRange(lMin.getMinimum(), lMin.getIncludeMinimum(), gMin.getMinimum(), !gMin.getIncludeMinimum());
		}
		// Without overlap, the whole lower-starting range is returned.
		return lMin;
	}

	/**
	 * Part of the higher-ending range that lies above the other range's end; for example, [1, 3]
	 * and [2, 4] give (3, 4].
	 */
	public static VersionRange upperComplement(VersionRange range1, VersionRange range2) {
		VersionRange gMax = computeGreaterMaximum(range1, range2);
		if (hasIntersection(range1, range2)) {
			// Adjust boundaries of the intersection and return
			VersionRange lMax = computeLesserMaximum(range1, range2);
			return createVersionRange(lMax.getRight(), !lMax.getIncludeMaximum(), gMax.getRight(), gMax.getIncludeMaximum());
		}
		return gMax;
	}

	public static int compareToIgnoreQualifier(Version x, Version y) {
		// A null version sorts after any non-null one, and two nulls compare equal.
		if (x == null)
			return y == null ? 0 : 1;
		if (y == null)
			return -1;

		int result = x.getMajor() - y.getMajor();
		if (result != 0)
			return result;
		result = x.getMinor() - y.getMinor();
		if (result != 0)
			return result;
		return x.getMicro() - y.getMicro();
	}

	public static VersionRange replaceMinimumForVersion(Version min, VersionRange tolerance) {
		// Lower bound becomes inclusive and loses its qualifier, while the upper bound and its
		// inclusion are kept.
		return new VersionRange(removeQualifier(min), true, tolerance.getRight(), tolerance.getIncludeMaximum());
	}

	public static VersionRange createExactTolerance(Version version) {
		return new VersionRange(version, true, version, true);
	}

	public static VersionRange getDefaultTolerance(Version version) {
		if (version == null)
			return null;
		if (Version.emptyVersion.equals(version))
			return UNSPECIFIED_TOLERANCE;
		Version minVersion = removeQualifier(version);
		// Allows anything up to the next major version; for example, 1.2.3.q gives [1.2.3, 2.0.0).
		Version maxVersion = new Version(version.getMajor() + 1, 0, 0);
		return new VersionRange(minVersion, true, maxVersion, false);

	}

	public static VersionRange getAllowQualiferChangesTolerance(Version version) {
		if (version == null)
			return null;
		if (Version.emptyVersion.equals(version))
			return UNSPECIFIED_TOLERANCE;
		Version minVersion = removeQualifier(version);
		// Allows only qualifier changes; for example, 1.2.3.q gives [1.2.3, 1.2.4).
		Version maxVersion = new Version(version.getMajor(), version.getMinor(), version.getMicro() + 1);

		return new VersionRange(minVersion, true, maxVersion, false);

	}

	/** 
	 * Returns a copy of the specified version <em>without</em> any qualifier.
	 * 
	 * @param version a <code>non-null</code> Version object
	 * @return a new Version object without any qualifier
	 */
	public static Version removeQualifier(Version version) {
		// Returns the same instance when there is no qualifier.
		return version.getQualifier().length() == 0 ? version : new Version(version.getMajor(), version.getMinor(), version.getMicro());
	}

	public static String toExternalVersion(Version version) {
		int micro = version.getMicro();
		StringBuilder sb = new StringBuilder();
		sb.append(version.getMajor()).append('.').append(version.getMinor()).append('.').append(micro / 1000);
		micro = micro % 1000;
		if (micro > 0) {
			sb.append('.').append(micro);
		}

		return sb.toString();
	}

	public static boolean isIncluded(VersionRange range, Version version) {
		if (range.isEmpty())
			return false;
		// Rejects the version when the minimum lies above it, or equals it and is excluded; for
		// example, 1.0 is outside (1.0, 2.0).
		if (Comparators.compare(range.getMinimum(), version) >= (range.getIncludeMinimum() ? 1 : 0))
			return false;
		Version right = range.getRight();
		// A range with no right bound is unbounded above.
		if (right == null)
			return true;
		if (Comparators.compare(right, version) >= (range.getIncludeMaximum() ? 0 : 1))
			return true;
		return false;
	}

	private static VersionRange computeLesserMinimum(VersionRange range1, VersionRange range2) {
		return (greaterMinimum(range1, range2) ? range2 : range1);
	}

	private static VersionRange computeGreaterMinimum(VersionRange range1, VersionRange range2) {
		return (greaterMinimum(range1, range2) ? range1 : range2);
	}

	private static VersionRange computeLesserMaximum(VersionRange range1, VersionRange range2) {
		return (greaterMaximum(range1, range2) ? range2 : range1);
	}

	private static VersionRange computeGreaterMaximum(VersionRange range1, VersionRange range2) {
		return (greaterMaximum(range1, range2) ? range1 : range2);
	}

	/**
	 * Returns true if the lower bound of range1 lies above the lower bound of range2.
	 */
	private static boolean greaterMinimum(VersionRange range1, VersionRange range2) {
		int cmp = range1.getMinimum().compareTo(range2.getMinimum());
		// True when range1 starts higher, or when both start at the same version and only range1
		// excludes it; equal bounds with equal inclusion give false, so range1 counts as the
		// lesser.
		return !(cmp <= 0 && !(cmp == 0 && !range1.getIncludeMinimum() && range2.getIncludeMinimum()));
	}

	/**
	 * Returns true if the upper bound of range1 lies above the upper bound of range2.
	 */
	private static boolean greaterMaximum(VersionRange range1, VersionRange range2) {
		int cmp = Comparators.compare(range1.getRight(), range2.getRight());
		// True when range1 ends higher, or when both end at the same version and only range1
		// includes it.
		return !(cmp <= 0 && !(cmp == 0 && range1.getIncludeMaximum() && !range2.getIncludeMaximum()));
	}

	private static VersionRange createVersionRange(Version minimum, boolean includeMinimum, Version maximum, boolean includeMaximum) {
		if (isEmptyRange(minimum, includeMinimum, maximum, includeMaximum))
			return null;
		return new VersionRange(minimum, includeMinimum, maximum, includeMaximum);
	}

	private static boolean isEmptyRange(Version minimum, boolean includeMinimum, Version maximum, boolean includeMaximum) {
		int cmp = Comparators.compare(minimum, maximum);
		// Empty when the minimum lies above the maximum, or when they are equal and either end is
		// excluded.
		return cmp > 0 || cmp == 0 && (!includeMinimum || !includeMaximum);
	}

}
