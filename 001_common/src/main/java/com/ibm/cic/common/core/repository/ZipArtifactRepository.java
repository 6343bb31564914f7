/*
 * Stores artifacts as entries inside one archive held by the ZipRepository that subclasses supply,
 * naming each entry by an update-site style path derived from the artifact key. Adding downloads
 * the source to a temporary file and writes it into the archive through the repository's archive
 * handler, then builds a JarArtifactLocator for the new entry. Removal deletes the entry at the
 * same path. Table-of-contents reads go to an inner path-based reader whose callbacks come back to
 * getRepository and getArtifactPath, so reads, adds and removes share one key-to-path mapping.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractContentLocator;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractPathReadArtifactRepository;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractWriteArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactFormatterUtil;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactToPathUtil;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.internal.artifactrepo.JarArtifactLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * An artifact repository backed by an archive file
 */
public abstract class ZipArtifactRepository extends AbstractWriteArtifactRepo {

	/**
	 * @return the zip backed repository
	 */
	public abstract ZipRepository getRepository();
	
	/**
	 * Maps a key to its entry name inside the archive. A key the utility cannot map gives null
	 * there, and that is reported as an ERROR with code 9 naming the artifact, so a null path
	 * never reaches the archive handler.
	 */
	protected IPath getArtifactPath(IArtifactKey artifactKey) throws CoreException {
		IPath relPath = ArtifactToPathUtil.getUpdateSiteCompatiblePath(artifactKey);
		if (relPath == null) {
			String msg = NLS.bind(Messages.couldnt_determine_target_location,
					ArtifactFormatterUtil.toUserString(artifactKey));
			throw new CoreException(Statuses.ERROR.get(
					9, msg));
		}
		return relPath;
	}

	protected IPath getRepositoryPath(){
		return new Path(getRepository().getLocationStr()); 
	}
	
	protected void doRemoveArtifactFile(IArtifactLocator removeLocation,
            IPath targetPath, IProgressMonitor monitor) throws CoreException {
        
        // Deletion rewrites the archive without the entry. A false result from the handler becomes
        // an ERROR with code 13.
        IZipFileHandler zifh = getRepository().getArcHandler();
        Set fileNames = new HashSet();
        fileNames.add(targetPath.toString());
        boolean deleted = zifh.deleteFiles(fileNames);
        if (! deleted){
        	String msg = NLS.bind(
        			Messages.delete_file_failed,
        			targetPath.toString()
        			);
        			throw new CoreException(Statuses.ERROR.get(
                13, msg));
        }
                	
    }

