/*
 * Lists, per profile id and directory, the offerings that a composite offering includes. Each
 * entry has an id, a required or optional kind and a version range whose minimum is inclusive and
 * maximum exclusive. The names and versions shown to users may be null until known, so display
 * code must handle null.
 */
package com.ibm.cic.common.core.model;

import java.util.List;
import java.util.Locale;

import org.osgi.framework.Version;

/**
 * The offerings that a composite offering includes from one profile.
 */
public interface IOfferingIncludes {

	/**
	 * One included offering: its id, kind and the range [min, max) of versions accepted.
	 */
	public interface IOfferingInProfile {

		/**
		 * Whether an included offering must be present.
		 */
		public enum Kind {
			REQUIRED(true), OPTIONAL(false);

			private final boolean required;

			private Kind(boolean required) {
				this.required = required;
			}

			public boolean isRequired() {
				return required;
			}

			/**
			 * @return the name used in metadata: "required" or "optional"
			 */
			public String toString() {
				// Locale.ROOT keeps the metadata name the same under any default locale. Under a
				// Turkish locale, for example, a plain toLowerCase would change the letter I.
				return name().toLowerCase(Locale.ROOT);
			}
		}

		public Kind getKind();

		public IIdentity getIdentity();

		public Version getMinVersion();

		public Version getMaxVersion();

		/**
		 * @return the name shown to users, or null until known
		 */
		public String getName();

		/**
		 * @return the minimum version as shown to users, or null until known
		 */
		public String getMinUserVersion();

		public String getMaxUserVersion();
	}

	public String getProfileId();

	public String getProfileDir();

	/**
	 * @return the included offerings, unmodifiable
	 */
	public List<IOfferingInProfile> getOfferingsInProfile();
}
