/*
 * Immutable pair of an identity and a version whose equality and hash depend on both parts, so it
 * can key hash maps and sets.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;

import org.osgi.framework.Version;

/**
 * An identity with a version, usable as a map key; the version may be null.
 */
public class IdAndVersion {

	private final IIdentity id;
	private final Version version;

	public IdAndVersion(IIdentity id, Version version) {
		this.id = id;
		this.version = version;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IdAndVersion))
			return false;
		IdAndVersion that = (IdAndVersion) obj;
		// Two pairs are equal only when both identities and both versions compare equal through
		// Util.equals; instances of other classes are never equal, even with the same parts.
		return com.ibm.cic.common.core.utils.Util.equals(id, that.id) && com.ibm.cic.common.core.utils.Util.equals(version, that.version);
	}

	public int hashCode() {
		// Combines the two part hashes with XOR, so equal pairs hash alike as long as
		// Util.hashCode agrees with Util.equals for each part.
		return com.ibm.cic.common.core.utils.Util.hashCode(id) ^ com.ibm.cic.common.core.utils.Util.hashCode(version);
	}

	/**
	 * Example: "a_1.0.0", or "a" without a version.
	 */
	public String toString() {
		// When the version is null, String.valueOf prints a null id as "null" instead of throwing.
		return version == null ? String.valueOf(id) : id + "_" + version; //$NON-NLS-1$
	}
}
