/*
 * Downloads one file's content to a local destination through TransferUtils with no download
 * session, turning failures into ERROR statuses, and decides whether a location should be cached.
 * The shared instance built by the private constructor never forces caching, while instances from
 * the public constructor can force caching for every location.
 */
package com.ibm.cic.common.core.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.IStatusCodes;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloader;
import com.ibm.cic.common.downloads.IFileContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 *  A default IDownloader for downloading files.
 */
public class DefaultDownloader implements IDownloader, IStatusCodes {

	private static final DefaultDownloader INSTANCE = new DefaultDownloader();
	private final static Logger log = Logger.getLogger(DefaultDownloader.class);

	private DefaultDownloader(){
    }

	/**
	 * Set only by the public constructor; the shared INSTANCE keeps the default false.
	 */
	private boolean m_cachingRequested = false;
	public DefaultDownloader(boolean cachingRequested){
		m_cachingRequested = cachingRequested;
	}

    public static DefaultDownloader getINSTANCE() {
        return INSTANCE;
    }

    /**
     *  @see com.ibm.cic.common.downloads.IDownloader#downloadToFile(IFileContentInfo, File, IProgressMonitor)
     */
    public IStatus downloadToFile(IFileContentInfo sourceContentInfo, File destination, IProgressMonitor pm)  {
    	// The start/stop pair brackets the whole call; the catch below turns every Exception from
    	// the transfer into a status, so log.stop is reached once the try is entered.
    	log.start(log.debug("downloadToFile(|{0}|->|{1}|)", //$NON-NLS-1$
    			sourceContentInfo.getFileLocation().toString(), destination.getAbsolutePath()));

        // One unit of work, handed entirely to the single transfer through pmon.next().
        SplitProgressMonitor pmon = new SplitProgressMonitor(pm, 1);
        IDownloadSession session = IDownloadSession.NO_SESSION;

        IStatus returnValue;
        try {
			returnValue = TransferUtils.download(session, sourceContentInfo.getFileLocation(), destination, sourceContentInfo, pmon.next());
			// A content-not-found result is replaced by an ERROR with the fixed code 6251 and a
			// message naming the remote location; other statuses are returned unchanged.
			if(StatusCodes.isContentNotFound(returnValue)){
				ICicLocation remoteLocation = sourceContentInfo.getFileLocation();
				String msg = NLS.bind(Messages.Downloader_File_Does_Not_Exist, remoteLocation.toString());
				log.debug(msg);
				returnValue = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 6251, msg, null);
			}
		} catch (Exception e) {
			// Exceptions become an ERROR with code 0 and an empty message, keeping the cause only
			// as the status exception.
			returnValue = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, "", e); //$NON-NLS-1$
		}
		log.stop();
		return returnValue;
    }

	public boolean locationShouldBeCached(ICicLocation location) {
		if (m_cachingRequested)
			return true;
			
		// Without forced caching, only locations whose string form FileURLUtil accepts as a URL
		// string are cached.
		return FileURLUtil.isURLString(location.toString(), false);
	}
}
