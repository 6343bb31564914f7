package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventWritable;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/*
 * Base class for all write-able repositories.
 */
public abstract class AbstractWriteRepository extends AbstractReadRepository {

    public AbstractWriteRepository(String repType, String repVersion) {
        super(repType, repVersion);
    }

    /*
     * Mark the repository as writable or read-only. 
     */
    public void setWritable(boolean writable) {
        // The change only applies while the repository status is OK, and the event is published
        // only when the flag actually flips, so repeated calls with the same value stay silent.
        if (getStatus(false, null).isOK() && (writable != getRepositoryInfo().isWritable())) {
            getRepositoryInfo().setWritable(writable);
            publishEvent(new RepositoryEventWritable(this, writable));
        }
    }

    /**
     * Can we write to the repository? This is false if we are read-only or if the repository is
     * not valid.
     */
    public boolean isWritable() {
        // The stored flag alone is not enough; the status check with true must also pass, so an
        // invalid repository always reports false even when marked writable.
        if (getRepositoryInfo().isWritable() && getStatus(true, null).isOK()) {
            return true;
        }
        return false;
    }

    protected void updateRepositoryInfo(IRepositoryInfo repInfo) throws CoreException, IOException {
        super.updateRepositoryInfo(repInfo);
        //we don't read the writable status from the repository
    }

    /**
     * These three table-of-contents methods always return null, so callers must handle a missing
     * table of contents.
     */
    public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
        //write repositories do not support a table of contents
        return null;
    }

    public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
        //write repositories do not support a table of contents
        return null;
    }

    public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath tocCache, IProgressMonitor monitor) throws CoreException {
        //write repositories do not support a table of contents
        return null;
    }

    public IStatus canCreateRepository() {
        // Creation is refused when the location already accepts being added as an existing
        // repository.
        if (canAddExistingRepository(null).isOK()) {
            return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_ALREADY_EXISTS, getLocationStr());
        }
        return Status.OK_STATUS;
    }
}
