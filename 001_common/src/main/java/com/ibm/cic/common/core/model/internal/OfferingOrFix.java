/*
 * Keeps the assembly reference of an offering or fix in two forms: the id and version named in
 * metadata, and the assembly object. It also holds a property key map and the unit's own
 * installable units. The map is a LinkedHashMap, so keys come back in the order they were put.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOfferingOrFix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * What offerings and fixes share: the assembly reference and their own installable units.
 */
public abstract class OfferingOrFix extends BaseUnit implements IOfferingOrFix {

	private IAssembly assembly;
	private IIdentity assemblyId;
	private Version assemblyVersion;
	private final Map propertyKeys = new LinkedHashMap();
	private ArrayList children;

	public OfferingOrFix(IIdentity id, Version version) {
		super(id, version);
	}

	public IAssembly getAssembly() {
		return assembly;
	}

	public void setAssembly(IAssembly assembly) {
		this.assembly = assembly;
	}

	public IIdentity getAssemblyId() {
		return assemblyId;
	}

	public void setAssemblyId(IIdentity id) {
		this.assemblyId = id;
	}

	public Version getAssemblyVersion() {
		return assemblyVersion;
	}

	public void setAssemblyVersion(Version version) {
		this.assemblyVersion = version;
	}

	public Map getPropertyKeys() {
		return propertyKeys;
	}

	public void addInstallableUnit(IInstallableUnit iu) {
		getChildren().add(iu);
		// The unit is added to the list first and then given this offering or fix as its parent.
		iu.setParent(this);
	}

	public boolean hasChildren() {
		// True as soon as getChildren has run, even if no unit was added, because that call
		// creates the list.
		return children != null;
	}

	/**
	 * The live list of the unit's own installable units, created on first call.
	 */
	public List getChildren() {
		if (children == null)
			children = new ArrayList(2);
		return children;
	}
}
