/*
 * Describes a requirement on a shareable entity: its identity, an allowed version range, the
 * selector ids it applies to, whether it needs an installation context, and the selector that
 * contains it. The containing selector is set only through a package-private setter, and selector
 * ids are collected in a lazily created set. Equality covers identity, tolerance, parent, selector
 * ids and the install-context flag, while hashing uses all of these except the flag.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IRequiredShareableEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.osgi.service.resolver.VersionRange;

public class RequiredShareableEntity extends BuilderDataContainer implements IRequiredShareableEntity {
	private VersionRange tolerance;
	private final IIdentity shareableId;
	/**
	 * Raw LinkedHashSet created on first use by getSelectorIds; it keeps insertion order and
	 * ignores duplicate ids.
	 */
	private Set selectorIds; 
	private boolean requiresInstallContext;
	private IContentSelector parent;

	public RequiredShareableEntity(IIdentity shareableId) {
		this.shareableId = shareableId;
		this.requiresInstallContext = false;
	}
		
	@Override
	public void setTolerance(VersionRange tolerance) {
		this.tolerance = tolerance;
	}
	
	/**
	 * Checks the field directly, so asking does not allocate the set the way getSelectorIds would.
	 */
	public boolean hasSelectorIds() {
		if (selectorIds == null || selectorIds.isEmpty()){
			return false;
		}else {
			return true;
		}
	}

	@Override
	public Set getSelectorIds() {
		if (selectorIds == null) {
			selectorIds = new LinkedHashSet(2);
		}
		return selectorIds;
	}
	
	@Override
	public void addSelectorId(IIdentity selectorId) {
		getSelectorIds().add(selectorId);
	}
	
	@Override
	public VersionRange getTolerance() {
		return tolerance;
	}
	
	@Override
	public IIdentity getShareableId() {
		return shareableId;
	}
	
	@Override
	public boolean requiresInstallationContext() {
		return requiresInstallContext;
	}
	
	@Override
	public void setRequiresInstallationContext(boolean requiresInstallationContext) {
		this.requiresInstallContext = requiresInstallationContext;
	}
	
	@Override
	public IContentSelector getContainingSelector() {
		return parent;
	}
	
	void setContainingSelector(IContentSelector parent) {
		this.parent = parent;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('<').append("requiredShareableEntity"); //$NON-NLS-1$
		sb.append(' ').append("shareableId").append('=').append('\''); //$NON-NLS-1$
		sb.append(getShareableId());
		sb.append('\'').append(' ').append("tolerance").append('=').append('\''); //$NON-NLS-1$
		sb.append(getTolerance());
		sb.append('\'');
		
		if (requiresInstallationContext()) {
			// The install-context attribute is written only when true, and both branches close the
			// tag; a null tolerance prints as null.
			sb.append(' ').append("installContext").append('=').append("'true'").append('>'); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			sb.append('>');
		}
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// Dereferences tolerance, so setTolerance must have run first, and calling getSelectorIds
		// here may create an empty set. Leaving out the flag still gives equal objects equal
		// hashes.
		return shareableId.hashCode() ^ (tolerance.hashCode() << 1) ^ (com.ibm.cic.common.core.utils.Util.hashCode(parent) << 3) ^ (getSelectorIds().hashCode() << 4);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof IRequiredShareableEntity) {
			IRequiredShareableEntity that = (IRequiredShareableEntity) obj;
			// Accepts any IRequiredShareableEntity, not only this class, and also dereferences
			// tolerance; the selector id sets compare by content, regardless of order.
			if (requiresInstallContext == that.requiresInstallationContext() && shareableId.equals(that.getShareableId()) && tolerance.equals(that.getTolerance()) && com.ibm.cic.common.core.utils.Util.equals(parent, that.getContainingSelector()) && getSelectorIds().equals(that.getSelectorIds())) {
				return true;
			}
		}
		return false;
	}
}
