/*
 * Belongs to one container, its parent, and its qualified identity combines the parent's id with
 * its own, so that identity depends on which parent is set. Besides the parent it carries the
 * adapter id, the adapter data, size information and an update range. Setting the adapter data
 * also links the data back to the unit.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.downloads.SizeInfo;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * An installable unit: the smallest piece of content, installed by the adapter named by its
 * adapter id from its adapter data.
 */
public interface IInstallableUnit extends IContent, ISelectionExpressionContainer {

	public IInstallableUnitContainer getParent();

	public void setParent(IInstallableUnitContainer parent);

	/**
	 * Returns the id qualified by the parent's id, as made by IdentityUtil.createQualifiedId.
	 * 
	 * @return the qualified id
	 */
	public IIdentity getQualifiedId();

	public String getAdapterId();

	public void setAdapterId(String adapterId);

	public IAdapterData getAdapterData();

	/**
	 * Sets the adapter data and links it back to this unit.
	 * 
	 * @param adapterData the adapter data, or null
	 */
	public void setAdapterData(IAdapterData adapterData);

	public SizeInfo getSizeInfo();

	public void setSizeInfo(SizeInfo sizeInfo);

	public VersionRange getUpdateRange();

	public void setUpdateRange(VersionRange updateRange);
}
