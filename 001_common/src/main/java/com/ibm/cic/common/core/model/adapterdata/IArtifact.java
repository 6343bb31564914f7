package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.downloads.IContentInfo;

/**
 * An artifact named by the adapter data of an installable unit: its key, the size and digests of
 * its content, and whether it is installed exploded. Implementations compare equal by key.
 */
public interface IArtifact {

	/**
	 * @return the key that names this artifact in an artifact repository
	 */
	public IArtifactKey getKey();

	/**
	 * @return the size and digest information of the artifact's content
	 */
	public IContentInfo getContentInfo();

	/**
	 * @return true if the artifact is installed as an expanded directory rather than a file
	 */
	public boolean isExploded();

	/**
	 * @return a short description of the artifact for messages shown to users
	 */
	public String toUserString();
}
