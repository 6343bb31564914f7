/*
 * Stand-in for the licensing library's class com.ibm.cic.licensing.common.util.LicenseStatus, which no registry
 * serves. It stands for the answer of a licence server that holds no licence: no licence type, no expiry date, no
 * day left, not a trial, not a term licence.
 */
package com.ibm.cic.licensing.common.util;

import com.ibm.cic.licensing.common.core.Messages;

/**
 * The licence status of a product.
 */
public class LicenseStatus {

	private final ProductInformation product;
	private String localizedLicenseType;
	private String offeringName;

	/**
	 * Creates the status of a product for which no licence is found.
	 * 
	 * @param product
	 *            the product asked for
	 */
	public LicenseStatus(ProductInformation product) {
		this.product = product;
	}

	/**
	 * @return the localized licence type, or null when no licence is found
	 */
	public String getLocalizedLicenseType() {
		return localizedLicenseType;
	}

	public void setLocalizedLicenseType(String localizedLicenseType) {
		this.localizedLicenseType = localizedLicenseType;
	}

	public void setOfferingName(String offeringName) {
		this.offeringName = offeringName;
	}

	/**
	 * @return the expiry date, or null when no licence is found
	 */
	public String getExpireDateString() {
		return null;
	}

	/**
	 * @return whether the licence is a trial; never, as no licence is found
	 */
	public boolean isLumTrial() {
		return false;
	}

	/**
	 * @return the localized status text
	 */
	public String getLocalizedStatusString() {
		return Messages.LicenseStatus_NoLicenseFound;
	}

	/**
	 * @return the days until the licence expires; none, as no licence is found
	 */
	public int getDaysToExpire() {
		return 0;
	}

	/**
	 * Tells whether a licence with the given days left is a term licence.
	 * 
	 * @param daysToExpire
	 *            the days left
	 * @return false: no licence is found, so there is no term licence
	 */
	public static boolean isTermLicense(int daysToExpire) {
		return false;
	}
}
