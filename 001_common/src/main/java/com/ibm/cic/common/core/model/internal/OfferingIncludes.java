/*
 * Models an included profile, given by id and directory, together with the offerings inside it,
 * each described by kind, identity and a version range. Entries are appended with
 * addOfferingInProfile and read back as a read-only list. The nested value type keeps optional
 * display info that setInfo fills in after construction. Both toString methods render a single XML
 * element through XMLUtil.simpleElement.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOfferingIncludes;
import com.ibm.cic.common.core.utils.XMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Version;

public class OfferingIncludes implements IOfferingIncludes {
	private final String profileId;
	private final String profileDir;

	public static class OfferingInProfile implements IOfferingIncludes.IOfferingInProfile {
		private final IOfferingIncludes.IOfferingInProfile.Kind kind;
		private final IIdentity id;
		private final Version minVersion, maxVersion;
		/**
		 * The display name and user-facing version strings stay null until setInfo is called, and
		 * they are the only mutable state of an entry.
		 */
		private String name, minUserVersion, maxUserVersion;

		public OfferingInProfile(IOfferingIncludes.IOfferingInProfile.Kind kind, IIdentity id, Version minVersion, Version maxVersion) {
			this.kind = kind;
			this.id = id;
			this.minVersion = minVersion;
			this.maxVersion = maxVersion;
			this.name = null;
			this.minUserVersion = null;
			this.maxUserVersion = null;
		}
		@Override
		public String toString() {
			// Dereferences id, kind and both versions, so all of them must be non-null here; the
			// name and user versions are left out of the element.
			return XMLUtil.simpleElement(
					"includes-offering", //$NON-NLS-1$
					new String[] {
						"id", id.toString(),  //$NON-NLS-1$
						"kind", kind.toString(), //$NON-NLS-1$
						"minVersion", minVersion.toString(), //$NON-NLS-1$
						"maxVersion", maxVersion.toString() //$NON-NLS-1$
					});
		}
		public void setInfo(String name, String minUserVersion, String maxUserVersion) {
			this.name = name;
			this.minUserVersion = minUserVersion;
			this.maxUserVersion = maxUserVersion;
		}
		@Override
		public IOfferingIncludes.IOfferingInProfile.Kind getKind() {
			return kind;
		}
		@Override
		public IIdentity getIdentity() {
			return id;
		}
		@Override
		public Version getMinVersion() {
			return minVersion;
		}
		@Override
		public Version getMaxVersion() {
			return maxVersion;
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public String getMinUserVersion() {
			return minUserVersion;
		}
		@Override
		public String getMaxUserVersion() {
			return maxUserVersion;
		}
	}

	/**
	 * Starts as the shared immutable empty list; addOfferingInProfile swaps in an ArrayList on the
	 * first add, so profiles with no offerings allocate no list.
	 */
	private List<IOfferingIncludes.IOfferingInProfile> offeringsInProfile = Collections.emptyList();

	public OfferingIncludes(String profileId, String profileDir) {
		this.profileId = profileId;
		this.profileDir = profileDir;
	}

	@Override
	public String toString() {
		return XMLUtil.simpleElement(
				"includes-profile", //$NON-NLS-1$
				new String[] {
					"id", profileId  //$NON-NLS-1$
				});
	}
	@Override
	public String getProfileId() {
		return profileId;
	}

	@Override
	public String getProfileDir() {
		return profileDir;
	}

	@Override
	public List<IOfferingIncludes.IOfferingInProfile> getOfferingsInProfile() {
		// An empty list is returned as is, since it is already immutable; otherwise callers get a
		// read-only view that still shows later adds.
		return offeringsInProfile.isEmpty() ? offeringsInProfile : Collections.unmodifiableList(offeringsInProfile);
	}

	public void addOfferingInProfile(IOfferingIncludes.IOfferingInProfile offeringInProfile) {
		// The list only grows, so it is empty only before the first add, while it is still the
		// immutable placeholder that cannot be added to.
		if (offeringsInProfile.isEmpty()) {
			offeringsInProfile = new ArrayList<IOfferingIncludes.IOfferingInProfile>(4);
		}
		offeringsInProfile.add(offeringInProfile);
	}

}
