/*
 * Locates an artifact stored as an entry inside the archive of a ZipRepository; the field file
 * holds the entry name inside that archive, not a file path. Each existence check and each
 * download opens the archive named by the repository's archive handler, looks up the entry and
 * closes the archive again. A download copies the entry's stream to the destination, records the
 * copied byte count as content info, and turns I/O failures into an error status plus an
 * incomplete-download record for the partial file.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.impl.AbstractArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractContentLocator;
import com.ibm.cic.common.core.internal.downloads.DownloadedIncompleteUsingFile;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.ZipRepository;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class JarArtifactLocator extends AbstractArtifactLocator {
  /**
   * Entry name looked up with ZipFile.getEntry.
   */
  private final String file;

  public JarArtifactLocator(ZipRepository artifactRepoInstance,
      IArtifact locatorArtifactWithAtocContentInfo, IContentInfo expectedContentInfo, String file) {
    super(artifactRepoInstance, locatorArtifactWithAtocContentInfo, expectedContentInfo);
    this.file = file;
  }

  @Override
  public ZipRepository getArtifactRepository() {
    // The cast holds because the constructor only accepts a ZipRepository.
    return (ZipRepository) super.getArtifactRepository();
  }

  @Override
  public UserNames getUserNames() {
    return new UserNames(getLogicalName(), file.toString());
  }

  @Override
  public IStatus validateExists(int severity, IProgressMonitor monitor) {
    ZipRepository repo = getArtifactRepository();
    ZipEntry entry = null;
    try {
      // The archive is only opened when the repository reports an OK status; otherwise entry stays
      // null and the result is a does-not-exist status.
      if (repo.getStatus(false, null).isOK()) {
        ZipFile zfi = new ZipFile(repo.getArcHandler().getName());
        entry = zfi.getEntry(file);
        zfi.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (entry == null) {
      return AbstractContentLocator.makeDoesNotExistStatus(severity, repo.getUserNames(), this, null);
    }
    return Status.OK_STATUS;
  }

  @Override
  protected IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session,
      IPath destination, ITransferMonitor transferPerformance,
      ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
    File copiedFile = destination.toFile();
    ICicStatus status;

    IContentInfo ci = null;
    IDownloadIncomplete downloadIncomplete = null; 
    
    try {
      status = downloadToFileNoValidation(session, destination, transferPerformance, progress,
          outReadBytes);
      SimpleContentInfo sci = new SimpleContentInfo();
      // The size comes from the bytes actually copied; for example a 2048-byte entry gives a
      // content info size of 2048.
      sci.setSize(outReadBytes[0]);
      ci = sci;
    }
    // TODO could setting the contentInfo here be bad, if there is only a partial file we return?
    catch (FileNotFoundException e) {
      status = createErrorDownloadToFile(copiedFile, e);
      downloadIncomplete = new DownloadedIncompleteUsingFile(copiedFile);
      // On failure the result carries no file, only the incomplete-download record pointing at the
      // partial copy.
      copiedFile = null;
    } catch (IOException e) {
      status = createErrorDownloadToFile(copiedFile, e);
      downloadIncomplete = new DownloadedIncompleteUsingFile(copiedFile);
      copiedFile = null;
    }
    
    // Checked after both outcomes, so cancellation replaces any status, including an error.
    if (progress.isCanceled()) {
      status = ICicStatus.CANCEL_STATUS;
    }
    
    return new DownloadedFile(status, copiedFile, ci, downloadIncomplete);
  }

  @Override
  public String toString() {
    // For example, the inherited text, " at ", the repository location, '@' and the entry name.
    return super.toString() + " at " + getArtifactRepository().getLocationStr() + '@'
        + file.toString();
  }

  private ICicStatus downloadToFileNoValidation(IDownloadSession session, IPath destination,
      ITransferMonitor transferPerformance, ResumableDownloadProgress.ITransferProgress progress,
      long[] outReadBytes) throws IOException {
    File copiedFile = destination.toFile();
    // Reset first so an early cancel reports zero bytes read.
    outReadBytes[0] = 0L;
    // Cancellation is checked before the archive is opened.
    if (transferPerformance.isCanceled()) {
      return ICicStatus.CANCEL_STATUS;
    }

    ZipFile zfi = new ZipFile(getArtifactRepository().getArcHandler().getName());
    try {
      ZipEntry entry = zfi.getEntry(file);
      if (entry == null) {
        // A missing entry is thrown as FileNotFoundException, which the caller turns into an error
        // status.
        throw new FileNotFoundException(file);
      }
      // Passes the entry's declared size, which ZipEntry reports as -1 when unknown, and stores
      // the copied byte count for the caller.
      outReadBytes[0] = FileUtil.copyStream(entry.getSize(), zfi.getInputStream(entry),
          copiedFile, UserOptions.getDownloadSyncOnClose(), transferPerformance);

    } finally {
      // The archive is closed whether or not the copy throws.
      zfi.close();
    }

    return ICicStatus.OK_STATUS;
  }

}
