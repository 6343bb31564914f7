package com.ibm.cic.common.core.internal.artifactrepo;

import java.io.File;

/**
 * Adapter of an artifact repository that keeps its artifacts in local folders.
 */
public interface IRevealArtifactFileLocations {

	/**
	 * @return the names of the folders holding artifacts
	 */
	public String[] revealArtifactRootNames();

	/**
	 * @return the folders holding artifacts that are in use
	 */
	public File[] revealUsedArtifactRoots();
}
