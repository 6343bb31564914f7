/*
 * Stores a repository inside a single zip archive, reached through one archive handler.
 * initializeRepository decides whether the archive is a local writable file or a remote one read
 * through the downloader, builds the handler to match, and sets the base location for
 * sub-repositories. Each content item becomes a ContentZip2 or ContentJar2 sub-repository that
 * shares this same handler, so entries are written into the one archive. Most writes call
 * openToAddOrDeleteFiles, add or remove entries, and then close the handler. initializeRepository
 * must run first, because the handler and the sub-repository base location stay null until it
 * does.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.downloads.DefaultDownloader;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.Writer;
import com.ibm.cic.common.core.model.proxy.IOfferingOrFixReference;
import com.ibm.cic.common.core.model.utils.ContentCollection;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentAddRemove;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ZipRepository extends AbstractFileBasedRepository {
	private static final Logger log = Logger.getLogger(ZipRepository.class);

	public static final String ZIP_REPOSITORY_TYPE = "Zip"; //$NON-NLS-1$
	public static final String ZIP_REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	/**
	 * Null until initializeRepository picks a direct file handler (local and writable) or a
	 * downloader-backed one.
	 */
	private IZipFileHandler m_arcHandler;
	/**
	 * Set in initializeRepository from whether the archive's parent folder exists;
	 * canCreateRepository refuses to create anything while it is false.
	 */
	private boolean m_isLocal = false;

  /**
   * Base location of the sub-repositories stored in the archive.
   */
  protected ICicLocation m_subRepositoryLocation;

	public ZipRepository() {
		this(ZIP_REPOSITORY_TYPE, ZIP_REPOSITORY_VERSION);
	}

	protected ZipRepository(String type, String version) {
		super(type, version);

		// The anonymous artifact repository's getRepository returns this outer instance, so
		// artifact access goes through this archive's handler.
		setArtifactRepository(new ZipArtifactRepository() {
			@Override
			public ZipRepository getRepository() {
				return ZipRepository.this;
			}
		});
		setLayoutPolicy(new LayoutPolicyDefaultLayout(this));
		// Placed after setLayoutPolicy so that getLP() already returns the policy set on the line
		// before.
		setSiteProperties(new RepositoryZipBasedSiteProperties(getLP()));
	}

	public IZipFileHandler getArcHandler() {
		return m_arcHandler;
	}

	@Override
	public IStatus initializeRepository(IRepositoryInfo repInfo, IProgressMonitor progressMonitor) {
		IStatus return_value = super.initializeRepository(repInfo, progressMonitor);
		if (return_value.isOK()) {
			File locationFile = repInfo.getLocation().toFile();
			CicFileLocation nameLoc = new CicFileLocation(repInfo.getName());
			File nameFile = nameLoc.toFile();

			// Accepts the repository when either the name or the location ends with the archive
			// extension and is not a directory. For example, location "/r/a.zip" matches on the
			// location, and location "/r" with name "a.zip" matches on the name.
			if (nameFile.getName().endsWith(getDotFileExt()) && !nameFile.isDirectory() || locationFile.getName().endsWith(getDotFileExt()) && !locationFile.isDirectory()) {
        ICicLocation fileLocation;
        /**
         * When the location ends with a archive extension, it is assumed that the location is supposed to point to a file.
         * When there is no extension, it is assumed that the repository is a member of a combined repository.
         * In that case, the repository name is used as the file name.
         */
        if (repInfo.getLocationStr().endsWith(getDotFileExt())) {
          fileLocation = repInfo.getLocation();
          File dir_or_file = repInfo.getLocation().toFile().getParentFile();
          // For a location that names the file, the archive counts as local only when its parent
          // folder exists. A path with no parent gives false.
          m_isLocal = dir_or_file != null && dir_or_file.exists();
        } else {
          fileLocation = repInfo.getLocation().append(repInfo.getName());
          File dir_or_file = repInfo.getLocation().toFile();
          // For a member of a combined repository, the location itself is the folder, so that
          // folder must exist.
          m_isLocal = dir_or_file.exists();
        }

        /**
				 * For _ZipRepository_:
				 * <ul>
				 *   <li>If connecting to a LOCALLY existing (?) ZIP folder, keep the
				 *   file open as read/write.
				 *   <li>If connecting to a NOT_LOCALLY existing ZIP folder, then use
				 *   the downloader.
				 * </ul>
				 */
				if (m_isLocal && isWritable()) {
          // Local and writable archives are opened directly for read and write.
          m_arcHandler = new ZipFileHandler(fileLocation.toFile());
				} else {
					// this is a remote ZIP file location; we have to make local copy. Use the Downloader.
					try {
						// A downloaded copy is read-only, so writability is cleared before the
						// handler is built.
						setWritable(false);
            m_arcHandler = new ZipFileHandler(new FileContentInfo(fileLocation), getDownloader());
					} catch (Exception e) {
						e.printStackTrace();
						// On failure the error is stored and returned at once, so
						// m_subRepositoryLocation is not set for this repository.
						RepositoryStatus status = new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, this);
						setStatus(status);
						return status;
					}
				}
        /**
         * An error status is kept, unless the site properties have not been
         * initialized yet.
         */
				return_value = getStatus(false, null);
				if (!return_value.isOK() && !getSiteProperties().isInitialized()) {
					return_value = Status.OK_STATUS;
				}
			} else {
				// Neither the name nor the location names an archive file, so error 6014 wraps the
				// status from super.
				return_value = RepositoryStatus.createErrorMultiStatus(6014, Messages.ERROR_CANT_CREATE_REPOSITORY_OF_TYPE, getType(), getLocationStr(), return_value);
			}
			// Set the location _after_ 'open()', because open adds the relative
			// part of it again.
			m_subRepositoryLocation = repInfo.getLocationStr().endsWith(getDotFileExt()) ? getLocation() : getLocation().append(getName());
		}
		return return_value;
	}

	@Override
	protected void setDownloader() {
		setDownloader(new DefaultDownloader(false));
	}

	@Override
	public IStatus isRepInfoMatchingRepositoryObject(IRepositoryInfo repInfo) {
		// When the location lacks the archive extension, the repository is a member of a combined
		// repository and is matched by name. A null or different name gives error 6001.
		IStatus return_value = super.isRepInfoMatchingRepositoryObject(repInfo);
		if (return_value.isOK()) {
			if (!repInfo.getLocationStr().endsWith(getDotFileExt())) {
				if (repInfo.getName() == null || !repInfo.getName().equals(getName())) {
					return_value = Statuses.ERROR.get(6001, Messages.Repo_CantAddExistingRepository, new Object[0]);
				}
			}
		}
		return return_value;
	}

	@Override
	public IStatus canCreateRepository() {
		IStatus return_value = null;
		// A remote archive can never be created. A local one needs both the base checks and the
		// site properties to allow creation.
		if (m_isLocal) {
			return_value = super.canCreateRepository();
			if (return_value.isOK()) {
				return_value = getSiteProperties().canCreate();
			}
		} else {
			return_value = new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_AT_REMOTE_LOC, this, getLocationStr());
		}
		return return_value;
	}

	@Override
	protected IStatus doCreateRepository() {
		IStatus return_value = super.doCreateRepository();
		if (return_value.isOK()) {
			// The site properties are saved only after base creation succeeds, and their save
			// status becomes the result.
			return_value = getSiteProperties().save();
		}
		return return_value;
	}

	@Override
	protected String[] getFileNames(ICicLocation relativeDirLocation, Filter filter) {
		// Walks every archive entry, keeps those whose getPathSegments() value equals the
		// directory's string form, and returns each kept entry's name when the filter accepts it.
		List return_value = new ArrayList();
		Set allFileNames = getArcHandler().getFileNames();
		for (Iterator iterator = allFileNames.iterator(); iterator.hasNext();) {
			ICicLocation loc = new CicFileLocation((String) iterator.next());
			if (relativeDirLocation.toString().equals(loc.getPathSegments())) {
				String fileName = loc.getName();
				if (filter.acceptableFileName(fileName)) {
					return_value.add(fileName);
				}
			}
		}
		return (String[]) return_value.toArray(new String[return_value.size()]);
	}

	@Override
	public IContent addContent(IContent content) throws IOException {
		IContent return_value = null;
		// Returns null without changes when the content is null, the repository is closed or
		// read-only, the status is not OK, or metadata cannot be stored.
		if (content != null && isOpen() && isWritable() && getStatus(true, null).isOK() && canStoreMetadata()) {
			ICicLocation contentFolderPath = getLP().getRelativeTopDirPath(content.getClass());
			String fileName = Writer.getFileName(content);
			// Check if the folder already exists
			if (getArcHandler().containsFile(contentFolderPath.append(fileName).toString())) {
				return null;
			}
			// The handler is opened before the sub-repository is created because
			// createSubRepository hands this same handler to the sub-repository, which writes its
			// entries through it.
			if (getArcHandler().openToAddOrDeleteFiles()) {
				// Create the new [sub-]repository for this content.
				IContentRepository subRepository = createSubRepository(content, fileName, getLP().getRelativeTopDirPath(content.getClass()));
				// Copy all the metadata to the new sub-repository
				if (subRepository != null) {
					// Metadata is copied only when the content already belongs to a content
					// repository; otherwise the sub-repository keeps only what creation wrote.
					IContentRepository cer = RepositoryUtils.getContentRepository(content);
					if (cer != null) {
						subRepository.copyFrom(cer, null);
					}
					if (content instanceof IOffering) {
            IOffering offering = (IOffering) content;
            // An offering also gets its assembly's contents added to the sub-repository and is
            // registered with the updates handler.
            addOfferingChildrenToCer(offering, subRepository);
            getUpdatesHandler().setUpdateOffering(offering);
					}
					if (content instanceof IOfferingOrFixReference) {
						IOfferingOrFixReference ref = (IOfferingOrFixReference) content;
						ref.addToSiteProperties(getSiteProperties());
					}
					// Close the repository to release the file handler
					getArcHandler().close();

					return_value = subRepository.getElement();
					if (return_value != null) {
						// The element is customized with its path inside the archive, which is the
						// top folder for its class plus the file name, and an add event is then
						// published.
						return_value = customizeNewIContentObject(subRepository, return_value, getLP().getRelativeTopDirPath(return_value.getClass()).append(fileName));
						publishEvent(new RepositoryEventContentAddRemove(this, return_value, true));
					}
				}
			}
		}
		return return_value;
	}

  /**
   * Gathers every item that ContentCollection yields for the assembly and adds them in one call. A
   * null assembly adds nothing, and an IOException is printed rather than thrown, so addContent
   * goes on.
   */
  private void addOfferingChildrenToCer(IOffering offering, IRepository subRepo) {
    IAssembly assembly = offering.getAssembly();
    if (assembly != null) {
      ContentCollection contentCollection = new ContentCollection(assembly, offering.getProperties(), false, null);
      List elements = new ArrayList();
      for (Object element : contentCollection) {
        elements.add(element);
      }
      try {
        subRepo.addContent(elements);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
}

  /**
   * Passes the shared handler, the content and the folder offset to the sub-repository through
   * info properties. It attaches an existing sub-repository first and creates one only when that
   * fails and content is non-null. Any Throwable, or a final non-OK status, gives null.
   */
  @Override
  protected IContentRepository createSubRepository(IContent content, String fileName, ICicLocation relativeLocation) {
	 IRepository return_value = null;
		IRepositoryInfo info = createSubRepositoryInfo(relativeLocation, fileName);
		if (info != null) {
			try {

				info.setProperty(ContentZip2Repository.ARC_HANDLER, getArcHandler());
				info.setProperty("RepositoryElement", content); //$NON-NLS-1$
				info.setProperty(ContentZip2Repository.INTERNAL_DIR_OFFSET, relativeLocation.toString());

        AbstractBaseRepository rep = null;
        // The type string was chosen by createSubRepositoryInfo from the file name.
        if(info.getType() == "ContentZip2") //$NON-NLS-1$
        	rep = ContentZip2Repository.createRepositoryObject(info);
        else
        	rep = ContentJar2Repository.createRepositoryObject(info);
				// don't open it, we already have it open
				IStatus status = rep.addExistingRepository();
				if(! status.isOK()&& content != null){
					 status = rep.createRepository();
				}
				if (status.isOK()) {
					return_value = rep;
					return_value.setRepositoryReference(getRepositoryReference());
				}
			} catch (Throwable e) {
				ExceptionUtil.debugLogToReview(e);
				e.printStackTrace();
			}
		}
		return (IContentRepository) return_value;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates a subRepositoryInfo to see if a subRepository can actually be
	 * created from that information.
	 */
	@Override
	protected IContentRepository findSubRepository(IContent content, String fileName, ICicLocation relativeLocation) {
    IRepository return_value = null;
		IRepositoryInfo info = createSubRepositoryInfo(relativeLocation, fileName);
		if(info != null){
			try{
		
				info.setProperty(ContentZip2Repository.ARC_HANDLER, getArcHandler());
				info.setProperty("RepositoryElement", null); //$NON-NLS-1$
				info.setProperty(ContentZip2Repository.INTERNAL_DIR_OFFSET, relativeLocation.toString());

        AbstractBaseRepository rep = null;
        if(info.getType() == "ContentZip2") //$NON-NLS-1$
        	rep = ContentZip2Repository.createRepositoryObject(info);
        else
        	rep = ContentJar2Repository.createRepositoryObject(info);
				// don't open it, we already have it open
				IStatus status = rep.addExistingRepository();
				if (status.isOK()) {
					return_value = rep;
          return_value.setRepositoryReference(getRepositoryReference());
				}
			} catch (Throwable e) {
				ExceptionUtil.debugLogToReview(e);
				e.printStackTrace();
			}
		}
		return (IContentRepository) return_value;
  }

  /**
   * Picks the sub-repository type from the file name. A name matching the default extensions or
   * the zip extension gives ContentZip2 at m_subRepositoryLocation. A jar name matching neither
   * gives ContentJar2 at the base location plus relLoc plus the name, for example
   * base/relLoc/x.jar. Any other name gives null. This depends on m_subRepositoryLocation, so
   * initializeRepository must have run.
   */
  protected IRepositoryInfo createSubRepositoryInfo(ICicLocation relLoc, String a_fileName) {
	  IRepositoryInfo return_value = null;
	  if(!CicConstants.fileMatchesDEFAULT_EXTENSIONS(a_fileName)
        && !a_fileName.endsWith(CicConstants.getZipFileDotExt())){
      if(a_fileName.endsWith(CicConstants.getJarFileDotExt())){
    	  return_value = RepositoryGroup.getDefault().createRepositoryInfo(
            a_fileName,
            "ContentJar2", //$NON-NLS-1$
            "0.0.0.1", //$NON-NLS-1$
            m_subRepositoryLocation.append(relLoc).append(a_fileName),
            null);
      }
    } else {
    	return_value = RepositoryGroup.getDefault().createRepositoryInfo(
        a_fileName,
        "ContentZip2", //$NON-NLS-1$
        "0.0.0.1", //$NON-NLS-1$
        m_subRepositoryLocation,
        null);
    }
    return return_value;
  }

  @Override
	public InputStream getInputStream(String relativePath) throws IOException {
		InputStream return_value = null;
		// relativePath is an entry path inside the archive, and reading it goes straight to the
		// handler.
		return_value = m_arcHandler.getInputStream(relativePath);
		return return_value;
	}

	@Override
	public IStatus doSaveContent(IContent content) throws IOException {
		// A save is a delete followed by an add. The result of addContent is ignored, so the
		// returned status reflects only the delete.
		IStatus return_value = deleteContent(content);
		if (return_value.isOK()) {
			addContent(content);
		}
		return return_value;
	}

	@Override
	public IStatus doDeleteContent(IContent content) {
    if (getStatus(false, null).isOK()) {
      IRepository rep = getContentRepository(content);
      // The sub-repository is deleted with clearing. The update-offering and site-property cleanup
      // happens only when that delete succeeds.
      if (rep != null && rep.delete(true).isOK()) {
        if (UpdateOfferingUtils.isUpdate(content)) {
          getUpdatesHandler().unsetUpdateOffering((IOffering) content);
        }
        if (content instanceof IOfferingOrFixReference) {
          IOfferingOrFixReference ref = (IOfferingOrFixReference) content;
          ref.removeFromSiteProperties(getSiteProperties());
        }
      }
    }
    // Returns the repository's own status, not the result of the sub-repository delete.
    return getStatus(false, null);
  }

	@Override
	public IStatus delete(boolean mustClear) {
		if (getStatus(false, null).isOK()) {
			// The repository is disposed before any archive change, and the status is checked
			// again afterwards because dispose can change it.
			dispose();
		}
		if (getStatus(false, null).isOK()) {
			// without clearing, only the site property files are removed
			if (!mustClear) {
				// Only the main site property entries are removed here; all other entries stay.
				m_arcHandler.deleteFiles(RepositoryFileBasedSiteProperties.REP_MAIN_SITE_PROPERTY_FILES);
			} else if (!m_arcHandler.delete()) {
				// A failed whole-archive delete is recorded as an access error on the repository
				// status.
				setStatus(new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, this));
			}
		}
		return getStatus(false, null);
	}

	@Override
	public IStatus clear() {
    if (getStatus(false, null).isOK()) {
      // Deletes every entry except the main site property files, so the archive still reads as a
      // repository, and then runs the base clear.
      Set files = m_arcHandler.getFileNames();
      files.removeAll(RepositoryFileBasedSiteProperties.REP_MAIN_SITE_PROPERTY_FILES);
      m_arcHandler.deleteFiles(files);
    }
    return super.clear();
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Each call returns a new ArcRepositoryAdapter, while asking for ZipRepository returns
		// this instance.
		if (adapter == ArcRepositoryAdapter.class) {
			return new ArcRepositoryAdapter(this);
		}
		if (adapter == ZipRepository.class) {
			return this;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * initializeRepository and isRepInfoMatchingRepositoryObject read the extension through this
	 * method, so an override changes which names they treat as archives.
	 */
	public String getDotFileExt() {
		return CicConstants.getZipFileDotExt();
	}

  @Override
  public boolean containsP2Repository(IProgressMonitor monitor) {
    // A p2 repository counts as present when the archive has an entry at the layout's p2 file
    // path.
    return getArcHandler().containsFile(getLP().getRelativeP2FilePath().toString());
  }

  @Override
  protected IStatus doDeleteP2Repository(IProgressMonitor monitor) {
    // A read-only repository gives 6074. A failure to open or delete, or an IOException, leaves
    // the value null and gives 6073.
    IStatus return_value = null;
    if (isWritable()) {
      try {
        if (getArcHandler().openToAddOrDeleteFiles() && getArcHandler().deleteFile(getLP().getRelativeP2FilePath().toString())) {
          getArcHandler().close();
          return_value = Status.OK_STATUS;
        }
      } catch (IOException e) {
        ExceptionUtil.debugLogIOException(e);
      }
    } else {
      return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteP2RepositoryReadOnly, this, 6074, log);
    }
    if (return_value == null) {
      return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteP2Repository, this, 6073, log);
    }
    return return_value;
  }

  @Override
  protected IStatus doImportP2Repository(File sourceP2RepositoryFile, IProgressMonitor monitor) {
    IStatus return_value = null;
    // A null source file, a closed repository, or no metadata storage leaves the value null and
    // gives 6072. The missing file gives 6070 and a read-only repository gives 6071.
    if (sourceP2RepositoryFile != null && isOpen() && canStoreMetadata()) {
      if (isWritable()) {
        if (sourceP2RepositoryFile.exists()) {
          try {
            if (getArcHandler().openToAddOrDeleteFiles()) {
              // The steps start the entry, stream the file, complete the entry and close, in that
              // order; close follows completeAddingFile.
              ZipOutputStream zout = getArcHandler().startAddingFile(getLP().getRelativeP2FilePath().toString());
              FileUtil.copyFileToStream(sourceP2RepositoryFile, zout, false, monitor);
              getArcHandler().completeAddingFile();
              getArcHandler().close();
              return_value = Status.OK_STATUS;
            }
          } catch (IOException e) {
            return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2Repository, this, 6072, log, e);
          }
        } else {
          return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2RepositoryIsMissing, this, 6070, log);
        }
      } else {
        return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2RepositoryReadOnly, this, 6071, log);
      }
    }
    if (return_value == null) {
      return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantImportP2Repository, this, 6072, log);
    }
    return return_value;
  }

  @Override
  public IStatus exportP2Repository(File destinationFile, IProgressMonitor monitor) {
    // Exports from the same handler that serves reads.
    return exportZippedP2Repository(getArcHandler(), destinationFile);
  }

  @Override
  public String[] getNLSFileList() {
    List return_value = new ArrayList();
    // Each entry is reduced to its next segment after the NLS folder, and only names ending in
    // ".properties" are kept; entries with no such segment give null and are skipped.
    ICicLocation subPath = getLP().getRelativeTopNLSDirPath();
    for (Iterator iterator = getArcHandler().getFileNames().iterator(); iterator.hasNext();) {
      ICicLocation loc = new CicFileLocation((String) iterator.next());
      String file = loc.getNextSegment(subPath);
      if (file != null && file.endsWith(".properties")) { //$NON-NLS-1$
        return_value.add(file);
      }
    }
    return (String[]) return_value.toArray(new String[return_value.size()]);
  }

  @Override
  protected IStatus doAddNLSFile(String fileName, InputStream source) throws IOException {
    ICicLocation contentFolderPath = getLP().getRelativeTopNLSDirPath();
    // When the handler cannot be opened, nothing is written, yet OK is still returned.
    if (m_arcHandler.openToAddOrDeleteFiles()) {
      ZipOutputStream zout = m_arcHandler.startAddingFile(contentFolderPath.append(fileName).toString());
      try {
        byte[] buf = new byte[1024];
        int num;
        // Copies in 1024-byte chunks until read returns -1. The finally block completes the entry
        // and closes the handler even when a read throws.
        while ((num = source.read(buf, 0, 1024)) != -1) {
          zout.write(buf, 0, num);
        }
      } finally {
        m_arcHandler.completeAddingFile();
        m_arcHandler.close();
      }
    }
    return Status.OK_STATUS;
  }

  @Override
  protected IStatus doDeleteNLSFile(String fileName) {
    IStatus return_value = null;
    // A read-only repository gives 6081, and a deleteFile that returns false gives 6080.
    if (isWritable()) {
      String fileToDelete = getLP().getRelativeTopNLSDirPath().append(fileName).toString();
      if (getArcHandler().deleteFile(fileToDelete)) {
        return_value = Status.OK_STATUS;
      }
    } else {
    	return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteNLFileReadOnly, fileName, this, 6081, log);
    }
    if (return_value == null) {
    	return_value = RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteNLFile, fileName, this, 6080, log);
    }
    return return_value;
  }
}
