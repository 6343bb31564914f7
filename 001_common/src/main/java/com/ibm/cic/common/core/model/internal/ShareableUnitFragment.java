/*
 * Models a shareable-unit fragment: a base unit with a target identity and version range, strict
 * and internal flags, a set of selectors keyed by identity, and a list of child installable units.
 * Selectors are found by a linear scan and created on demand by getSelector, which links each new
 * selector back to this fragment. Both collections are created lazily, so the collection getters
 * never return null. The children list is shared by getInstallableUnits, which returns the live
 * list, and getChildren, which returns a read-only view.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.ISuFragmentSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

//FIXME-SWG: fixup IInstallableUnit interface and replace with IInstallableUnitFragment
public class ShareableUnitFragment extends BaseUnit implements ISuFragment {
	
	IIdentity targetId;
	
	VersionRange targetTolerance;
	
	boolean strict = false;
	
	boolean internal = false;

	//see getSelector(IIdentity id, boolean createIfAbsent).
	private Set selectors; 
	
	/**
	 * Holds the child installable units. It stays null until first touched, so hasChildren reports
	 * whether any getter or add has run, not whether any units exist.
	 */
	private ArrayList children;

	public ShareableUnitFragment(IIdentity id, Version version) {
		super(id, version);
	}
	
	public ShareableUnitFragment(IIdentity id, Version version, IIdentity targetId, VersionRange targetTolerance) {
		super(id, version);
		setTargetId(targetId);
		setTargetTolerance(targetTolerance);
	}

	public IIdentity getTargetId() {
		return targetId;
	}
	
	public void setTargetId(IIdentity targetId) {
		this.targetId = targetId;
	}
	
	public VersionRange getTargetTolerance() {
		return targetTolerance;
	}
	
	public void setTargetTolerance(VersionRange targetTolerance) {
		this.targetTolerance = targetTolerance;
	}
	
	public boolean isInternal() {
		return internal;
	}
	
	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	
	public boolean isStrict() {
		return strict;
	}
	
	public void setStrict(boolean strict) {
		this.strict = strict;
	}
	
	/**
	 * Compares identities with equals in insertion order and returns the first match. It returns
	 * null when no selector set exists yet, without creating one.
	 */
	private ISuFragmentSelector findSelector(IIdentity id) {
		if (selectors == null) {
			return null;
		}
		ISuFragmentSelector selector = null;
		for (Iterator i = this.selectors.iterator(); i.hasNext();) {
			selector = (ISuFragmentSelector) i.next();
			if (selector.getIdentity().equals(id)) {
				return selector;
			}
		}
		return null;
	}
	
	public ISuFragmentSelector getSelector(IIdentity id, boolean createIfAbsent) {
		ISuFragmentSelector selector = findSelector(id);
		if ((null == selector) && createIfAbsent) {
			selector = new ShareableUnitFragmentSelector(id);
			selector.setSuFragment(this);
			addSelector(selector);
		}
		return selector;
	}
	
	public void addSelector(ISuFragmentSelector selector) {
		getSelectors().add(selector);
	}
	
	public Set getSelectors() {
		if (null == selectors) {
			selectors = new LinkedHashSet(4);
		}
		return selectors;
	}
	
	public void addInstallableUnit(IInstallableUnit iu) {
		if(null == children){
			children = new ArrayList(4);
		}		
		children.add(iu);
	}
	
	public List getInstallableUnits() {
		if(null == children){
			children = new ArrayList(4);
		}		
		return children;
	}
	
	public boolean hasInstallableUnits() {
		return children != null;
	}
	
	/**
	 * Presizes the child list for count entries. When the list already exists, only its capacity
	 * grows and the current children stay.
	 */
	public void setChildrenCount(int count) {
		if (!hasChildren()) {
			children = new ArrayList(count);
		} else {
			children.ensureCapacity(count);
		}		
	}
	
	/**
	 * Returns an unmodifiable view, so callers must add through addInstallableUnit. The view still
	 * reflects later additions.
	 */
	public List getChildren() {
		if(null == children){
			children = new ArrayList(4);
		}		
		return Collections.unmodifiableList(children);
	}
	
	public boolean hasChildren() {
		if (children != null) {
			return true;
		}
		return false;
	}

}
