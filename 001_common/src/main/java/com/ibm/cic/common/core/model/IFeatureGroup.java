/*
 * A node of the feature tree whose children list mixes features and nested groups. getGroups and
 * getFeatures return new filtered lists, so changing them does not change the group. The live
 * getChildren list does change it.
 */
package com.ibm.cic.common.core.model;

import java.util.List;

/**
 * A group in the feature tree whose children are features and nested groups.
 */
public interface IFeatureGroup extends IFeatureBase {

	/**
	 * @return the live List of {@link IFeatureBase} children
	 */
	public List getChildren();

	public void addChild(IFeatureBase child);

	/**
	 * @return a new List of the child {@link IFeatureGroup}s
	 */
	public List getGroups();

	public void addGroup(IFeatureGroup group);

	/**
	 * @return a new List of the child {@link IFeature}s
	 */
	public List getFeatures();

	public void addFeature(IFeature feature);

	/**
	 * @return true if at most one child may be selected at a time
	 */
	public boolean hasMutuallyExclusiveChildren();

	public void setMutuallyExclusiveChildren(boolean value);
}