	/**
	 * Builds a locator for an entry without opening the archive. The entry name comes from the
	 * artifact alone, and the content info starts as a copy of the TOC entry's info when one is
	 * given, or empty otherwise.
	 */
	public IStatus doGetArtifactLocator(IArtifactSession session,
			IArtifact artifact, IContentInfo tocContentInfo,
			IProgressMonitor monitor, IArtifactLocator[] result) {
		monitor.beginTask("", 1); //$NON-NLS-1$
		try {
			IPath relPath = ArtifactToPathUtil.getUpdateSiteCompatiblePath(artifact);
			String artifactFile = relPath.toString();
			SimpleContentInfo contentInfo;
			if (tocContentInfo != null){
				contentInfo = new SimpleContentInfo(tocContentInfo);
			} else {
				contentInfo = new SimpleContentInfo();
			}
			IArtifact artifactForLocator = getArtifactForToc(artifact, contentInfo);
			JarArtifactLocator locator = new JarArtifactLocator(getRepository(), 
					artifactForLocator, 
					artifact.getContentInfo(),
					artifactFile);
			// The locator goes back through the one-element array, and the status returned here is
			// always OK.
			result[0] = locator;
			monitor.worked(1);
			return Status.OK_STATUS;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Maps the key to an entry path, downloads the source into a temp file and writes that file
	 * into the archive. Only when an out array is passed does it then compute the stored content
	 * info and build a locator. The finally block removes the temp file whatever the outcome.
	 */
	protected IStatus doAddArtifact(IArtifactSession session,
			IArtifact artifact, IContentLocator sourceLocator, IProgressMonitor monitor,
			IArtifactLocator[] outTargetLocator) {
		
		IPath targetPath;
		try {
		    targetPath = getArtifactPath(artifact.getKey());
		} catch (CoreException e1) {
			return createAddArtifactError(artifact, e1.getStatus());
		}
			

		File tempFile = null;
		try {
			tempFile = AbstractContentLocator.createTempFile(artifact.getKey());
			IDownloadedFile dl = sourceLocator.downloadToFile(session, new Path(
					tempFile.toString()), monitor);
			IStatus status = dl.getStatus();
			// A cancelled download is returned unchanged. A non-OK, non-ERROR status is logged and
			// the add goes on, while an ERROR stops before the archive is touched.
			if (status.matches(IStatus.CANCEL))
				return status;
			if (!status.isOK()) {
			    session.log(status);
				if (status.matches(IStatus.ERROR))
					return createAddArtifactError(artifact, status);
			}
			// A false result turns the status into an add error, and that status is what the later
			// steps carry and return.
			boolean addStatus = addToArc(targetPath, tempFile);
			if (! addStatus){
				status = createAddArtifactError(artifact, status);
			}
			
			// Without an out array, no digests are computed and no locator is built.
			if (outTargetLocator == null)
				return status;

			ArrayList statusKeep = new ArrayList();
			statusKeep.add(status);
			SimpleContentInfo outContentInfo = new SimpleContentInfo();
			// The zero-work sub monitor keeps gathering the preferred digests out of the progress
			// count.
			String[] digests = getTocPreferredDigests(session, new SubProgressMonitor(monitor, 0));
			IStatus statusCompute = AbstractContentLocator.computeOutContentInfo(
					status, session, artifact, sourceLocator, dl, monitor,
					digests, outContentInfo);
			if (! statusCompute.isOK()){
				statusKeep.add(statusCompute);
			}
			if (statusCompute.matches(IStatus.ERROR)){
				statusKeep.add(status);
				return createAddArtifactError(artifact, (IStatus[]) statusKeep.toArray(new IStatus[statusKeep.size()])); 
			}
			if (statusCompute.matches(IStatus.CANCEL)){
				return statusCompute;
			}
			IArtifact artifactForToc = getArtifactForTocLogIssues(artifact,
					sourceLocator, dl, targetPath, outContentInfo);

			IArtifactLocator target = new JarArtifactLocator(
					getRepository()
					, artifactForToc, 
					artifact.getContentInfo(),
					targetPath.toString());
			outTargetLocator[0] = target;
			return status;
		} catch (IOException e) {
			return createAddArtifactError(artifact, e);
		} catch (CoreException e) {
			return createAddArtifactError(artifact, e.getStatus());
		} finally {
			if (tempFile != null)
				FileUtil.rm(tempFile);
		}
	}

	/**
	 * Streams the temp file into one entry named by the target path, in 1024-byte chunks, between
	 * the handler's open and completeAddingFile. The result is whatever the handler's close
	 * returns.
	 */
	private synchronized boolean addToArc(IPath targetPath, File tempFile)
            throws FileNotFoundException, IOException {
        // The stream and the handler are released even when copying throws.
        InputStream ins = new FileInputStream(tempFile);
        boolean addStatus;
        try {
        IZipFileHandler zifh = getRepository().getArcHandler();
        addStatus = zifh.openToAddOrDeleteFiles();
        if (addStatus){
        	boolean closed = false;
        	try {
        	byte[] buf = new byte[1024];
        	int num;
        	ZipOutputStream zout = zifh.startAddingFile(targetPath.toString());
        	while ((num = ins.read(buf, 0, buf.length)) != -1) {
        		zout.write(buf, 0, num);
        	}
        	zifh.completeAddingFile();
        	// Marks the normal close so the finally block does not close a second time, which
        	// would lower the handler's open count twice.
        	closed = true;
        	addStatus = zifh.close();
        	} finally {
        		if (!closed)
        			zifh.close();
        	}
        }
        } finally {
        	ins.close();
        }
        return addStatus;
    }

	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session,
			IProgressMonitor monitor) throws CoreException {
		return pathReadReposotory.readArtifactToc(session, monitor);
	}

	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session,
			IPath tocCache, IProgressMonitor monitor) {
		return pathReadReposotory.readCachedArtifactToc(session, tocCache, monitor);
	}

	/**
	 * Any CoreException, whether from mapping the key or from the deletion, becomes a remove error
	 * for the same key.
	 */
	protected IStatus doRemoveArtifact(IArtifactSession session,
			IArtifactLocator removeLocation, IProgressMonitor monitor) {

		try {
			IPath targetPath = getArtifactPath(removeLocation.getArtifactKey());
			doRemoveArtifactFile(removeLocation, targetPath, monitor);
		} catch (CoreException e) {
			return createRemoveArtifactError(removeLocation.getArtifactKey(),e.getStatus(),null);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Every callback of this reader routes back to this repository, so TOC lookups use exactly the
	 * paths doAddArtifact writes.
	 */
	private final AbstractPathReadArtifactRepository pathReadReposotory = new AbstractPathReadArtifactRepository(){
		public IRepository getRepository() {
			return ZipArtifactRepository.this.getRepository();
		}
		protected IPath getRepositoryPath(IArtifactKey key) throws CoreException {
			return ZipArtifactRepository.this.getArtifactPath(key);
		}
		protected IPath getRepositoryPath() {
			return ZipArtifactRepository.this.getRepositoryPath();
		}
	};
}
