/*
 * Exposes the local folders behind a repository: its artifact roots, as files and as names, its
 * temporary and extra folders, and the repository itself.
 */
package com.ibm.cic.common.core.repository;

import java.io.File;

/**
 * The local folders of a repository, obtained through getAdapter(IRevealFileLocations.class): the
 * roots of its artifacts and its folders for temporary and extra files.
 */
public interface IRevealFileLocations {

	public File[] revealUsedArtifactRoots();

	public String[] revealArtifactRootNames();

	public File getTempDir();

	public File getExtraDir();

	public IRepository getRepository();
}
