/*
 * Holds shared Comparator constants and static compare helpers for model objects. Most orderings
 * reduce to the natural order of identity ids, then versions ascending. Name-based ordering
 * instead uses an ICU collator that is built for the current default locale and cached softly.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;
import com.ibm.cic.common.core.model.IRequiredShareableEntity;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.ISuFragmentSelector;
import com.ibm.cic.common.core.model.IncludedShareableEntitySelector;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;

import java.lang.ref.SoftReference;
import java.util.Comparator;
import java.util.Locale;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class Comparators {

	/**
	 * The returned comparator is rebuilt whenever the default locale differs from the one it was
	 * made for, or the soft reference has been cleared.
	 */
	public static Comparator<String> getIcuComparator() {
		return CachedIcuComparator.get();
	}

	public static final Comparator<IIdentity> IDENTITY = new Comparator<IIdentity>() {
		public int compare(IIdentity id1, IIdentity id2) {
			return Comparators.compare(id1, id2);
		}
	};

	public static final Comparator<IContent> CONTENT_COMPARATOR = new Comparator<IContent>() {
		public int compare(IContent unit1, IContent unit2) {
			return Comparators.compare(unit1, unit2);
		}
	};

	public static final Comparator<IContent> CONTENT_NAME_VERSION = new Comparator<IContent>() {
		public int compare(IContent content1, IContent content2) {
			return Comparators.compareNameVersion(content1, content2);
		}
	};

	/**
	 * The selector, fragment-selector and feature comparators order by identity id alone, so
	 * different versions of one id compare equal.
	 */
	public static final Comparator<IContentSelector> CONTENT_SELECTOR = new Comparator<IContentSelector>() {
		public int compare(IContentSelector sel1, IContentSelector sel2) {
			return Comparators.compare(sel1.getIdentity(), sel2.getIdentity());
		}
	};

	public static final Comparator<ISuFragmentSelector> SU_FRAGMENT_SELECTOR = new Comparator<ISuFragmentSelector>() {
		public int compare(ISuFragmentSelector sel1, ISuFragmentSelector sel2) {
			return Comparators.compare(sel1.getIdentity(), sel2.getIdentity());
		}
	};

	public static final Comparator<IFeature> FEATURE = new Comparator<IFeature>() {
		public int compare(IFeature feature1, IFeature feature2) {
			return Comparators.compare(feature1.getIdentity(), feature2.getIdentity());
		}
	};

	/**
	 * The arguments are reversed, so newer versions sort first; the assert, checked only when
	 * assertions are enabled, requires both entities to share an identity.
	 */
	public static final Comparator<IShareableEntity> SE_VERSION = new Comparator<IShareableEntity>() {
		public int compare(final IShareableEntity se1, final IShareableEntity se2) {
			assert se1.getIdentity().equals(se2.getIdentity());
			return se2.getVersion().compareTo(se1.getVersion());
		}
	};

	public static final Comparator<VersionRange> VERSION_RANGE = new Comparator<VersionRange>() {
		public int compare(final VersionRange range1, final VersionRange range2) {
			return Comparators.compare(range1, range2);
		}
	};

	/**
	 * Orders by id, then by version with the oldest first.
	 */
	public static final Comparator<IIncludedShareableEntity> ISE_COMPARATOR = new Comparator<IIncludedShareableEntity>() {
		public int compare(IIncludedShareableEntity ise1, IIncludedShareableEntity ise2) {
			return Comparators.compare(ise1.getIdentity(), ise1.getVersion(), ise2.getIdentity(), ise2.getVersion());
		}
	};

	public static final Comparator<IIncludedSuFragment> ISUF_COMPARATOR = new Comparator<IIncludedSuFragment>() {
		public int compare(IIncludedSuFragment isuf1, IIncludedSuFragment isuf2) {
			return Comparators.compare(isuf1.getIdentity(), isuf1.getVersion(), isuf2.getIdentity(), isuf2.getVersion());
		}
	};

	/**
	 * Orders by shareable id only; versions play no part.
	 */
	public static final Comparator<IRequiredShareableEntity> RSE_COMPARATOR = new Comparator<IRequiredShareableEntity>() {
		public int compare(IRequiredShareableEntity rse1, IRequiredShareableEntity rse2) {
			return Comparators.compare(rse1.getShareableId(), rse2.getShareableId());
		}
	};

	public static final Comparator<IncludedShareableEntitySelector> ISES_COMPARATOR = new Comparator<IncludedShareableEntitySelector>() {
		public int compare(IncludedShareableEntitySelector ises1, IncludedShareableEntitySelector ises2) {
			return Comparators.compare(ises1.getSelectorId(), ises2.getSelectorId());
		}

	};

	public static int compare(IContent unit1, IContent unit2) {
		return compare(unit1.getIdentity(), unit1.getVersion(), unit2.getIdentity(), unit2.getVersion());
	}

	/**
	 * Compare by name, then id, then version, oldest version first
	 */
	public static int compareNameVersion(IContent unit1, IContent unit2) {
		return compareNameVersion(unit1, unit2, true);
	}

	/**
	 * Passing false swaps the versions, so newest comes first within one id. For example, with
	 * equal names and ids and versions 1.0 and 2.0, true gives 1.0.compareTo(2.0) < 0 and puts
	 * unit1 first, while false gives 2.0.compareTo(1.0) > 0 and puts the 2.0 unit first.
	 */
	public static int compareNameVersion(IContent unit1, IContent unit2, boolean increasingVersion) {
		int cmp = getIcuComparator().compare(unit1.getName(), unit2.getName());
		if (cmp != 0) {
			return cmp;
		}
		IIdentity id1 = unit1.getIdentity();
		IIdentity id2 = unit2.getIdentity();
		Version v1 = unit1.getVersion();
		Version v2 = unit2.getVersion();
		return increasingVersion ? compare(id1, v1, id2, v2) : compare(id1, v2, id2, v1);
	}

	/**
	 * Compare by id only.
	 */
	public static int compare(IIdentity id1, IIdentity id2) {
		// Uses the natural compareTo of the getId() values, not the ICU collator, so the order is
		// independent of locale.
		return id1.getId().compareTo(id2.getId());
	}

	/**
	 * Compare by minimum version then right hand side which include the
	 * maximum version.
	 */
	public static int compare(VersionRange r1, VersionRange r2) {
		// Checks, in order: the minimum, then inclusive versus exclusive minimum (exclusive
		// first), then the right end through the null-tolerant Version overload, then inclusive
		// versus exclusive maximum.
		int cmp;
		if ((cmp = r1.getMinimum().compareTo(r2.getMinimum())) != 0) {
			return cmp;
		}
		if ((cmp = compare(r1.getIncludeMinimum(), r2.getIncludeMinimum())) != 0) {
			return cmp;
		}
		if ((cmp = compare(r1.getRight(), r2.getRight())) != 0) {
			return cmp;
		}
		if ((cmp = compare(r1.getIncludeMaximum(), r2.getIncludeMaximum())) != 0) {
			return cmp;
		}
		return 0;
	}

	/**
	 * Compare with nullable version inputs
	 */
	public static int compare(Version v1, Version v2) {
		// A null version sorts after every non-null one; for example, compare(null, 1.0) returns
		// 1, and two nulls are equal.
		if (v1 == null) {
			return v2 == null ? 0 : 1;
		}
		if (v2 == null) {
			return -1;
		}
		return v1.compareTo(v2);
	}

	public static int compare(boolean b1, boolean b2) {
		// false sorts before true.
		return b1 == b2 ? 0 : (b1 ? 1 : -1);
	}

	private static int compare(IIdentity id1, Version v1, IIdentity id2, Version v2) {
		int cmp = compare(id1, id2);
		return cmp != 0 ? cmp : v1.compareTo(v2);
	}

	private static class CachedIcuComparator {
		private static SoftReference<CmpAndLocale> ref = new SoftReference<CmpAndLocale>(null);

		static Comparator<String> get() {
			Locale locale = Locale.getDefault();
			CmpAndLocale cached = ref.get();
			if (cached == null || !cached.locale.equals(locale)) {
				// Collator.getInstance() uses the default locale. IDENTICAL strength means any two
				// strings that differ at all, such as "a" and "A", compare as non-zero; collation
				// changes the order but never merges distinct names.
				RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();
				collator.setStrength(Collator.IDENTICAL);
				// The method reference captures this single collator, so every caller holding the
				// cached comparator shares the same collator instance.
				Comparator<String> cmp = collator::compare;
				ref = new SoftReference<CmpAndLocale>(new CmpAndLocale(cmp, locale));
				return cmp;
			} else {
				return cached.cmp;
			}
		}

		/**
		 * Pairs the comparator with the locale it was built for, so get() can tell when the
		 * default locale has changed.
		 */
		private static class CmpAndLocale {
			final Comparator<String> cmp;
			final Locale locale;

			CmpAndLocale(Comparator<String> cmp, Locale locale) {
				this.cmp = cmp;
				this.locale = locale;
			}
		}
	}
}
