/*
 * Turns an artifact key into its relative path in a repository. Keys in the eclipse namespace go
 * under a folder named after the qualifier with an "s" added, and all other keys go under
 * namespace/qualifier. Both layouts end in the same file name, built by getFileName from the id,
 * the version and the key's path used as an extension. Every public method ends up in
 * getUpdateSiteCompatiblePath or getUniquePath.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Paths of artifacts in repositories. An eclipse artifact is kept where an update site keeps it
 * ({@code plugins/<id>_<version>.jar}, {@code features/...}); any other artifact under its namespace
 * and qualifier.
 */
public class ArtifactToPathUtil {

	private static final String ECLIPSE_NAMESPACE = "eclipse"; //$NON-NLS-1$

	public static IPath getUpdateSiteCompatiblePath(IArtifact artifact) {
		return getUpdateSiteCompatiblePath(artifact.getKey());
	}

	public static IPath getUpdateSiteCompatiblePath(IArtifactKey key) {
		if (ECLIPSE_NAMESPACE.equals(key.getNamespace())) {
			// Example: qualifier "plugin", id "a.b", version 1.0.0 and key path ".jar" give
			// plugins/a.b_1.0.0.jar.
			return new Path(key.getQualifier() + 's').append(getFileName(key));
		}
		return getUniquePath(key);
	}

	/**
	 * @return the path of the artifact in a repository
	 */
	public static IPath getArtifactPath(IArtifact artifact) {
		return getUpdateSiteCompatiblePath(artifact.getKey());
	}

	/**
	 * @return a path that only this key has: namespace, qualifier, id, version and extension
	 */
	public static IPath getUniquePath(IArtifactKey key) {
		return new Path(key.getNamespace()).append(key.getQualifier()).append(getFileName(key));
	}

	private static String getFileName(IArtifactKey key) {
		// The key's path is appended with no separator, so it must carry its own leading dot. A
		// null or empty path leaves just id_version.
		StringBuilder sb = new StringBuilder(key.getId().getId()).append('_').append(key.getVersion());
		IPath ext = key.getPath();
		if (ext != null && !ext.isEmpty()) {
			sb.append(ext.toString());
		}
		return sb.toString();
	}
}
