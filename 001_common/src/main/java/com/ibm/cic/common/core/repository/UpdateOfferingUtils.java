/*
 * Finds out whether an offering updates a base offering, and which one. Each getter first uses the
 * update data that a digest-backed OfferingReference carries. It falls back to the offering's own
 * properties only when there is no such data, so digest data wins when both exist. getBaseOffering
 * then looks up that id and version in a repository group.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.proxy.OfferingReference;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestBaseOfferingData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;

/**
 * Update offerings: an offering that updates a base offering names the base in its properties
 * "offering.base.id", "offering.base.version" and "offering.base.displayVersion"; a reference read
 * from a repository digest carries the base offering data.
 */
public class UpdateOfferingUtils {

	public static final String BASE_OFFERING_ID = "offering.base.id"; //$NON-NLS-1$
	public static final String BASE_OFFERING_VERSION = "offering.base.version"; //$NON-NLS-1$
	public static final String BASE_OFFERING_DISPLAY_VERSION = "offering.base.displayVersion"; //$NON-NLS-1$

	private UpdateOfferingUtils() {
	}

	/**
	 * @return true if the content is an offering that updates a base offering
	 */
	public static boolean isUpdate(IContent content) {
		return content instanceof IOffering && getBaseOfferingId((IOffering) content) != null;
	}

	/**
	 * Update data comes only from an OfferingReference, and the NULL marker counts as none, so
	 * callers fall back to the properties.
	 */
	private static RepositoryDigestBaseOfferingData getUpdateData(IOffering offering) {
		if (offering instanceof OfferingReference) {
			RepositoryDigestBaseOfferingData data = ((OfferingReference) offering).getUpdate();
			if (data != null && data != RepositoryDigestBaseOfferingData.NULL) {
				return data;
			}
		}
		return null;
	}

	/**
	 * @return the id of the base offering, or null if the offering is not an update
	 */
	public static IIdentity getBaseOfferingId(IOffering offering) {
		RepositoryDigestBaseOfferingData data = getUpdateData(offering);
		if (data != null) {
			return data.getId();
		}
		String id = offering.getProperty(BASE_OFFERING_ID);
		// An empty id is treated like a missing one, so the offering is then not an update.
		return id == null || id.length() == 0 ? null : new SimpleIdentity(id);
	}

	/**
	 * @return the version of the base offering, or null if it is not given
	 */
	public static Version getBaseOfferingVersion(IOffering offering) {
		RepositoryDigestBaseOfferingData data = getUpdateData(offering);
		if (data != null) {
			return data.getVersion();
		}
		String version = offering.getProperty(BASE_OFFERING_VERSION);
		// A non-empty value is parsed by the OSGi Version class, which throws
		// IllegalArgumentException on text that is not a valid version.
		return version == null || version.length() == 0 ? null : new Version(version);
	}

	/**
	 * @return the version of the base offering as shown to users, or null if it is not given
	 */
	public static String getBaseOfferingDisplayVersion(IOffering offering) {
		RepositoryDigestBaseOfferingData data = getUpdateData(offering);
		if (data != null) {
			return data.getDisplayVersion();
		}
		// Unlike id and version, the display version is returned as stored, without a check for
		// empty text.
		return offering.getProperty(BASE_OFFERING_DISPLAY_VERSION);
	}

	/**
	 * @return the base offering of the update found in the group, the offering itself if it is not
	 *         an update, or null if the base offering is not in the group
	 */
	public static IOffering getBaseOffering(IOffering offering, IRepositoryGroup group, IProgressMonitor monitor) {
		// An offering that is not an update resolves to itself, so callers can treat every
		// offering the same way.
		if (!isUpdate(offering)) {
			return offering;
		}
		// The version passed on may be null when the update names only an id.
		return group.findOffering(getBaseOfferingId(offering), getBaseOfferingVersion(offering), monitor);
	}
}
