/*
 * Places each artifact under the location of the repository that a subclass supplies, at the
 * update site path ArtifactToPathUtil derives from the artifact's key, and removes such files.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractPathWriteArtifactRepository;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactToPathUtil;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * The artifacts of a directory repository: each artifact is the file at its update site path
 * under the repository folder.
 */
public abstract class DirectoryArtifactRepository extends AbstractPathWriteArtifactRepository {

	/** @return the directory repository of these artifacts */
	public abstract IRepository getRepository();

	protected IPath getRepositoryPath() throws CoreException {
		return new Path(getRepository().getLocationStr());
	}

	protected IPath getRepositoryPath(IArtifactKey key) throws CoreException {
		// The key's relative path is appended to the repository folder, so every artifact lands
		// beneath that folder.
		return getRepositoryPath().append(ArtifactToPathUtil.getUpdateSiteCompatiblePath(key));
	}

	/**
	 * Deletes the artifact file and the folders it leaves empty.
	 */
	protected void doRemoveArtifactFile(IArtifactLocator locator, IPath targetPath, IProgressMonitor monitor) throws CoreException {
		File file = targetPath.toFile();
		if (file.exists()) {
			// After the file is deleted, the parent folders it leaves empty are removed too. A
			// missing file changes nothing.
			FileUtil.delete(file);
			FileUtil.deleteEmptyDirsLogIOE(file.getParentFile());
		}
	}
}
