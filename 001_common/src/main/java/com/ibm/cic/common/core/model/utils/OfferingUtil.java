/*
 * Static helpers over offerings, fixes and their feature trees. They build display labels and
 * versions, look features up by id or selector, and collect features by walking each feature group
 * recursively with a filter. They also compute supported (os, arch) pairs from offering
 * properties, read agent tolerance ranges, parse bundle lists from offering properties, and match
 * search text against names and descriptions. Every feature query goes through FeatureTreeWalker:
 * its include test decides, for each node, whether to descend into it or report it, and
 * FeatureCollector gathers the reported features in visit order. Bundle parsing runs from the
 * property string through ';' entries, an optional version-range prefix and ',' separated
 * bundle:class items into VersionBundle objects, which getBundles then filters by agent version.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.cmd.CmdRepositoryUtils;
import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.definitions.LanguageCode;
import com.ibm.cic.common.core.definitions.ProfileArch;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.BaseEvaluationContext;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixCategory;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IProblemResolved;
import com.ibm.cic.common.core.model.IProblemsResolved;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.PredefinedSelectors;
import com.ibm.cic.common.core.model.internal.IdAndVersion;
import com.ibm.cic.common.core.model.internal.SelectionExpression;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.SliceUtils;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.MapSet;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.core.utils.VersionUtil;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.ibm.icu.text.Transliterator;

import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Collection of utilities for offerings, fixes and their features.
 *
 */
public final class OfferingUtil {



	/**
	 * Return a set of locale codes parsed from a comma-separated string.
	 */
	public static Set getLocaleSet(String localesCSV) {

		// Uses a HashSet, so the order of codes in the string is lost and a repeated code is kept
		// once.
		Set locales = new HashSet();
		StringTokenizer tokenizer = new StringTokenizer(localesCSV, ","); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens()) {
			// Each token is trimmed, so a blank entry such as the middle one in "en, ,fr" becomes
			// an empty string in the set.
			String token = tokenizer.nextToken().trim();
			locales.add(token);
		}

