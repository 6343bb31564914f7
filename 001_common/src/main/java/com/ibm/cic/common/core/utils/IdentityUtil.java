/*
 * Builds and splits identifiers of the form parent..child, and joins an id with its version using
 * an underscore.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.SimpleIdentity;

public final class IdentityUtil {

	private static final String QUALIFIED_SEPARATOR = ".."; //$NON-NLS-1$

	private IdentityUtil() {
		// Runs only when assertions are enabled; the private constructor alone stops instantiation
		// from outside.
		assert false;
	}

	/**
	 * Qualifies with the direct parent's plain id only, not the parent's own qualified id, so the
	 * result has one separator. Without a parent, the unit's identity is returned as is.
	 */
	public static IIdentity createQualifiedId(IInstallableUnit iu) {
		IInstallableUnitContainer parent = iu.getParent();
		IIdentity id = iu.getIdentity();
		return (parent == null) ? id : new SimpleIdentity(
				createQualifiedId(parent.getIdentity().getId(), id.getId()));
	}

	public static String createQualifiedId(String parent, String child) {
		return parent + QUALIFIED_SEPARATOR + child;
	}

	public static String[] splitQualifiedId(IIdentity qualifiedId) {
		return splitQualifiedId(qualifiedId.getId());
	}

	/**
	 * Splits at the first separator, so a..b..c gives a and b..c; an id with no separator gives
	 * null and the whole id.
	 */
	public static String[] splitQualifiedId(String qualifiedId) {
		int i = qualifiedId.indexOf(QUALIFIED_SEPARATOR);
		if (i < 0)
			return new String[] { null, qualifiedId };
		return new String[] { qualifiedId.substring(0, i),
				qualifiedId.substring(i + QUALIFIED_SEPARATOR.length()) };
	}

	public static String getVersionedId(IContent content) {
		return content.getIdentity().getId() + '_'
				+ content.getVersion().toString();
	}

	public static String getQualifiedVersionedId(IInstallableUnit unit) {
		return unit.getQualifiedId().getId() + '_'
				+ unit.getVersion().toString();
	}

}
