/*
 * CICParser builds a fragment from a root element whose id, version, target id and target
 * tolerance are required. Selectors come from getSelector with create set, and installable units
 * are added as child elements arrive; Walker later walks only those installable units.
 */
package com.ibm.cic.common.core.model;

import java.util.List;
import java.util.Set;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * A fragment of a shareable unit: installable units added to every shareable unit with the target
 * id whose version is within the target tolerance.
 */
public interface ISuFragment extends IShareableItem {

	public IIdentity getTargetId();

	public void setTargetId(IIdentity targetId);

	/**
	 * May be null when the parser could not read the target tolerance text, which it reports as an
	 * error.
	 */
	public VersionRange getTargetTolerance();

	public void setTargetTolerance(VersionRange targetTolerance);

	/**
	 * A strict fragment applies only where its target is present.
	 */
	public boolean isStrict();

	public void setStrict(boolean strict);

	/**
	 * CICParser sets false when the attribute is absent, as it does for strict.
	 */
	public boolean isInternal();

	public void setInternal(boolean internal);

	/**
	 * Returns the selector with the given identity.
	 * 
	 * @param id the selector identity
	 * @param createIfAbsent create and add the selector when there is none
	 * @return the selector, or null if there is none and none was to be created
	 */
	public ISuFragmentSelector getSelector(IIdentity id, boolean createIfAbsent);

	public void addSelector(ISuFragmentSelector selector);

	/**
	 * @return the live set of {@link ISuFragmentSelector}s
	 */
	public Set getSelectors();

	/**
	 * CICParser reports an IU whose id and version are already present but still adds it.
	 */
	public void addInstallableUnit(IInstallableUnit iu);

	/**
	 * @return the live, modifiable List of {@link IInstallableUnit}s
	 */
	public List getInstallableUnits();

	public boolean hasInstallableUnits();

	public void setChildrenCount(int count);
}
