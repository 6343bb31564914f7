/*
 * Stand-in for the licensing library's class com.ibm.cic.licensing.common.util.PolicyManager, which no registry
 * serves. It stands for a licence policy with no floating licence server and no licence location.
 */
package com.ibm.cic.licensing.common.util;

import org.osgi.framework.Version;

/**
 * The licence policy: floating licences and the licence location.
 */
public class PolicyManager {

	private PolicyManager() {
	}

	/**
	 * @return whether floating licences are enabled; never
	 */
	public static boolean isFlexEnabled() {
		return false;
	}

	/**
	 * Returns the floating licence policy of an offering.
	 * 
	 * @param id
	 *            the offering or feature id
	 * @param version
	 *            the offering version
	 * @return null: the policy knows no offering
	 */
	public static Object getOffering(String id, Version version) {
		return null;
	}

	/**
	 * @return the licence location, or null when none is set; none is
	 */
	public static String getLicenseLocation() {
		return null;
	}
}
