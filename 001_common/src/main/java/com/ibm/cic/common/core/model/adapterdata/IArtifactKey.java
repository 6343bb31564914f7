/*
 * Declares getters only, so nothing can change a key through this type; the five parts together
 * identify the artifact.
 */
package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IIdentity;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

/**
 * The logical key of an artifact: a path, a namespace, a qualifier, an id and a version. None of
 * the parts is null.
 * 
 * @see com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey
 */
public interface IArtifactKey {

	public IPath getPath();

	public String getNamespace();

	public String getQualifier();

	public IIdentity getId();

	public Version getVersion();
}
