/*
 * Stores the state every model unit shares and supplies leaf defaults: no children, and adapters
 * from the Eclipse adapter manager. Equality uses class, identity and version, and the hash uses
 * identity and version, so changing either through the setters while a unit sits in a hash set or
 * map loses it there.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.LinkedProperties;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

/**
 * The common implementation of {@link IContent}: identity, version, information, properties,
 * repository and location. Two units are equal when they are of the same class and have the same
 * identity and version.
 */
public abstract class BaseUnit extends BuilderDataContainer implements IContent {

	private IIdentity id;
	private Version version;
	private Information information;
	private IRepository repository;
	private ICicLocation location;
	/**
	 * Never replaced; getProperties returns this same object, so callers change properties in
	 * place.
	 */
	private final LinkedProperties properties = new LinkedProperties();
	/**
	 * Line of the unit's start tag, set by CICParser; zero if never set.
	 */
	private int lineNumber;

	public BaseUnit(IIdentity id, Version version) {
		this.id = id;
		this.version = version;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public void setIdentity(IIdentity id) {
		this.id = id;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * Returns the name from the information, or the id when there is no name.
	 */
	public String getName() {
		// Example: information named Foo gives Foo; no information, or information without a name,
		// gives the id string, and no id gives null.
		if (information != null && information.getName() != null)
			return information.getName();
		return id == null ? null : id.getId();
	}

	public Information getInformation() {
		return information;
	}

	public void setInformation(Information information) {
		this.information = information;
	}

	public IRepository getRepository() {
		return repository;
	}

	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	public ICicLocation getLocation() {
		return location;
	}

	public void setLocation(ICicLocation location) {
		this.location = location;
	}

	public LinkedProperties getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public String[] getPropertyNames() {
		return properties.getPropertyKeys();
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int line) {
		this.lineNumber = line;
	}

	/**
	 * Any content is newer than none, so comparing with null gives a positive result.
	 */
	public int compareVersion(IContent other) {
		if (other == null)
			return 1;
		// Uses OSGi Version order, e.g. 1.0.0 against 1.2.0 gives a negative number.
		return getVersion().compareTo(other.getVersion());
	}

	public boolean hasChildren() {
		// Walker.walkChildren asks this before calling getChildren.
		return false;
	}

	public List getChildren() {
		// The shared immutable empty list, so adding to it throws UnsupportedOperationException.
		return Collections.EMPTY_LIST;
	}

	public Object getAdapter(Class adapter) {
		// An interface this unit already implements is answered directly, without the adapter
		// manager.
		if (adapter.isInstance(this))
			return this;
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match, so a subclass never equals an instance of its superclass even with
		// the same id and version.
		if (obj == null || obj.getClass() != getClass())
			return false;
		BaseUnit that = (BaseUnit) obj;
		// Information, properties, repository, location and line number do not take part.
		return com.ibm.cic.common.core.utils.Util.equals(id, that.id) && com.ibm.cic.common.core.utils.Util.equals(version, that.version);
	}

	public int hashCode() {
		return com.ibm.cic.common.core.utils.Util.hashCode(id) ^ com.ibm.cic.common.core.utils.Util.hashCode(version);
	}

	/**
	 * Example: "Assembly a.b 1.0.0".
	 */
	public String toString() {
		return getClass().getSimpleName() + ' ' + id + ' ' + version;
	}
}
