/*
 * An immutable value holding the id and version of a slice together with the id and version of its
 * offering. It adds nothing beyond accessors and a readable text form.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;

import org.osgi.framework.Version;

/**
 * A slice: a part of an offering given by its own id and version and those of its offering.
 */
public class Slice {

	private final IIdentity id;
	private final Version version;
	private final IIdentity offeringId;
	private final Version offeringVersion;

	public Slice(IIdentity id, Version version, IIdentity offeringId, Version offeringVersion) {
		this.id = id;
		this.version = version;
		this.offeringId = offeringId;
		this.offeringVersion = offeringVersion;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public IIdentity getOfferingId() {
		return offeringId;
	}

	public Version getOfferingVersion() {
		return offeringVersion;
	}

	/**
	 * Example: "slice a 1.0.0 of offering o 2.0.0".
	 */
	public String toString() {
		// The four values fill placeholders {0} to {3} in the order they appear in the array.
		return NLS.bind("slice {0} {1} of offering {2} {3}", new Object[] { id, version, offeringId, offeringVersion }); //$NON-NLS-1$
	}
}
