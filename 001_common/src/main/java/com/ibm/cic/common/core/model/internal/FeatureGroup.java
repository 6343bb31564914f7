/*
 * Tree node of the feature model. A group keeps one ordered child list for both subgroups and
 * features. Every add method appends to it, then makes this group the child's parent when the
 * child extends AbstractFeatureBase. getGroups and getFeatures filter that list by type into new
 * lists, keeping the order of addition.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureGroup extends AbstractFeatureBase implements IFeatureGroup {

	/**
	 * Null until the first add or getChildren call; the filtering methods test for null instead of
	 * creating it.
	 */
	private List/*<IFeatureBase>*/children;
	private boolean exclusive;

	public FeatureGroup() {
		super();
		//by default, allow children to be selected at the same time
		setMutuallyExclusiveChildren(false);
	}

	/**
	 * 
	 * @return List
	 */
	public List/*<IFeatureBase>*/getChildren() {
		// The live list is returned, so children added directly through it get no parent link;
		// only the add methods set it.
		if (children == null) {
			children = new ArrayList(2);
		}
		return children;
	}

	/**
	 * 
	 * @return void
	 */
	public void addChild(IFeatureBase child) {
		getChildren().add(child);
		setMyselfAsParentOf(child);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureGroup#getGroups()
	 */
	public List/*<IFeatureGroup>*/getGroups() {
		ArrayList/*<IFeatureGroup>*/groups = new ArrayList();
		if (children != null) {
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				IFeatureBase nextChild = (IFeatureBase) iter.next();
				// Type checks are independent, so a child that is both a group and a feature would
				// appear in both filtered lists.
				if (nextChild instanceof IFeatureGroup) {
					IFeatureGroup group = (IFeatureGroup) nextChild;
					groups.add(group);
				}
			}
			return groups;
		}
		return groups;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.IFeatureGroup#addGroup(com.ibm.cic.common.core.model.IFeatureGroup)
	 */
	public void addGroup(IFeatureGroup group) {
		getChildren().add(group);
		setMyselfAsParentOf(group);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureGroup#getFeatures()
	 */
	public List/*<IFeature>*/getFeatures() {
		ArrayList/*<IFeature>*/features = new ArrayList();
		if (children != null) {
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				IFeatureBase nextChild = (IFeatureBase) iter.next();
				if (nextChild instanceof IFeature) {
					IFeature feature = (IFeature) nextChild;
					features.add(feature);
				}
			}
			return features;
		}
		return features;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.IFeatureGroup#addFeature(com.ibm.cic.common.core.model.IFeature)
	 */
	public void addFeature(IFeature feature) {
		getChildren().add(feature);
		setMyselfAsParentOf(feature);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureGroup#hasMutuallyExclusiveChildren()
	 */
	public boolean hasMutuallyExclusiveChildren() {
		return exclusive;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureGroup#setMutuallyExclusiveChildren(boolean)
	 */
	public void setMutuallyExclusiveChildren(boolean value) {
		exclusive = value;
	}

	/**
	 * @see com.ibm.cic.common.core.model.internal.AbstractFeatureBase#getElementImage()
	 */
	protected String getElementImage() {
		// Used by AbstractFeatureBase.toString as the tag name, giving output such as
		// <featureGroup name='x' kind='...'/>.
		return "featureGroup";
	}

	// utility method to bind everything together
	private void setMyselfAsParentOf(IFeatureBase child) {
		// setParent exists only on AbstractFeatureBase, so other IFeatureBase implementations are
		// stored without a parent link.
		if (child instanceof AbstractFeatureBase) {
			AbstractFeatureBase offspring = (AbstractFeatureBase) child;
			offspring.setParent(this);
		}
	}
}
