/*
 * Adds a feature tree, and for composite offerings a list of includes, to the contract offerings
 * share with fixes. getFilteredFeatures walks the whole tree under the root group and keeps only
 * the features the filter accepts. getIncludes never returns null, so an offering that includes
 * nothing gives an empty iterable.
 */
package com.ibm.cic.common.core.model;

import java.util.List;

/**
 * An offering: an installable product with its feature tree.
 */
public interface IOffering extends IOfferingOrFix {

	/**
	 * Chooses features for {@link IOffering#getFilteredFeatures(FeatureFilter)}.
	 */
	public interface FeatureFilter {
		/**
		 * @param feature a feature of the offering
		 * @return true to keep the feature
		 */
		public boolean canAccept(IFeature feature);
	}

	/**
	 * Returns the root group of the feature tree.
	 * 
	 * @return the feature group, or null
	 */
	public IFeatureGroup getFeatureGroup();

	public void setFeatureGroup(IFeatureGroup group);

	/**
	 * Returns the features of the whole feature tree that the filter accepts, in tree order.
	 * 
	 * @param filter the filter
	 * @return a new List of {@link IFeature}s
	 */
	public List getFilteredFeatures(FeatureFilter filter);

	/**
	 * Returns the profiles and offerings that this (composite) offering includes.
	 * 
	 * @return the includes, never null
	 */
	public Iterable<IOfferingIncludes> getIncludes();

	public void addIncludes(IOfferingIncludes includes);
}
