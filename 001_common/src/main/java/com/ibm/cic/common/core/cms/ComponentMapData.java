/*
 * An immutable value of identity, version and location, whose value equality lets duplicate
 * answers be dropped.
 */
package com.ibm.cic.common.core.cms;

import com.ibm.cic.common.core.model.IIdentity;

import org.osgi.framework.Version;

/**
 * One answer of a {@link ComponentMapProvider}: a shareable entity or a
 * container (id and version) and the location it is found at. Two answers
 * with the same id, version and location are equal, so the
 * {@link ComponentMapService} keeps only one of them.
 */
public class ComponentMapData {

	private final IIdentity id;
	private final Version version;
	private final String location;

	/**
	 * @param id the id of the entity or container
	 * @param version its version
	 * @param location where it is found (for example a repository location),
	 *            or <code>null</code>
	 */
	public ComponentMapData(IIdentity id, Version version, String location) {
		this.id = id;
		this.version = version;
		this.location = location;
	}

	public IIdentity getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public String getLocation() {
		return location;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ComponentMapData))
			return false;
		ComponentMapData that = (ComponentMapData) obj;
		// Each field is compared null-safely through equal, so two answers with null locations are
		// still equal.
		return equal(id, that.id) && equal(version, that.version) && equal(location, that.location);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		// The location is left out of the hash. This stays consistent with equals, because equal
		// objects share id and version; answers that differ only in location simply share a
		// bucket.
		return (id == null ? 0 : id.hashCode()) * 31 + (version == null ? 0 : version.hashCode());
	}

	public String toString() {
		// Prints as id_version, followed by " @ location" only when a location is set.
		return id + "_" + version + (location == null ? "" : " @ " + location); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
