/*
 * Wraps one artifact and the repository it came from as a content locator, handing the artifact's
 * own content info and the expected content info to the base class. Its download support builds a
 * resumable download id from the artifact's path, flattened with underscores, and from its key id.
 * That id then names the in-progress directory for non-validated downloads. The read and write
 * repository getters return the same instance.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * An abstract implementation of an artifact content locator.
 */
public abstract class AbstractArtifactLocator extends AbstractContentLocator
		implements IArtifactLocator {

	private final IRepository artifactRepoInstance;
	private IArtifact artifact;

	public AbstractArtifactLocator(IRepository artifactRepoInstance,
			IArtifact artifact, IContentInfo expectedContentInfo) {
		// The artifact must be non-null, because its content info is read before any field is set.
		super(artifact.getContentInfo(), expectedContentInfo);
		this.artifactRepoInstance = artifactRepoInstance;

		this.artifact = artifact;
	}

	public IArtifact getArtifact() {
		return artifact;
	}

	public IArtifactKey getArtifactKey() {
		return artifact.getKey();
	}

	public String getLogicalName() {
		return artifact.toUserString();
	}

	public IRepository getArtifactRepository() {
		return artifactRepoInstance;
	}

	public IRepository getArtifactWriteRepository() {
		return artifactRepoInstance;
	}

	/**
	 * Replaces the artifact that every getter, toString and the download id computation use; the
	 * repository stays fixed.
	 */
	protected void setArtifact(IArtifact artifact) {
		this.artifact= artifact;
	}

	@Override
	protected String getResumeableDownloadId(IPath destination) {
		IPath path = ArtifactToPathUtil.getArtifactPath(artifact);
		String flattened = PathUtil.flatten(path, '_');
		String defaultId = artifact.getKey().getId().getId();
		// A null key id becomes an empty string, so calcHashNameResumeableId always receives a
		// non-null default.
		if (defaultId == null) {
			defaultId = ""; //$NON-NLS-1$
		}

		// The destination argument is not used here, so the id depends only on the artifact's path
		// and key id.
		String resumeableDownloadId = calcHashNameResumeableId(
				flattened, defaultId);
		return resumeableDownloadId;
	}

	@Override
	protected DownloadInProgressManager.NonValidatedDownload createNonValidatedDownloadRequest(
			TempUtil.UniqueTempDir dipRoot, IPath destination) {
		DownloadInProgressManager dipm = DownloadInProgressManager.INSTANCE;
		IArtifactKey key = getArtifactKey();

		// The in-progress path is the non-validated artifact directory under the unique temp dir
		// with the resumable id appended, so the name comes from the artifact and not from the
		// destination.
		IPath inProgressPath = DownloadInProgressManager
				.getNonValidatedArtifactDir(dipRoot.getUniqueTempDir())
				.append(getResumeableDownloadId(destination));

		DownloadInProgressManager.NonValidatedDownload nrd = dipm.getNonValidatedDownload(key, dipRoot,
				inProgressPath, destination);
		return nrd;
	}

	@Override
	public File revealFile() {
		// No local file is exposed at this level.
		return null;
	}
	
	public String toString() {
		return artifact.toString();
	}
}
