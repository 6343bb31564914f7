/*
 * Tests VersionUtil's range arithmetic, tolerances derived from a version, inclusion checks and
 * the external version format, and the ordering given by Comparators for ranges and for names.
 * Ranges are built from OSGi range text through a short helper, and each expectation shows exactly
 * which bounds end up included or excluded.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.Test;
import org.osgi.framework.Version;

/** Version and version-range arithmetic and ordering. */
public class VersionUtilTest {

	/**
	 * Shorthand that keeps the expected ranges readable.
	 */
	private static VersionRange r(String range) {
		return new VersionRange(range);
	}

	@Test
	public void rangeArithmetic() {
		VersionRange a = r("[1.0.0,5.0.0]");
		VersionRange b = r("[3.0.0,7.0.0]");
		// The union keeps a's minimum and b's maximum; the intersection keeps b's minimum and a's
		// maximum, which gives 3.0.0 to 5.0.0.
		assertEquals(r("[1.0.0,7.0.0]"), VersionUtil.computeUnion(a, b));
		assertEquals(r("[3.0.0,5.0.0]"), VersionUtil.computeIntersection(a, b));
		// The lower complement is the part of a below b, with b's minimum now excluded; the upper
		// complement is the part of b above a, with a's maximum excluded.
		assertEquals(r("[1.0.0,3.0.0)"), VersionUtil.lowerComplement(a, b));
		assertEquals(r("(5.0.0,7.0.0]"), VersionUtil.upperComplement(a, b));

		VersionRange c = r("[6.0.0,8.0.0)");
		assertFalse(VersionUtil.hasIntersection(a, c));
		assertNull(VersionUtil.computeIntersection(a, c));
		// Only the outer bounds are kept, so the gap between disjoint ranges is filled.
		assertEquals(r("[1.0.0,8.0.0)"), VersionUtil.computeUnion(a, c));
		// Ranges that only meet at an excluded bound do not intersect.
		assertFalse(VersionUtil.hasIntersection(r("[1.0.0,2.0.0)"), r("[2.0.0,3.0.0]")));
		assertTrue(VersionUtil.isEmptyRange(VersionUtil.EMPTY_RANGE));
		// Equal bounds with one of them excluded contain no version, so the range counts as empty.
		assertTrue(VersionUtil.isEmptyRange(r("[2.0.0,2.0.0)")));
	}

	@Test
	public void tolerancesAndInclusion() {
		// A version with a qualifier; the tolerances below drop the qualifier from their bounds.
		Version v = new Version(1, 2, 3, "v2024");
		// The default tolerance runs from the version up to, but not including, the next major;
		// the qualifier tolerance stops before the next micro, so only the qualifier may change.
		assertEquals(r("[1.2.3,2.0.0)"), VersionUtil.getDefaultTolerance(v));
		assertEquals(r("[1.2.3,1.2.4)"), VersionUtil.getAllowQualiferChangesTolerance(v));
		// The empty version 0.0.0 maps to the unspecified tolerance constant rather than a
		// computed range.
		assertEquals(VersionUtil.UNSPECIFIED_TOLERANCE, VersionUtil.getDefaultTolerance(Version.emptyVersion));
		// The maximum 3.0.0 is kept and the minimum becomes the version, without its qualifier.
		assertEquals(r("[1.2.3,3.0.0)"), VersionUtil.replaceMinimumForVersion(v, r("[1.0.0,3.0.0)")));

		VersionRange tolerance = r("(1.0.0,2.0.0]");
		// 1.0.0 equals the excluded minimum, but 1.0.0.q is above it; 2.0.0 equals the included
		// maximum, while 2.0.0.q is above it and falls outside.
		assertFalse(VersionUtil.isIncluded(tolerance, new Version(1, 0, 0)));
		assertTrue(VersionUtil.isIncluded(tolerance, new Version(1, 0, 0, "q")));
		assertTrue(VersionUtil.isIncluded(tolerance, new Version(2, 0, 0)));
		assertFalse(VersionUtil.isIncluded(tolerance, new Version(2, 0, 0, "q")));
		// A range without a maximum has no upper limit.
		assertTrue(VersionUtil.isIncluded(r("1.0.0"), new Version(99, 0, 0)));

		assertEquals(0, VersionUtil.compareToIgnoreQualifier(v, new Version(1, 2, 3)));
		// A null version compares as greater than any real version.
		assertTrue(VersionUtil.compareToIgnoreQualifier(null, v) > 0);
		// The micro part holds two external segments in thousands: 7.0.1002 is 7.0.1.2.
		assertEquals("7.0.1.2", VersionUtil.toExternalVersion(new Version(7, 0, 1002)));
		// 1000 becomes micro 1 with a zero last segment, and that zero is dropped from the text.
		assertEquals("7.0.1", VersionUtil.toExternalVersion(new Version(7, 0, 1000)));
	}

	@Test
	public void rangesAndNamesAreOrdered() {
		List<VersionRange> ranges = new ArrayList<VersionRange>(Arrays.asList(
				r("[2.0.0,3.0.0)"), r("1.0.0"), r("[1.0.0,2.0.0]"), r("(1.0.0,2.0.0)"), r("[1.0.0,2.0.0)")));
		Collections.sort(ranges, Comparators.VERSION_RANGE);
		// By minimum, then an excluded minimum first, then the right end (none last), then an
		// excluded maximum first.
		assertEquals(Arrays.asList(r("(1.0.0,2.0.0)"), r("[1.0.0,2.0.0)"), r("[1.0.0,2.0.0]"), r("1.0.0"),
				r("[2.0.0,3.0.0)")), ranges);

		// This collator puts apple before Banana and Zebra after apple regardless of case, yet a
		// and A stay unequal.
		Comparator<String> names = Comparators.getIcuComparator();
		assertTrue(names.compare("apple", "Banana") < 0);
		assertTrue(names.compare("Zebra", "apple") > 0);
		// IDENTICAL strength: only the same text compares equal.
		assertTrue(names.compare("a", "A") != 0);
		assertEquals(0, names.compare("same", "same"));
	}
}