		// if either of the 2 traditional Chinese codes is present,
		// include both of them.
		if (locales.contains(LanguageCode.TRADITIONAL_CHINESE_1.getId())
				|| locales.contains(LanguageCode.TRADITIONAL_CHINESE_2.getId()))
		{
			// Both codes are added so that a caller holding either one also gets the other; adding
			// a code that is already present leaves the set unchanged.
			locales.add(LanguageCode.TRADITIONAL_CHINESE_1.getId());
			locales.add(LanguageCode.TRADITIONAL_CHINESE_2.getId());
		}
		return locales;
	}

	/**
	 * Convenience method to filter just to the newest ones.
	 *
	 * @param <T> A type that is either an IOffering or an IFix.
	 * @param collection
	 * @return The filtered list which only includes the newest versions.
	 */
	public static <T extends IOfferingOrFix> List<T> filterAllButLatest(
			Collection<T> collection) {

		// Keyed by identity, the map holds the newest element seen so far for each id, and the
		// LinkedHashMap keeps ids in the order they first appear in the input.
		Map<IIdentity, T> idToOof = new LinkedHashMap<IIdentity, T>();
		for (T oof : collection) {
			IIdentity id = oof.getIdentity();
			T prev = idToOof.get(id);
			// An element replaces the current entry only when it compares strictly newer, so of
			// two equal versions the earlier one stays. The first element for an id is compared
			// against null, which leaves that outcome to compareVersion.
			if (oof.compareVersion(prev) > 0) {
				idToOof.put(id, oof);
			}
		}
		// One element per identity, e.g. inputs A 1.0, B 2.0, A 1.5 yield [A 1.5, B 2.0], with A
		// kept in its first position.
		return new ArrayList<T>(idToOof.values());
	}

	/**
	 * The typed array passed to toArray sets the runtime type of the result, so the cast succeeds
	 * only if every element is an IOffering.
	 */
	public static IOffering[] toOfferingArray(Collection offerings) {
		return (IOffering[]) offerings
				.toArray(new IOffering[offerings.size()]);
	}

	public static List toOfferings(IOffering[] offerings) {
		List result = new ArrayList(offerings.length);
		Util.addAll(result, offerings);
		return result;
	}

	public static String getDisplayableVersion(IOfferingOrFix offeringOrFix) {
		Information info = offeringOrFix.getInformation();
		if (info != null && info.getVersion() != null) {
			return info.getVersion();
		}
		return offeringOrFix.getVersion().toString();
	}

	public static String getOfferingOrFixLabel(IOfferingOrFix offeringOrFix) {
		return getOfferingOrFixLabel(offeringOrFix, false);
	}
	
	/**
	 * The two-version message is chosen only when the caller asks for it and the displayable text
	 * differs from the internal version. Otherwise the name is shown with the displayable version
	 * alone, so an offering without Information never gets the longer form.
	 */
	public static String getOfferingOrFixLabel(IOfferingOrFix offeringOrFix,
			boolean showInternalVersion) {
		String displayableVersion = getDisplayableVersion(offeringOrFix);
		String internalVersion = offeringOrFix.getVersion().toString();
		if (showInternalVersion && !displayableVersion.equals(internalVersion)) {
			return NLS
					.bind(Messages.OfferingUtil_offeringOrFixLable2,
							offeringOrFix.getName(),
									displayableVersion, internalVersion);

		}
		return NLS.bind(Messages.OfferingUtil_offeringOrFixLable1,
				offeringOrFix.getName(), displayableVersion);

	}

	/**
	 * Same decision as getOfferingOrFixLabel, but the two-version case is formatted with the
	 * alternate message OfferingUtil_offeringOrFixLable2a; the single-version case uses the same
	 * message as the other method.
	 */
	public static String getOfferingOrFixLabelA(IOfferingOrFix offeringOrFix, boolean showInternalVersion)
    {

        String displayableVersion = getDisplayableVersion(offeringOrFix);
        String internalVersion = offeringOrFix.getVersion().toString();
        if (showInternalVersion && !displayableVersion.equals(internalVersion))
        {
            return NLS.bind(Messages.OfferingUtil_offeringOrFixLable2a, offeringOrFix.getName(),
                    displayableVersion, internalVersion);

        }
        else
            return NLS.bind(Messages.OfferingUtil_offeringOrFixLable1, offeringOrFix.getName(),
                    displayableVersion);

    }
	
	/**
	 * Returns the bare displayable version unless both versions are wanted and they differ, in
	 * which case one message combines the displayable and internal versions.
	 */
	public static String getOfferingOrFixVersion(IOfferingOrFix offeringOrFix,
			boolean showInternalVersion) {
		String displayableVersion = getDisplayableVersion(offeringOrFix);
		String internalVersion = offeringOrFix.getVersion().toString();
		if (showInternalVersion && !displayableVersion.equals(internalVersion)) {
			return NLS.bind(
					Messages.OfferingUtil_offeringOrFixInternalVersion,
					displayableVersion, internalVersion);

		}
		return displayableVersion;
	}

	/**
	 * Differs from getOfferingOrFixVersion only in the message used for the combined form.
	 */
	public static String getOfferingOrFixVersionA(IOfferingOrFix offeringOrFix, boolean showInternalVersion)
    {
        String displayableVersion = getDisplayableVersion(offeringOrFix);
        String internalVersion = offeringOrFix.getVersion().toString();
        if (showInternalVersion && !displayableVersion.equals(internalVersion))
        {
            return NLS.bind(Messages.OfferingUtil_offeringOrFixInternalVersionA, displayableVersion,
                    internalVersion);

        }
        return displayableVersion;
    }

    /**
     * A missing or empty information name falls back to the feature's identity id, so an empty
     * name from Information is never returned.
     */
    public static String getFeatureName(IFeature feature) {
		Information info = feature.getInformation();
		if (info != null) {
			String name = info.getName();
			if (name != null && name.length() != 0) {
				return name;
			}
		}
		return feature.getIdentity().getId();
	}

	/**
	 * Formats the information name together with the selector identity id, not the feature
	 * identity id. Without a usable name it returns the plain feature identity id, as
	 * getFeatureName does.
	 */
	public static String getFeatureNameId(IFeature feature) {
		Information info = feature.getInformation();
		if (info != null) {
			String name = info.getName();
			if (name != null && name.length() != 0) {
				return NLS.bind(Messages.OfferingUtil_Feature_NameId,
						name, feature.getSelectorIdentity().getId());
			}
		}
		return feature.getIdentity().getId();
	}

	/**
	 * Checks that the offering has unique feature ids.
	 *
	 * @param offering to check
	 * @return status indicating that feature IDs are unique among all features
	 *         in offering
	 * @throws NullPointerException if offering is null
	 */
	public static IStatus checkUniqueFeatureIds(IOffering offering) {
		// Keyed by feature identity, so a non-null value returned by Map.put means two features
		// share one id.
		final Map map = new HashMap(8);
		final CicMultiStatus status = Statuses.ST.createMultiStatus();
		FeatureTreeWalker walker = new FeatureTreeWalker() {
			@Override
			protected void feature(IFeature feature) {
				// Each duplicate pair adds its own error. Three features with one id therefore
				// produce two errors: the first with the second, then the second with the third.
				IFeature prev = (IFeature) map.put(feature.getIdentity(),
						feature);
				if (prev != null) {
					status.add(Statuses.ERROR.get(
							Messages.OfferingUtil_Feature_And, prev, feature));
				}
			}
		};
		walker.walk(offering);
		// The summary message is set only when at least one duplicate error was added; otherwise
		// the OK multi-status is returned as created.
		if (!status.isOK()) {
			status
					.setMessage(NLS.bind(
							Messages.OfferingUtil_Offering_Contains_Features_With_Duplicate_Ids,
							offering.getIdentity(), offering.getVersion()));
		}
		return status;
	}

	/** Return the set of all features in the Offering. */
	public static Set/* <IFeature> */getFeatureSet(IOffering offering) {
		// The LinkedHashSet keeps the walk order of getAllFeatures and drops any feature object
		// seen twice.
		return new LinkedHashSet(Arrays.asList(getAllFeatures(offering)));
	}

	public static Map/* <String(featureId), IFeature> */getFeatureMap(
			IOffering offering) {
		// Keyed by id string. If two features share an id, the later one replaces the value while
		// the key keeps the position where it first appeared.
		final Map featureMap = new LinkedHashMap(8);
		FeatureTreeWalker walker = new FeatureTreeWalker() {
			@Override
			protected void feature(IFeature feature) {
				featureMap.put(feature.getIdentity().getId(), feature);
			}
		};
		walker.walk(offering);
		return featureMap;
	}

	/**
	 * Accepting every node means every nested group is entered, so all leaf features are returned
	 * in depth-first order.
	 */
	public static IFeature[] getAllFeatures(IOffering offering) {
		FeatureCollector collector = new FeatureCollector() {
			@Override
			protected boolean include(IFeatureBase featureBase) {
				return true;
			}
		};
		collector.walk(offering);
		return collector.getFeatures();
	}

	/**
	 * Same as the offering form, but rooted at the given group instead of the offering's top
	 * group.
	 */
	public static IFeature[] getAllFeatures(IFeatureGroup featureGroup) {
		FeatureCollector collector = new FeatureCollector() {
			@Override
			protected boolean include(IFeatureBase featureBase) {
				return true;
			}
		};
		collector.walk(featureGroup);
		return collector.getFeatures();
	}

	/**
	 * Only offerings carry the supported-OS property. A fix yields the empty string, which callers
	 * read as all operating systems.
	 */
	private static String getSupportedOS(IOfferingOrFix offering) {
		String supportedOS = ""; //Corresponds to all OS, Attribute empty //$NON-NLS-1$
		if (offering instanceof IOffering)
		{
			supportedOS = OfferingProperty.getSupportedOS((IOffering) offering);
		}
		return supportedOS;
	}

	public static boolean explicitSpecificationOfSupportedPlatform(
			IOfferingOrFix offeringOrFix) {
		// True when the supported-platforms property exists or the offering names specific
		// operating systems; for a fix only the first test can succeed.
		if (OfferingProperty.getSupportedPlatforms(offeringOrFix) != null) {
			return true;
		}
		if (getSupportedOS(offeringOrFix).isEmpty()) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Reads the supports-64-bits property at most once, on the first call to matches, so no lookup
	 * happens unless a 64-bit architecture is actually checked.
	 */
	private static class LazySupports64Bits {

		IOffering offering = null;

		/**
		 * For a fix the offering stays null, which leaves supports64bits null and makes matches
		 * return false.
		 */
		LazySupports64Bits(IOfferingOrFix offeringOrFix) {
			if (offeringOrFix instanceof IOffering)
			{
				offering = (IOffering) offeringOrFix;
			}
		}

		private boolean initialized = false;

		private String supports64bits;

		PlatformFilter s64Filter;

		/**
		 * The initialized flag guards the work instead of a null check, because a null
		 * supports64bits is a valid result that must not trigger another lookup.
		 */
		private void initialize() {
			if (!initialized) {
				if (offering != null) {
					supports64bits = OfferingProperty
							.getSupports64bits(offering);
					s64Filter = supports64bits != null ? new PlatformFilter(
							supports64bits) : null;
				}
				initialized = true;
			}
		}

		/**
		 * Decision order: a missing value or one equal to CommonDef.False rejects, a value equal
		 * to CommonDef.True accepts any platform, and any other value is read as a platform filter
		 * that accepts only a matching (os, arch) pair. Both comparisons ignore case.
		 */
		boolean matches(String os, String arch) {
			initialize();
			if (supports64bits != null
					&& !CommonDef.False.equalsIgnoreCase(supports64bits)) {
				if (CommonDef.True.equalsIgnoreCase(supports64bits)) {
					return true;
				}
				if (s64Filter.matchesPlatform(os, arch).isOK()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns list of all supported platforms (os,arch) from offering
	 *
	 * @param offeringOrFix
	 * @return map of os to its supported archs
	 */
	public static MapSet<String, String> getAllSupportedPlatforms(
			IOfferingOrFix offeringOrFix) {

		// Linked map, so operating systems appear in the order they are visited.
		MapSet<String, String> supportedPlatformsMap = MapSet.newLinkedHash();

		String supportedOS = getSupportedOS(offeringOrFix);

		// An empty supported-OS value means every known OS. Otherwise the comma-separated list is
		// used with its entries untrimmed, so "linux, win32" yields " win32" as an OS name.
		Collection/* <String> */supportOSList = supportedOS.isEmpty() ? SupportedPlatforms
				.getInstance().getOsValues()
				: Arrays.asList(supportedOS.split(",")); //$NON-NLS-1$

		String supportedPlatforms = OfferingProperty
				.getSupportedPlatforms(offeringOrFix);

		// Built only when the supported-platforms property is present, and then it replaces the
		// 64-bit rule entirely.
		PlatformFilter spFilter = supportedPlatforms != null ? new PlatformFilter(
				supportedPlatforms)
				: null;

		LazySupports64Bits supports64Bits = new LazySupports64Bits(offeringOrFix);

		for (Iterator iter = supportOSList.iterator(); iter.hasNext();) {
			String os = (String) iter.next();
			Set/* <String> */allArchsList = SupportedPlatforms.getInstance()
					.getArchValues(os);
			// TreeSet sorts the accepted architectures, so each OS lists its archs in natural
			// string order.
			Set/* <String> */supportedArchs = new TreeSet();
			for (Iterator iterator = allArchsList.iterator(); iterator
					.hasNext();) {
				String arch = (String) iterator.next();
				// Three cases per architecture. With an explicit platform filter, the filter alone
				// decides. Without one, 64-bit archs need the offering's supports-64-bits setting,
				// and all other archs are accepted. E.g. with no filter and supports64bits equal
				// to CommonDef.False, only the non-64-bit archs survive.
				if (supportedPlatforms != null) {
					if (spFilter.matchesPlatform(os, arch).isOK()) {
						supportedArchs.add(arch);
					}
				} else if (ProfileArch.is64bitArch(arch)) {
					if (supports64Bits.matches(os, arch)) {
						supportedArchs.add(arch);
					}
				} else {
					supportedArchs.add(arch);
				}
			}
			for (Iterator iterator = supportedArchs.iterator(); iterator
					.hasNext();) {
				String arch = (String) iterator.next();
				// A pair reaches the map only if the slice platform check also accepts it, on top
				// of the property-based filtering above.
				if (SliceUtils.checkPlatform(offeringOrFix, os, arch).isOK()) {
					/* and OS Arch combination is supported */
					supportedPlatformsMap.add(os, arch);
				}
			}
		}
		return supportedPlatformsMap;
	}

	/**
	 * Evaluates default selection with the null evaluation context.
	 */
	public static IFeature[] getDefaultFeatures(IOffering offering) {
		return getDefaultFeatures(ISelectionExpression.NULL_EVALUATION_CONTEXT,
				offering);
	}

	/**
	 * Return array of default features which ignores bundle selectors
	 *
	 * @param offering
	 * @return the default features
	 */
	public static IFeature[] getDefaultFeaturesIgnoreBundles(IOffering offering) {
		// The empty anonymous body exists only to instantiate BaseEvaluationContext; the two
		// constructor arguments alone configure how selection is evaluated.
		return getDefaultFeatures(
				new BaseEvaluationContext(false, true) {

				}, offering);
	}

	public static IFeature[] getDefaultFeatures(
			final ISelectionExpression.EvaluationContext context,
			IOffering offering) {
		// A group that is not selected by default is not entered, so its features are skipped even
		// if they are themselves default.
		FeatureCollector collector = new FeatureCollector() {
			@Override
			protected boolean include(IFeatureBase featureBase) {
				return featureBase.isSelectedByDefault(context);
			}
		};
		collector.walk(offering);
		return collector.getFeatures();
	}

	/**
	 * The same pruning applies: a feature inside a non-required group is not returned, even when
	 * the feature itself is required.
	 */
	public static IFeature[] getRequiredFeatures(IOffering offering) {
		FeatureCollector collector = new FeatureCollector() {
			@Override
			protected boolean include(IFeatureBase featureBase) {
				return featureBase.isRequired();
			}
		};
		collector.walk(offering);
		return collector.getFeatures();
	}

	/**
	 * Features under a hidden group are omitted along with the group.
	 */
	public static IFeature[] getVisibleFeatures(IOffering offering) {
		FeatureCollector collector = new FeatureCollector() {
			@Override
			protected boolean include(IFeatureBase featureBase) {
				return featureBase.isVisible();
			}
		};
		collector.walk(offering);
		return collector.getFeatures();
	}

	public static Set/* <IContentSelector> */getDirectSelectors(
			IOffering offering, IFeature[] features) {
		// Features without a selector contribute nothing, and a selector shared by several
		// features appears once, in first-seen order.
		Set directSelectors = new LinkedHashSet(features.length);
		for (IFeature feature : features) {
			IContentSelector selector = feature.getSelector();
			if (selector != null) {
				directSelectors.add(selector);
			}
		}
		return directSelectors;
	}

	/**
	 * Linear scan that returns the first feature whose selector id equals selectorId, or null.
	 * selectorId must be non-null, since equals is called on it.
	 */
	public static IFeature getFeatureBySelectorId(IFeature[] allFeatures,
			String selectorId) {
		for (IFeature feature : allFeatures) {
			if (selectorId.equals(feature.getSelectorIdentity().getId())) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * Linear scan by feature identity id; when ids repeat, the first match wins.
	 */
	public static IFeature getFeatureByFeatureId(IFeature[] allFeatures,
			String featureId) {
		for (IFeature feature : allFeatures) {
			if (featureId.equals(feature.getIdentity().getId())) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * Map from a list of feature IDs to the actual features in the offering.
	 *
	 * @param offering
	 * @param featureIds
	 * @return a set (of features)
	 */
	public static Set toFeatures(IOffering offering, Set featureIds) {
		// Ids with no feature in the offering are dropped silently. The output order follows the
		// iteration order of featureIds.
		Set features = new LinkedHashSet(featureIds.size());
		Map featureMap = getFeatureMap(offering);
		for (Iterator it = featureIds.iterator(); it.hasNext();) {
			String id = (String) it.next();
			IFeature feature = (IFeature) featureMap.get(id);
			if (feature != null) {
				features.add(feature);
			}
		}
		return features;
	}

	public static IFeature[] toFeaturesAsArray(Collection/* <IFeature> */features) {
		return (IFeature[]) features
				.toArray(new IFeature[features.size()]);
	}

	public static Set toFeatures(IFeature[] features) {
		Set result = new LinkedHashSet(features.length);
		Util.addAll(result, features);
		return result;
	}

	/**
	 * Map from a list of feature IDs to the actual features in the offering.
	 *
	 * @param offering
	 * @param featureIds a comma-separated string
	 * @return an array (of features)
	 */
	public static IFeature[] toFeatures(IOffering offering, String featureIds) {
		return toFeaturesAsArray(toFeatureSet(offering, featureIds));
	}

	/**
	 * Like {@link #toFeatures(IOffering, String)} except returns a set of
	 * features.
	 *
	 * @param offering
	 * @param featureIds a comma-separated list
	 * @return Set<IFeature>
	 */
	public static Set/* <IFeature> */toFeatureSet(IOffering offering,
			String featureIds) {
		Set featureIdSet = Util.toOrderedSet(featureIds, ',', null);
		return toFeatures(offering, featureIdSet);
	}

	/**
	 * Map from a set of feature IDs to the actual features in the offering.
	 *
	 * @param offering
	 * @param featureIds a set of feature IDs.
	 */
	public static IFeature[] toFeaturesAsArray(IOffering offering,
			Set/* <String featureId> */featureIds) {
		return toFeaturesAsArray(toFeatures(offering, featureIds));
	}

	/**
	 * Splits on commas and trims each id, keeping the first occurrence of each feature in request
	 * order. E.g. "b, a, b, x" with x unknown yields [b, a]. The contains check on a list is
	 * linear, so the cost grows with the square of the id count.
	 */
	public static IFeature[] toFeaturesByFeatureIds(IOffering offering,
			String featureIds) {
		IFeature[] allFeatures = getAllFeatures(offering);
		String featureIdsArray[] = featureIds.split(",");//$NON-NLS-1$

		List featureList = new ArrayList();
		for (String element : featureIdsArray) {
			IFeature feature = getFeatureByFeatureId(allFeatures, element.trim());
			if (feature != null && !featureList.contains(feature)) {
				featureList.add(feature);
			}
		}
		return toFeaturesAsArray(featureList);
	}

	/**
	 * @param features Collection<IFeature>
	 * @return a set of feature ids mapped from features
	 */
	public static Set toFeatureIdsFromFeatures(Collection/* <IFeature> */features) {
		Set result = new LinkedHashSet(features.size());
		for (Iterator i = features.iterator(); i.hasNext();) {
			IFeature feature = (IFeature) i.next();
			result.add(feature.getIdentity().getId());
		}
		return result;
	}

	/**
	 * @param features Collection<IFeature>
	 * @return a set of IContentSelector mapped from features
	 */
	public static Set/* <IContentSelector> */toSelectorsFromFeatures(
			Collection/* <IFeature> */features) {
		Set entitySelectors = new LinkedHashSet(features.size());
		for (Iterator iter = features.iterator(); iter.hasNext();) {
			IFeature feature = (IFeature) iter.next();
			IContentSelector selector = feature.getSelector();
			if (selector != null) {
				entitySelectors.add(selector);
			}
		}
		return entitySelectors;
	}

	/**
	 * Depth-first visitor over a feature group tree. Subclasses receive leaf features through
	 * feature and may veto any node, leaf or group, through include.
	 */
	abstract static private class FeatureTreeWalker {

		public void walk(IOffering offering) {
			featureGroup(offering.getFeatureGroup());
		}

		public void walk(IFeatureGroup featureGroup) {
			featureGroup(featureGroup);
		}

		/**
		 * This method is invoked for each feature included in the offering.
		 * Subclasses must implement this method.
		 *
		 * @param feature
		 */
		abstract protected void feature(IFeature feature);

		/**
		 * Subclasses may override <code>include</code> to filter the features
		 * included.
		 *
		 * @return true if the node should be included.
		 */
		protected boolean include(IFeatureBase featureBase) {
			return true;
		}

		/**
		 * walk through all the feature children of a feature group.
		 *
		 * @param featureGroup
		 */
		protected void featureGroup(IFeatureGroup featureGroup) {
			// Children are visited in list order and groups are entered recursively, so the output
			// follows a pre-order walk of the tree.
			for (Iterator i = featureGroup.getChildren().iterator(); i.hasNext();) {
				IFeatureBase child = (IFeatureBase) i.next();
				// An excluded group is skipped whole: none of its descendants are visited.
				if (!include(child)) {
					continue;
				}
				if (child instanceof IFeature) {
					feature((IFeature) child);
				} else if (child instanceof IFeatureGroup) {
					featureGroup((IFeatureGroup) child);
				} else {
					// Only features and groups are expected as children; with assertions disabled,
					// any other child is ignored.
					assert false : "Bad child: " + child; //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Subclasses must supply include, and the collector records accepted features in visit order.
	 * The list belongs to the instance and grows across walks, so walking twice with one collector
	 * appends the second result to the first.
	 */
	public abstract static class FeatureCollector extends FeatureTreeWalker {

		private final List/* <IFeature> */features = new ArrayList();

		@Override
		protected abstract boolean include(IFeatureBase featureBase);

		@Override
		protected void feature(IFeature feature) {
			features.add(feature);
		}

		/**
		 * Returns a new array built from the features gathered so far.
		 */
		public IFeature[] getFeatures() {
			return OfferingUtil.toFeaturesAsArray(features);
		}
	}

	/**
	 * Searches the assembly's content for a shareable entity with the given id and returns the
	 * first one. It returns null when the offering has no assembly or nothing matches.
	 */
	public static IShareableEntity findOfferingShareableEntity(IOffering offering, String seId) {
		IAssembly assembly = offering.getAssembly();
		if (assembly == null) {
			return null;
		}
		ContentCollection shareableEntities = new ContentCollection(assembly);
		for (Iterator iter = shareableEntities.iterator(); iter.hasNext();) {
			Object o = iter.next();
			if (o instanceof IShareableEntity) {
				IShareableEntity se = (IShareableEntity) o;
				if (seId.equals(se.getIdentity().getId())) {
					return se;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the minimum version expressed by the "im.tolerance" or
	 * "agent.tolerance" property is less than the given version.
	 * <p>
	 * If neither property exists, this method returns true.
	 *
	 * @param oof
	 * @param version
	 * @return boolean
	 */
	public static boolean isMinimumAgentToleranceLessThan(IOfferingOrFix oof, Version version) {
		// Only im.tolerance and agent.tolerance are read here, im.tolerance first; agent.version,
		// which getAgentTolerance also reads, plays no part.
		LinkedProperties properties = oof.getProperties();
		String tolerance = properties.getProperty("im.tolerance"); //$NON-NLS-1$
		if (tolerance == null) {
			tolerance = properties.getProperty("agent.tolerance"); //$NON-NLS-1$
			if (tolerance == null) {
				// No tolerance property: treat as a back-level offering
				return true;
			}
		}
		VersionRange range = new VersionRange(tolerance);
		// Compares only the range minimum. E.g. "[1.2,2.0)" against 1.3.4000 gives 1.2.0 <
		// 1.3.4000, hence true; a minimum equal to version gives false.
		if (range.getMinimum().compareTo(version) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Offerings whose minimum tolerance is below this version keep the include-tolerance widening
	 * when the workaround option is set.
	 */
	private static final Version MINIMUM_IM_VERSION_WHERE_INCLUDE_TOLERANCE_WIDENING_IS_PHASED_OUT = new Version(
			1, 3, 4000);

	/**
	 * Returns true if the agent should widen the tolerance of all IUs included by the given
	 * offering or fix.
	 * <p>
	 * This is the case when the tolerance workaround user option is set and the minimum agent
	 * tolerance of the offering or fix is below 1.3.4000.
	 *
	 * @param oof
	 * @return boolean
	 */
	public static boolean areIncludeTolerancesWidened(IOfferingOrFix oof) {
		// Both conditions are required; without the user option the tolerance is never widened.
		if (UserOptions.CIC_TOLERANCE_WORKAROUND.isSet()) {
			if (isMinimumAgentToleranceLessThan(oof,
					MINIMUM_IM_VERSION_WHERE_INCLUDE_TOLERANCE_WIDENING_IS_PHASED_OUT)) {
				return true;
			}
		}
		return false;
	}

	public static String getDisplayableAgentMinTolerance(IOfferingOrFix offeringOrFix) {
		// With no tolerance property the default range [0.0,999.0) yields a minimum of 0.0.0,
		// which is converted to the external form before display.
		VersionRange agentTolerance = new VersionRange(getAgentTolerance(offeringOrFix));
		Version minimumTolerance = OfferingUtil.toExternalAgentVersion(agentTolerance
				.getMinimum());
		String displayableAgentMinTolerance = getDisplayableAgentTolerance(offeringOrFix, minimumTolerance);
		return displayableAgentMinTolerance;
	}

	private static String getDisplayableAgentTolerance(IOfferingOrFix offeringOrFix,
			Version defaultToleranceVersion) {
		// A displayable.im.tolerance value wins over displayable.agent.tolerance, and either one
		// replaces the computed default verbatim, without parsing.
		LinkedProperties properties = offeringOrFix.getProperties();
		String tolerance = properties.getProperty("displayable.im.tolerance"); //$NON-NLS-1$
		if (tolerance == null) {
			tolerance = properties
					.getProperty("displayable.agent.tolerance"); //$NON-NLS-1$
			if (tolerance == null) {
				return defaultToleranceVersion.toString();
			}
		}
		return tolerance;
	}

	/**
	 * Returns the agent tolerance of the offering or fix, taken from the "im.tolerance",
	 * "agent.tolerance" or "agent.version" property, in that order, or a range accepting any
	 * agent if none is set.
	 *
	 * @param offeringOrFix
	 * @return the tolerance as a version range string
	 */
	public static String getAgentTolerance(IOfferingOrFix offeringOrFix) {
		LinkedProperties properties = offeringOrFix.getProperties();
		String tolerance = properties.getProperty("im.tolerance"); //$NON-NLS-1$
		if (tolerance == null) {
			tolerance = properties.getProperty("agent.tolerance"); //$NON-NLS-1$
			if (tolerance == null) {
				tolerance = properties.getProperty("agent.version"); //$NON-NLS-1$
				if (tolerance == null) {
					// Fallback range accepting agent versions from 0.0 up to but excluding 999.0.
					tolerance = "[0.0,999.0)"; //$NON-NLS-1$
				}
			}
		}
		return tolerance;
	}

	/**
	 * Converts an internal agent version to its external form.
	 *
	 * @param internal the internal version, may be null
	 * @return the external version, or null if internal is null
	 */
	public static Version toExternalAgentVersion(Version internal) {
		// Null is returned as is, so callers can pass a bound without checking it first.
		if (internal == null) {
			return internal;
		}
		return new Version(VersionUtil.toExternalVersion(internal));
	}

	/**
	 * All members are static; the assert flags any instantiation when assertions are enabled.
	 */
	private OfferingUtil() {
		assert false : "No instances of OfferingUtil"; //$NON-NLS-1$
	}

	/**
	 * Records format errors found while parsing bundle lists; the bad entry is then skipped.
	 */
	private static final Logger log = Logger.getLogger(OfferingUtil.class, ComIbmCicCommonCorePlugin.getDefault());

	// Get the precheck bundles from offering property
	// check version range to get bundles for selected agent version
	public static ISelectionExpression.ISelectedByBundle[] getPrecheckBundles(IOfferingOrFix offeringOrFix,
			Version runningAgentVersion)
	{
		// Precheck entries may carry agent version ranges, so they are filtered against the
		// running agent version.
		List versionBundles = getBundlesFromVersionBundleListStr(OfferingProperty
				.getPrecheckBundlesProperty(offeringOrFix));
		return getBundles(versionBundles, runningAgentVersion);
	}
	
	// Get prereq bundles from offering property
	public static ISelectionExpression.ISelectedByBundle[] getPrereqBundles(IOfferingOrFix offeringOrFix)
	{
		// Prereq entries never get a version range, so every parsed bundle is returned and the
		// null agent version is never compared.
		List versionBundles = getBundlesFromBundleListStr(OfferingProperty
				.getPrereqBundlesProperty(offeringOrFix));
		return getBundles(versionBundles, null);
	}
	
	// Get dependency bundles from offering property; each entry requires a class name
	public static IBundleIdAndClassName[] getDependenciesBundles(IOfferingOrFix offeringOrFix)
	{
		// Entries without a class name are logged and dropped, since every dependency bundle must
		// name a class.
		String value = OfferingProperty.getDependenciesBundlesProperty(offeringOrFix);
		List versionBundles = getBundlesFromBundleListStr(value, true);
		return (IBundleIdAndClassName[]) versionBundles.toArray(new IBundleIdAndClassName[versionBundles.size()]);
	}
	
	public static IBundleIdAndClassName[] getUniqueBundles(IBundleIdAndClassName[] bundles)
	{
		// For VersionBundle entries, equality covers bundle id, class name and version range, so
		// two entries count as the same only when all three match. The order of first occurrences
		// is kept.
		LinkedHashSet set = new LinkedHashSet(bundles.length);
		for (IBundleIdAndClassName bundle : bundles)
		{
			set.add(bundle);
		}
		return (IBundleIdAndClassName[]) set.toArray(new IBundleIdAndClassName[set.size()]);
	}
	
	public static String[] getUniqueBundleIds(IBundleIdAndClassName[] bundles)
	{
		// Returns the shared empty array for empty input instead of allocating a new one.
		if (bundles.length == 0) {
			return CommonDef.EmptyStringArray;
		}
		
		// Deduplicates on bundle id alone, so entries that differ only in class name collapse to
		// one id.
		LinkedHashSet bundleIds = new LinkedHashSet(bundles.length);
		for (IBundleIdAndClassName bundle : bundles)
		{
			bundleIds.add(bundle.getBundleId());
		}
		return (String[]) bundleIds.toArray(new String[bundleIds.size()]);
	}
	
	private static ISelectionExpression.ISelectedByBundle[] getBundles(List versionBundles, Version runningAgentVersion)
	{
		List bundles = new ArrayList();
		for (Iterator iterator = versionBundles.iterator(); iterator.hasNext();) {
			VersionBundle versionBundle = (VersionBundle) iterator.next();
			VersionRange versionRange = versionBundle.getImVersionRange();
			// An entry without a range applies to any agent; an entry with a range is kept only
			// when the range includes the running version.
			if (versionRange == null || versionRange.isIncluded(runningAgentVersion)) {
			bundles.add(SelectionExpression.createSelectedByBundle(
						versionBundle.getBundleId(), versionBundle.getClassName()));
			} 
		}
		return (ISelectionExpression.ISelectedByBundle[]) bundles
		.toArray(new ISelectionExpression.ISelectedByBundle[bundles.size()]);
	}
	
	private static List getBundlesFromVersionBundleListStr(String str)
	{
		List versionBundles = new ArrayList();
		if (str != null) {
			// ';' separates entries because a version range itself contains a comma.
			String[] versionBundleStrs = str.split(";"); //$NON-NLS-1$

			for (String rawStr : versionBundleStrs) {
				String versionBundleStr = rawStr.trim();
				if (versionBundleStr.length() == 0) {
					continue;
				}

				versionBundles.addAll(getBundlesFromVersionBundleStr(versionBundleStr));
		}
		}
		return versionBundles;
	}

	private static List getBundlesFromVersionBundleStr(String versionBundleStr)
	{
		List versionBundles;
		// The first ':' splits the version-range prefix from the bundle list. An entry that has no
		// ':' or starts with one is logged and contributes nothing.
		int pos = versionBundleStr.indexOf(":"); //$NON-NLS-1$
		if (pos <= 0 || pos >= versionBundleStr.length()) {
			log.error("Invalid format:" + versionBundleStr); //$NON-NLS-1$
			versionBundles = new ArrayList();
		} else {
			String versionRangeStr = versionBundleStr.substring(0, pos).trim();
			VersionRange imVersionRange = new VersionRange(versionRangeStr);
			// A bare version such as "1.5" is narrowed to the exact range [1.5.0,1.5.0], since
			// VersionRange reads a lone version as a minimum with no upper bound. Bracketed ranges
			// such as "[1.0,2.0)" are used as written.
			if (versionRangeStr.charAt(0) != '[' && versionRangeStr.charAt(0) != '('){
				imVersionRange = new VersionRange(imVersionRange.getMinimum(),
						true, imVersionRange.getMinimum(), true);
			}
			// Everything after the first ':' is parsed as a bundle list, and each bundle from this
			// entry gets the same range. E.g. "[1.0,2.0):b1,b2:C" yields b1 with no class and b2
			// with class C, both limited to [1.0,2.0).
			versionBundles = getBundlesFromBundleListStr(versionBundleStr
					.substring(pos + 1));
			for (Iterator iterator = versionBundles.iterator(); iterator.hasNext();) {
				VersionBundle versionBundle = (VersionBundle) iterator.next();
				versionBundle.setImVersionRange(imVersionRange);
			}
		}
		return versionBundles;
	}


	private static List getBundlesFromBundleListStr(String bundleListStr)
	{
		return getBundlesFromBundleListStr(bundleListStr, false);
	}

	private static List getBundlesFromBundleListStr(String bundleListStr, boolean requireClassName)
	{
		List bundles = new ArrayList();
		// Each comma-separated item is either id or id:className; blank items are skipped.
		String[] bundleStrs = bundleListStr.split(","); //$NON-NLS-1$
		for (String rawBundleStr : bundleStrs) {
			String bundleStr = rawBundleStr.trim();
			if (bundleStr.length() == 0) {
				continue;
			}
			String[] bundleSegments = bundleStr.split(":"); //$NON-NLS-1$
			
			String bundleId = null, className = null;
			// One segment gives an id only and two give id and class; more than two, as in
			// "a:b:c", are logged and skipped. An item like "a:" splits to one segment, because
			// split drops trailing empty strings.
			switch (bundleSegments.length) {
			
			case 1:
				if (requireClassName)
				{
					log.error("Invalid format, class name required:" + bundleStr); //$NON-NLS-1$
					continue;
				}
				
				bundleId = bundleSegments[0];
				break;
			case 2:
				bundleId = bundleSegments[0];
				className = bundleSegments[1];
				break;
			default:
				log.error("Invalid format:" + bundleStr); //$NON-NLS-1$
				continue;
			}

			bundles.add(new VersionBundle(bundleId, className));
		}
		return bundles;
	}

	/**
	 * Parsed bundle entry. The version range is set after construction, and only for precheck
	 * entries that had a range prefix.
	 */
	private static class VersionBundle implements IBundleIdAndClassName
	{
		private VersionRange imVersionRange = null;
		
		private final String bundleId;
		private final String className;


		VersionBundle(String bundleId, String className)
		{
			this.bundleId = bundleId;
			this.className = className;
		}

		public void setImVersionRange(VersionRange imVersionRange) {
			this.imVersionRange = imVersionRange;
		}

		public VersionRange getImVersionRange() {
			return imVersionRange;
		}

		@Override
		public String getBundleId() {
			return bundleId;
		}

		@Override
		public String getClassName() {
			return className;
		}

		/**
		 * Hash and equality both include the range, which keeps them consistent for the
		 * LinkedHashSet in getUniqueBundles; the range must not change while the object sits in a
		 * hash set.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((bundleId == null) ? 0 : bundleId.hashCode());
			result = prime * result
					+ ((className == null) ? 0 : className.hashCode());
			result = prime * result
					+ ((imVersionRange == null) ? 0 : imVersionRange.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final VersionBundle other = (VersionBundle) obj;
			if (bundleId == null) {
				if (other.bundleId != null)
					return false;
			} else if (!bundleId.equals(other.bundleId))
				return false;
			if (className == null) {
				if (other.className != null)
					return false;
			} else if (!className.equals(other.className))
				return false;
			if (imVersionRange == null) {
				if (other.imVersionRange != null)
					return false;
			} else if (!imVersionRange.equals(other.imVersionRange))
				return false;
			return true;
		}
	}

	


	/**
	 * Given a base offering get the ultimate baseOffering.
	 *
	 * @param group
	 * @param offering
	 */
	public static IOffering getBaseOffering(IRepositoryGroup group,
			IOffering offering) {
		// Follows base-offering links until the lookup returns null or the same offering it was
		// given, then returns the last offering reached. A null offering yields null.
		IOffering baseOfferingIterator = offering;
		IOffering baseOffering = null;
		while (baseOfferingIterator != null && baseOffering != baseOfferingIterator) {
			baseOffering = baseOfferingIterator;
			// A new NullProgressMonitor at each step means no progress is reported and the walk
			// cannot be cancelled.
			baseOfferingIterator = UpdateOfferingUtils.getBaseOffering(
					baseOfferingIterator, group, new NullProgressMonitor());

		}
		return baseOffering;
	}
	 
	public static IStatus supportsConsoleMode(IOffering offering)
	{
		// The error status passes the name, the displayable version and the internal version to
		// the message.
		if (OfferingProperty.supportsConsoleMode(offering)) {
			return Status.OK_STATUS;
		}
		return Statuses.ERROR.get(6551,
				Messages.Offering_DoesNotSupportConsoleMode, new Object[] {
				offering.getName(), getDisplayableVersion(offering), offering.getVersion().toString() });
	}
	
	public static boolean offeringMatchesIdVersion(IOffering offering, String offeringIdVersion)
	{
		// If the parsed string has no version part, a matching id alone is enough; otherwise the
		// versions must be equal as well.
		IdAndVersion iav = CmdRepositoryUtils.splitPackageIdVersion(offeringIdVersion);
		if (!iav.getIdentity().getId().equals(offering.getIdentity().getId())) {
			return false;
		}
		if (iav.getVersion() == null) {
			return true;
		}
		return (offering.getVersion().equals(iav.getVersion()));
	}
	
	public static boolean isFeatureRequired(IFeatureBase fBase)
	{
		// Recurses toward the root: a node counts as required only if it and every ancestor group
		// are required. E.g. a required feature inside an optional group is not.
		IFeatureGroup parent = fBase.getParent();
		// if Parent is Null, reached root feature Offering
		if (parent == null) {
			return fBase.isRequired();
		}
		if (fBase.isRequired() && isFeatureRequired(parent)) {
			return true;
		}
		return false;
	}

	public static String getPackageIdVersion(IOfferingOrFix offeringOrFix) {
		// Joins id and internal version with an underscore, e.g. id "a.b" and version 1.0.0 give
		// "a.b_1.0.0".
		return offeringOrFix.getIdentity().getId() + "_" + offeringOrFix.getVersion().toString(); //$NON-NLS-1$
	}

	public static Collection<IInstallableUnit> getOfferingIUs(IOfferingOrFix offering,
			LinkedProperties predefines)
	{
		List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
		List children = offering.getChildren();
		// The overrides map is built once from the predefined values and shared by every per-IU
		// context.
		Map overridesMap = PredefinedSelectors.makeOverridesMap(predefines, true);
		for (Object child : children) {
				if (child instanceof IInstallableUnit) {
					IInstallableUnit iu = (IInstallableUnit) child;
					
					// Create a new evaluation context for each iu
					ISelectionExpression expr = iu.getExpression();
					// A fresh context is built for each IU so no evaluation state carries over
					// between units. An IU without an expression is always selected.
					IStatus s = expr == null ? Status.OK_STATUS : expr.evaluate(new PredefinedSelectorsEvaluationContext(overridesMap));
					// INFO severity still counts as selected; any other non-OK severity excludes
					// the IU.
					if (s.isOK() || s.getSeverity() == IStatus.INFO)
					{
						ius.add(iu);
					}
				}
			}
			return ius;
		}

	// Lazily created ICU transliterators used for text search
	private static Transliterator upperTransliterator = null;
	private static Transliterator removeTransliterator = null;

	/**
	 * Built on the first call and cached in the static field for later searches.
	 */
	private static Transliterator getUpperTransliterator() {
		if (upperTransliterator == null) {
			upperTransliterator = Transliterator.getInstance("Any-Upper"); //$NON-NLS-1$
		}
		return upperTransliterator;
	}

	private static Transliterator getRemoveTransliterator() {
		if (removeTransliterator == null) {
			removeTransliterator = Transliterator
					.getInstance("[:Punctuation:] Remove"); //$NON-NLS-1$
		}
		return removeTransliterator;
	}

	/**
	 * A null or empty target never matches, a null search text never matches, and an empty search
	 * text matches any non-empty target.
	 */
	private static boolean searchTextIn(String targetString, String searchText) {
		if (targetString == null || targetString.length() == 0) {
			return false;
		}
		if (searchText == null) {
			return false;
		}
		if (searchText.length() == 0) {
			return true; // Will match anything
		}
		// Fast path: a plain case-insensitive substring test in the default locale avoids building
		// ICU objects in the common case.
		if (targetString.toUpperCase().indexOf(searchText.toUpperCase()) >= 0) {
			return true;// Get some occurrences without using ICU library.
		}
		// Normalize both strings: upper case, punctuation removed
		String normalizedTargetString = getUpperTransliterator().transform(targetString);
		normalizedTargetString = getRemoveTransliterator().transform(
				normalizedTargetString);
		String normalizedSearchText = getUpperTransliterator().transform(searchText);
		normalizedSearchText = getRemoveTransliterator().transform(
				normalizedSearchText);
		StringCharacterIterator target = new StringCharacterIterator(
				normalizedTargetString);
		RuleBasedCollator rbc;
		try {
			// collator for the default locale
			rbc = (RuleBasedCollator) Collator.getInstance();
			Locale langLocale = Locale.getDefault();
			if (langLocale.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage())) { 
				// German: treat \u00DC as equal to UE
				String german = rbc.getRules() + "& \u00DC, UE";
				rbc = new RuleBasedCollator(german);
			}
			// Primary strength ignores case and accent differences, so after normalization
			// "RESUME" can match text containing "RÉSUMÉ".
			rbc.setStrength(Collator.PRIMARY);
			StringSearch search = new StringSearch(normalizedSearchText, target,
					rbc);
			// first returns a negative value when no match exists.
			if (search.first() < 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any failure, such as a default collator that is not rule-based, is logged and
			// reported as no match.
			ExceptionUtil.debugLogToReview(e);
		}
		return false;
	}

	public static boolean isOfferingOrFixWithString(IOfferingOrFix offeringOrFix,
			String searchText) {
		return isOfferingOrFixWithString(offeringOrFix, searchText, false);
	}

	public static boolean isOfferingOrFixWithString(IOfferingOrFix offeringOrFix,
			String searchText, boolean searchInternalVersion) {
		// Fields are tried in this order: name, description, displayable version, the optional
		// internal version, then fix-only data. The first hit returns true.
		if (searchTextIn(offeringOrFix.getName(), searchText)) {
			return true;
		}
		Information info = offeringOrFix.getInformation();
		if (info != null) {
			if (searchTextIn(info.getDescription(), searchText)) {
				return true;
			}
			if (searchTextIn(info.getVersion(), searchText)) {
				return true;
			}
		}
		if (searchInternalVersion) {
			if (searchTextIn(offeringOrFix.getVersion().toString(), searchText)) {
				return true;
			}
		}
		if (offeringOrFix instanceof IFix) {
			IFix fix = (IFix) offeringOrFix;
			List fixProblemsResolvedList = fix.getProblemsResolvedList();
			if (fixProblemsResolvedList.size() > 0) {
				// Only the first problems-resolved entry is searched; later entries are not
				// examined.
				IProblemsResolved problemsResolved = (IProblemsResolved) fixProblemsResolvedList
						.get(0);
				if (searchTextIn(problemsResolved.getDescription(), searchText)) {
					return true;
				}
				List problems = problemsResolved.getProblems();
				for (int j = 0; j < problems.size(); ++j) {
					IProblemResolved problem = (IProblemResolved) problems.get(j);
					if (searchTextIn(problem.getDisplayId(), searchText)) {
						return true;
					}
					if (searchTextIn(problem.getDescription(), searchText)) {
						return true;
					}
				}
			}
			// Categories are checked even when the problems-resolved list is empty.
			List categories = fix.getCategories();
			for (int i = 0; i < categories.size(); ++i) {
				IFixCategory category = (IFixCategory) categories.get(i);
				if (searchTextIn(category.getName(), searchText)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}


	
	/**
	 * Read-only view of a bundle id and its optional class name, as parsed from bundle list
	 * properties.
	 */
	public interface IBundleIdAndClassName
	{
		public String getBundleId();
		public String getClassName();
	}
}
