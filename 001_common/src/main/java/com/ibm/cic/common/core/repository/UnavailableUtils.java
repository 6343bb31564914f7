/*
 * Tells whether a content element is marked unavailable, which it is when its "Unavailable"
 * property is present at all.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IContent;

/**
 * Offerings and fixes that a repository lists but does not offer: they carry the "Unavailable"
 * property, whose value tells why.
 */
public class UnavailableUtils {

	/** The property naming why the content is not available */
	public static final String UNAVAILABLE = "Unavailable"; //$NON-NLS-1$

	private UnavailableUtils() {
	}

	/**
	 * @return true if the content carries the "Unavailable" property
	 */
	public static boolean isUnavailable(IContent content) {
		// The properties check covers content with no property map; any non-null value counts,
		// whatever it says.
		return content != null && content.getProperties() != null && content.getProperty(UNAVAILABLE) != null;
	}
}
