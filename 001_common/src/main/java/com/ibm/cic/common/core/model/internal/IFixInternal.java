/*
 * Exposes the id and version of an internal offering; Fix implements it and treats a null id as an
 * enhanced fix.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;

import org.osgi.framework.Version;

/**
 * The internal offering of an old style fix, one that has no applicable offerings.
 */
public interface IFixInternal {

	public IIdentity getInternalOfferingId();

	public void setInternalOfferingId(IIdentity id);

	public Version getInternalOfferingVersion();

	public void setInternalOfferingVersion(Version version);
}
