/*
 * Pairs an offering identity with the range of that offering's versions that a fix targets; both
 * parts can be replaced after construction.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IIdentity;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * An offering id with the tolerance of offering versions a fix applies to.
 */
public class FixApplicableOffering implements IFixApplicableOffering {

	private IIdentity id;
	private VersionRange tolerance;

	public FixApplicableOffering(IIdentity id, VersionRange tolerance) {
		this.id = id;
		this.tolerance = tolerance;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public void setIdentity(IIdentity id) {
		this.id = id;
	}

	public VersionRange getTolerance() {
		return tolerance;
	}

	public void setTolerance(VersionRange tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * Example: "a [1.0.0,2.0.0)".
	 */
	public String toString() {
		// A null part prints as "null", as in "a null" when no tolerance is set.
		return id + " " + tolerance; //$NON-NLS-1$
	}
}
