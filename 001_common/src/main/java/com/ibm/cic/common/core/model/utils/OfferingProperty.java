/*
 * Static readers that turn offering or fix properties into strings, sets and booleans, each with a
 * fixed default. Readers using the cached helpers of the base class answer from properties the
 * digest records, so a reference needs no model for them. The other readers go through the
 * offering's full properties.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.utils.Util;

import java.util.Set;

/**
 * Reads the properties of offerings (several also apply to fixes). The properties that the
 * repository digest records are read through getCachedProperty, so offering references answer
 * them from the digest.
 */
public class OfferingProperty extends OfferingOrFixProperty {

	/**
	 * Comma-separated operating systems; empty for all.
	 */
	public static String getSupportedOS(IOfferingOrFix offering) {
		// With an empty default, an unset property reads the same as an empty list.
		return getCachedProperty(offering, "supportedOS", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A platform filter (see PlatformFilter); null when not given.
	 */
	public static String getSupportedPlatforms(IOfferingOrFix offeringOrFix) {
		// Defaults to null, unlike getSupportedOS, so an absent filter can be told apart from an
		// empty one.
		return getCachedProperty(offeringOrFix, "supportedPlatforms", null); //$NON-NLS-1$
	}

	/**
	 * "true", "false" or a platform filter of the 64-bit platforms supported; null when not given.
	 */
	public static String getSupports64bits(IOfferingOrFix offering) {
		return getProperty(offering, "supports64bits", null); //$NON-NLS-1$
	}

	/**
	 * Precheck bundles by agent version, "range:bundle[:class],...;..."; null when not given.
	 */
	public static String getPrecheckBundlesProperty(IOfferingOrFix offeringOrFix) {
		return getProperty(offeringOrFix, "precheck.bundles", null); //$NON-NLS-1$
	}

	/**
	 * Prerequisite bundles, "bundle[:class],..."; empty when not given.
	 */
	public static String getPrereqBundlesProperty(IOfferingOrFix offeringOrFix) {
		return getProperty(offeringOrFix, "prereq.bundles", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Dependency bundles, "bundle:class,..."; empty when not given.
	 */
	public static String getDependenciesBundlesProperty(IOfferingOrFix offeringOrFix) {
		return getProperty(offeringOrFix, "dependencies.bundles", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The ids of the profiles this offering shares content with, from a comma-separated list.
	 * 
	 * @return an ordered set, empty when not given
	 */
	public static Set getProfileShareSet(IOfferingOrFix offering) {
		// With profile.share set to "a,b,a", the result holds a and b in first-seen order, because
		// a set drops the repeated a.
		return Util.toOrderedSet(getProperty(offering, "profile.share", ""), ',', null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isExtension(IOfferingOrFix offering) {
		// Read from the full properties rather than the cached ones, with false as the default.
		return getBooleanProperty(offering, "extension", false); //$NON-NLS-1$
	}

	public static boolean supportsConsoleMode(IOfferingOrFix offering) {
		return getCachedBooleanProperty(offering, "supports.console.mode", false); //$NON-NLS-1$
	}

	public static boolean requiresAdminUser(IOfferingOrFix offering) {
		// One of two readers that default to true: an offering without this property counts as
		// requiring an administrator.
		return getCachedBooleanProperty(offering, "offering.RequiresAdmin", true); //$NON-NLS-1$
	}

	public static boolean supportsGroupMode(IOfferingOrFix offeringOrFix) {
		return getCachedBooleanProperty(offeringOrFix, "offering.SupportsGroupMode", false); //$NON-NLS-1$
	}

	public static boolean isBetaCompatible(IOfferingOrFix offeringOrFix) {
		return getCachedBooleanProperty(offeringOrFix, "beta.compatible", false); //$NON-NLS-1$
	}

	public static boolean isBetaInstallationOnly(IOfferingOrFix offeringOrFix) {
		return getCachedBooleanProperty(offeringOrFix, "beta.installation.only", false); //$NON-NLS-1$
	}

	public static boolean isImportEnabled(IOfferingOrFix offering) {
		return getCachedBooleanProperty(offering, "import.enabled", false); //$NON-NLS-1$
	}

	public static boolean validateImportProfile(IOfferingOrFix offering) {
		return getCachedBooleanProperty(offering, "import.profile.validation", false); //$NON-NLS-1$
	}

	public static boolean showHasBeenInstalledDialog(IOfferingOrFix offering) {
		// Defaults to true, so the dialog is shown unless the property says otherwise.
		return getCachedBooleanProperty(offering, "offering.showDialog.installed", true); //$NON-NLS-1$
	}
}
