package com.ibm.cic.common.core.model;

import java.util.List;

/**
 * A shareable unit: a shareable entity whose children are installable units.
 */
public interface IShareableUnit extends IShareableEntity {

	/**
	 * Returns whether this unit defines an installation context.
	 * 
	 * @return true for an installation context
	 */
	public boolean definesAnInstallationContext();

	/**
	 * Adds an installable unit to this unit and sets this unit as its parent.
	 * 
	 * @param iu the installable unit
	 */
	public void addInstallableUnit(IInstallableUnit iu);

	/**
	 * A raw List of {@link IInstallableUnit}s.
	 */
	public List getChildren();
}
