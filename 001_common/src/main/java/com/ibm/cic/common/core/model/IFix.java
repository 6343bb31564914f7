/*
 * Shares the assembly reference of IOfferingOrFix and adds applicable offerings, categories and
 * resolved problems as live lists. isEnhancedFix tells which of the two ways the fix uses to name
 * its offerings.
 */
package com.ibm.cic.common.core.model;

import java.util.List;

/**
 * A fix: content applied to the offerings given by its applicable offerings.
 */
public interface IFix extends IOfferingOrFix {

	/**
	 * @return the live List of {@link IFixApplicableOffering}s
	 */
	public List<IFixApplicableOffering> getApplicableOfferings();

	/**
	 * @return the live List of {@link IFixCategory}s
	 */
	public List getCategories();

	/**
	 * @return the live List of {@link IProblemsResolved}
	 */
	public List getProblemsResolvedList();

	/**
	 * An enhanced fix names its offerings through applicable offerings; an old style fix has an
	 * internal offering instead.
	 * 
	 * @return true for an enhanced fix
	 */
	public boolean isEnhancedFix();

	public void setResolved(boolean resolved);
}
