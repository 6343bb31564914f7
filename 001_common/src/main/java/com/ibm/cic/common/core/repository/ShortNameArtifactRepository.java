package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.internal.repository.TableOfContents;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.ContentInfo;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * The Class ShortNameArtifactRepository.
 * <p>
 * The Class ShortNameArtifactRepository is a tweak of the
 * RemoteArtifactRepository class to manage the "short name" feature,
 * where artifact files are named by alias (human-readable names)
 * instead of by their actual names.
 * 
 * The feature relies on a table-of-contents file located in each
 * repository directory, so each repository URL searched to find the
 * artifact is located by first searching through the table-of-contents
 * file to map the alias to an actual file name. 
 *
 */
public abstract class ShortNameArtifactRepository extends RemoteArtifactRepository {

  private final Map mapDirToToc = new HashMap();
  
  /**
   * Instantiates a new short name artifact repository.
   */
  public ShortNameArtifactRepository() {
  }
  
  /**
   * Gets the table of contents.
   * 
   * @param location the repository's location
   * @param relDir the relative subdirectory to read
   * @param monitor the progress monitor
   * @return the table of contents found in the given location and subdirectory
   * @throws CoreException the table of contents could not be loaded
   */
  private TableOfContents.Toc getToc(IArtifactSession session, ICicLocation location, IPath relDir, IProgressMonitor monitor) throws CoreException {
    TableOfContents.Toc toc;
    // Tables of contents are cached per relative directory for the life of this repository object.
    Object cached = mapDirToToc.get(relDir);
    if (cached == null) {
      URL urlDir = makeURL(location, relDir);
      try {
        toc = TableOfContents.getToc(session, urlDir, ContentInfo.EMPTY_CONTENT_INFO, monitor);
      } 
      catch (FileNotFoundException e) {
        // A missing table of contents is treated as empty, so every alias lookup in that directory
        // fails with the not-found error.
        toc = new TableOfContents.Toc();
      } 
      catch (Exception e) {
        String msg = NLS.bind(Messages.get_shortname_toc_failed, getRepository().getUserNames().getSystemName(), relDir.toString());
        IStatus status = Statuses.ERROR.get(6, e, msg);
        // A failed read caches an empty table so later lookups for this directory skip the reload
        // and fail with the not-found error.
        mapDirToToc.put(relDir, new TableOfContents.Toc());
        throw new CoreException(status);
      }
      mapDirToToc.put(relDir, toc);
    }
    else {
      toc = (TableOfContents.Toc) cached;
    }
    return toc;
  }

  protected URL getRepositoryURL(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) throws CoreException {
    //find the url to read
    ICicLocation location = getRepository().getLocation();
    IPath relPath = getUpdateSiteCompatiblePath(artifact);
    IPath relDir = relPath.removeLastSegments(1);
    // The last path segment is the alias looked up in the directory's table of contents.
    String simpleName = relPath.segment(relPath.segmentCount() - 1);
    TableOfContents.Toc toc = getToc(session, location, relDir, monitor);
    TableOfContents.TocEntry tocEntry = toc.getEntryByAlias(simpleName);
    if (tocEntry == null) {
      String msg = NLS.bind(Messages.get_shortname_failed, getRepository().getUserNames().getSystemName(), relPath.toString());
      IStatus status = Statuses.ERROR.get(7, new FileNotFoundException(relPath.toString()), msg);
      throw new CoreException(status);
    }
    // The real file name from the table replaces the alias within the same directory.
    IPath relShortPath = relDir.append(tocEntry.getFileName());
    URL artifactUrl = makeURL(location, relShortPath);
    return artifactUrl;
  }
}
