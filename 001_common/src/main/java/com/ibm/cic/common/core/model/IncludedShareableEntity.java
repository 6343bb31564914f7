/*
 * Records what an include element of an assembly says and, once resolution has found it, the
 * entity itself; Walker follows getShareableEntity and treats null there as an unresolved include.
 * CICParser fills it from the include element's required id and tolerance, then adds one selector
 * per nested selector element as each one ends.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.internal.BuilderDataContainer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * An assembly's reference to a shareable entity: its id, version and tolerance, the entity once
 * found, and the selectors of it to select.
 */
public class IncludedShareableEntity extends BuilderDataContainer implements IIncludedShareableEntity {

	private final IIdentity id;
	private Version version;
	private VersionRange tolerance;
	private IShareableEntity shareableEntity;
	/**
	 * Insertion-ordered, with duplicates judged by the selectors' equals; the capacity of 4 only
	 * presizes it.
	 */
	private final Set<IncludedShareableEntitySelector> selectors = new LinkedHashSet<IncludedShareableEntitySelector>(4);

	/**
	 * The version starts as the minimum of the tolerance, the version the include was made with.
	 */
	public IncludedShareableEntity(IIdentity id, VersionRange tolerance) {
		this.id = id;
		this.tolerance = tolerance;
		// Example: a tolerance of [1.0.0,2.0.0) gives version 1.0.0; a null tolerance, which the
		// parser passes when the range text cannot be read, leaves the version null.
		this.version = tolerance == null ? null : tolerance.getMinimum();
	}

	public IIdentity getIdentity() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public VersionRange getTolerance() {
		return tolerance;
	}

	public void setTolerance(VersionRange tolerance) {
		this.tolerance = tolerance;
	}

	public IShareableEntity getShareableEntity() {
		return shareableEntity;
	}

	public void setShareableEntity(IShareableEntity shareableEntity) {
		this.shareableEntity = shareableEntity;
	}

	public void setContent(IContent content) {
		// Only shareable entities are accepted; any other content fails the cast with
		// ClassCastException.
		setShareableEntity((IShareableEntity) content);
	}

	/**
	 * @return the live set of selectors, in the order they were added
	 */
	public Set<IncludedShareableEntitySelector> getIncludedShareableEntitySelectors() {
		return selectors;
	}

	public void addIncludedSelector(IncludedShareableEntitySelector selector) {
		selectors.add(selector);
	}

	public String toString() {
		return "<include id='" + id + "' version='" + version + "' tolerance='" + tolerance + "'>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
