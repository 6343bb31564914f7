/*
 * Refers to an assembly in two forms: the id and version read from metadata, and the assembly
 * object, which stays null until resolution links it. The property-key map keeps the untranslated
 * keys beside the translated values. addInstallableUnit both adds a unit and makes this object its
 * parent, so callers need not call setParent.
 */
package com.ibm.cic.common.core.model;

import java.util.Map;

import org.osgi.framework.Version;

/**
 * What offerings and fixes share: a reference to the assembly that holds their content (by id and
 * version, and once resolved the assembly itself), plus their own installable units.
 */
public interface IOfferingOrFix extends IInstallableUnitContainer {

	/**
	 * Returns the resolved assembly.
	 * 
	 * @return the assembly, or null while unresolved
	 */
	public IAssembly getAssembly();

	public void setAssembly(IAssembly assembly);

	public IIdentity getAssemblyId();

	public void setAssemblyId(IIdentity id);

	public Version getAssemblyVersion();

	public void setAssemblyVersion(Version version);

	/**
	 * Returns whether the included content has been linked to this offering or fix.
	 * 
	 * @return true once resolved
	 */
	public boolean isResolved();

	/**
	 * Returns the untranslated form of the properties whose values are translatable keys: property
	 * name to key.
	 * 
	 * @return the live map, never null
	 */
	public Map getPropertyKeys();

	/**
	 * Adds an installable unit of this offering or fix and sets this as its parent.
	 * 
	 * @param iu the installable unit
	 */
	public void addInstallableUnit(IInstallableUnit iu);
}
