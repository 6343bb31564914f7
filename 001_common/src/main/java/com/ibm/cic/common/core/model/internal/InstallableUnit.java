/*
 * Holds an installable unit's place in its container, its selection expression, its adapter id and
 * data, its size information and its update range. Most fields are plain values. The adapter data,
 * however, is kept in step with the data's own parent link. A reentry flag stops the two setters
 * that call each other after one round.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.utils.IdentityUtil;
import com.ibm.cic.common.downloads.SizeInfo;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * An installable unit. Its adapter data is linked both ways: setting it here sets this unit as
 * the data's parent, and IAdapterData.setParent sets it here.
 */
public class InstallableUnit extends BaseUnit implements IInstallableUnit {

	private IInstallableUnitContainer parent;
	private ISelectionExpression expression;
	private String adapterId;
	private IAdapterData adapterData;
	private SizeInfo sizeInfo;
	private VersionRange updateRange;
	/**
	 * True while this unit is updating the link to its adapter data, so that the call back from
	 * IAdapterData.setParent only stores the value.
	 */
	private boolean linkingAdapterData;

	public InstallableUnit(IIdentity id, Version version) {
		super(id, version);
	}

	public IInstallableUnitContainer getParent() {
		return parent;
	}

	public void setParent(IInstallableUnitContainer parent) {
		this.parent = parent;
	}

	public IIdentity getQualifiedId() {
		return IdentityUtil.createQualifiedId(this);
	}

	public ISelectionExpression getExpression() {
		return expression;
	}

	public void setExpression(ISelectionExpression expression) {
		this.expression = expression;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public IAdapterData getAdapterData() {
		return adapterData;
	}

	public void setAdapterData(IAdapterData data) {
		if (adapterData == data)
			return;
		// Reached when data.setParent or old.setParent below calls back here. The method only
		// stores the value and returns; without this, the two setters would keep calling each
		// other.
		if (linkingAdapterData) {
			adapterData = data;
			return;
		}
		linkingAdapterData = true;
		try {
			IAdapterData old = adapterData;
			// Detach the old data only if its parent is still this unit; data that already belongs
			// to another unit keeps its new parent.
			if (old != null && old.getParent() == this)
				old.setParent(null);
			adapterData = data;
			// D.setParent(this) calls back setAdapterData(D), which returns at the first check
			// because adapterData is already D.
			if (data != null)
				data.setParent(this);
		} finally {
			// Reset in finally, so an exception from either setParent does not leave later calls
			// stuck on the store-only branch.
			linkingAdapterData = false;
		}
	}

	public SizeInfo getSizeInfo() {
		return sizeInfo;
	}

	public void setSizeInfo(SizeInfo sizeInfo) {
		this.sizeInfo = sizeInfo;
	}

	public VersionRange getUpdateRange() {
		return updateRange;
	}

	public void setUpdateRange(VersionRange updateRange) {
		this.updateRange = updateRange;
	}
}
