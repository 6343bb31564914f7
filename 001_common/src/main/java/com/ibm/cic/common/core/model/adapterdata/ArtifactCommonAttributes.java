/*
 * Bundles an artifact element's id and version so they can be passed as one argument; both are
 * fixed at construction and nothing here checks them for null.
 */
package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IIdentity;

import org.osgi.framework.Version;

/**
 * The attributes that every artifact listed in the content of an installable unit has, passed to
 * IAdapterDataParser.startArtifactNoKey with the element's own attributes.
 */
public class ArtifactCommonAttributes {

	private final IIdentity id;
	private final Version version;

	public ArtifactCommonAttributes(IIdentity id, Version version) {
		this.id = id;
		this.version = version;
	}

	public IIdentity getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}
}
