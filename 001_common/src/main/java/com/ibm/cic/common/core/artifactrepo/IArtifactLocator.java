/*
 * Adds to a content locator access to the artifact whose content it locates, and to that
 * artifact's key.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

/**
 * Locates the content of one artifact.
 */
public interface IArtifactLocator extends IContentLocator {

	public IArtifact getArtifact();

	public IArtifactKey getArtifactKey();
}
