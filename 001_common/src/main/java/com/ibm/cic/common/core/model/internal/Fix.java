/*
 * Carries a fix's own metadata on top of the assembly reference and units it shares with
 * offerings. That metadata is the offerings it applies to, its categories, the problems it
 * resolves, and the id and version of an internal offering. Whether the fix is enhanced is worked
 * out from the internal offering id on every call and never stored. The list getters return the
 * live lists, so callers fill them by adding to what they get back.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IIdentity;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * A fix. It is an old style fix once it has an internal offering, otherwise an enhanced fix that
 * names its offerings through its applicable offerings.
 */
public class Fix extends OfferingOrFix implements IFix, IFixInternal {

	private final List<IFixApplicableOffering> applicableOfferings = new ArrayList<IFixApplicableOffering>(1);
	private final List categories = new ArrayList(1);
	private final List problemsResolved = new ArrayList(1);
	private IIdentity internalOfferingId;
	private Version internalOfferingVersion;
	/**
	 * Changed only through setResolved; unlike Offering.isResolved, nothing here derives it from
	 * the assembly fields.
	 */
	private boolean resolved;

	public Fix(IIdentity id, Version version) {
		super(id, version);
	}

	public List<IFixApplicableOffering> getApplicableOfferings() {
		return applicableOfferings;
	}

	public List getCategories() {
		return categories;
	}

	public List getProblemsResolvedList() {
		return problemsResolved;
	}

	public boolean isEnhancedFix() {
		// Only the id decides: a fix with an internal offering version but a null id still counts
		// as enhanced.
		return internalOfferingId == null;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	public IIdentity getInternalOfferingId() {
		return internalOfferingId;
	}

	public void setInternalOfferingId(IIdentity id) {
		this.internalOfferingId = id;
	}

	public Version getInternalOfferingVersion() {
		return internalOfferingVersion;
	}

	public void setInternalOfferingVersion(Version version) {
		this.internalOfferingVersion = version;
	}
}
