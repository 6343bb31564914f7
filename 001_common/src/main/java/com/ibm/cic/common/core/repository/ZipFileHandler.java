/*
 * Reads and rewrites a zip archive that is either given as a file or fetched lazily through the
 * repository pool's file cache. Reads open the archive afresh each time, except that entry names
 * stay cached until the next commit. Writes are batched: openToAddOrDeleteFiles and close nest by
 * a counter, new entries stream into a sibling temp file, and names to drop collect in a delete
 * list. The outermost close appends the surviving old entries and swaps the temp file in for the
 * archive.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryPool;
import com.ibm.cic.common.core.internal.utils.CicParserUtils;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.downloads.IDownloader;
import com.ibm.cic.common.downloads.IFileContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ZipFileHandler implements IZipFileHandler {

    IFileContentInfo m_zipFileContentInfo;
    IDownloader m_downloader;
    File m_zipFile; 
    /**
     * Temp archive for the current write session, named when the depth goes from 0 to 1. It only
     * exists on disk once the first entry is written.
     */
    File m_currentOutputFile = null;
    ZipOutputStream m_currentOutputStream = null;
    /**
     * Nesting depth of write sessions; only the close that brings it back to 0 commits.
     */
    int m_writeOpenCount = 0;
    /**
     * Names whose old entries are left out at commit, cleared after each commit attempt.
     */
    Set m_currentDeleteFileList = null;
    Set m_fileNames = null;
    
    private static final Logger log = Logger.getLogger(ZipFileHandler.class);
	
    /**
     * With content info and a downloader, getFile resolves the archive file on first use.
     */
    public ZipFileHandler(IFileContentInfo fileInfo, IDownloader downloader) throws Exception{
		m_zipFileContentInfo = fileInfo;
		m_downloader = downloader;
	}

public ZipFileHandler(File file){
		m_zipFile = file;
	}
	

    public String toString() {
        StringBuilder sb = new StringBuilder("Zip:'");
        sb.append((exists()?getFile().getName():"null"));
        sb.append("' '");
        sb.append(getFile());
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Needs an open session, since before openToAddOrDeleteFiles no temp file is named and
     * getCurrentOutputStream yields null. The name also goes on the delete list through a nested
     * open and close, for example from depth 1 to 2 and back to 1, which commits nothing but keeps
     * the old entry of that name out of the copy.
     */
    public ZipOutputStream startAddingFile(String fileName) throws IOException {
		ZipEntry zeDest = new ZipEntry(fileName);
		getCurrentOutputStream().putNextEntry(zeDest);
		deleteFile(fileName);
		return m_currentOutputStream;
	}

	public void completeAddingFile() throws IOException {
		m_currentOutputStream.closeEntry();
	}
	
	/**
	 * Always returns true; only the first open of a session names the temp file.
	 */
	public boolean openToAddOrDeleteFiles() {
		if (m_writeOpenCount == 0)
			m_currentOutputFile = getTempFile();
		m_writeOpenCount++;
		return true;
				
	}
	
	/**
	 * An empty set returns true with no work done. Otherwise the given set itself, not a copy,
	 * becomes the delete list when none is pending. Outside a session the open/close pair commits
	 * at once; inside one, the names wait for the final close.
	 */
	public boolean deleteFiles(Set fileNames) {
		boolean return_value = true;
		if (!fileNames.isEmpty()){
			if (m_currentDeleteFileList == null)
				m_currentDeleteFileList = fileNames;
			else
				m_currentDeleteFileList.addAll(fileNames);
			return_value = openToAddOrDeleteFiles();
			if (return_value)
				return_value = close();
		}
		
		return return_value;
	}

	/**
	 * Outside a session, each call rewrites the whole archive once.
	 */
	public boolean deleteFile(String fileName) {
		if (m_currentDeleteFileList == null) m_currentDeleteFileList = new HashSet();
		m_currentDeleteFileList.add(fileName);
		boolean return_value = openToAddOrDeleteFiles();
		if (return_value)
			return_value = close();
		return return_value;
	}

	public boolean containsFile(String fileName) {
		return getFileNames().contains(fileName);
	}

	public String getName() throws IOException {
		return getFile().getCanonicalPath();
	}

	/**
	 * When no file is set or it no longer exists, and content info is present, the file is fetched
	 * through the pool's file cache. Exceptions there are ignored, so the result may be null or a
	 * missing file.
	 */
	public File getFile() {
		if (m_zipFile == null || !m_zipFile.exists()){
			if (m_zipFileContentInfo != null){
				try {
					m_zipFile = RepositoryPool.getDefault().getFileCacheManager().getFile(m_zipFileContentInfo, false, false, m_downloader, null);
				} catch (Exception e) {				
					
				}
			}
		}
		return m_zipFile;
	}

	public int size() {
		return getFileNames().size();
	}

	public boolean delete() {
		return FileUtil.delete(getFile());
	}

	/**
	 * A missing or empty archive gives an empty set. A format or I/O error logs a warning and
	 * leaves whatever names were already gathered in the cache.
	 */
	public Set getFileNames() {
		if (m_fileNames == null){
			m_fileNames = new HashSet();
			if (exists() && getFile().length() > 0){
				try {
					ZipFile zf = new ZipFile(getFile());	
					for (Enumeration names = zf.entries(); names.hasMoreElements(); ){
						ZipEntry entry = (ZipEntry) names.nextElement();
						m_fileNames.add(entry.getName());
					}
					zf.close();
				} catch (ZipException e) {
					log.warning(Messages.ZipFileHandler_FormatProblem, getFile().getName());
				} catch (IOException e) {
						log.warning(Messages.ZipFileHandler_IOProblem, getFile().getName());
				}				
			}
		}
		return m_fileNames;
	}

	/**
	 * An inner close only lowers the depth and returns true.
	 */
	public boolean close() {
		boolean return_value = true;
		m_writeOpenCount--;
		if (m_writeOpenCount == 0 && m_currentOutputFile != null){
			// New entries are already in the output stream. Old entries are appended after them,
			// minus the delete list, so a replaced name keeps only its new content. A failed copy
			// or close leaves the original in place, drops the incomplete temp file and returns
			// false.
			return_value = copyCurrentToTmp(m_currentDeleteFileList);
			m_currentDeleteFileList = null;
			try {
				closeCurrentOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				return_value = false;
			}
			if (return_value){
				// The original is moved aside before the rename and put back if the rename fails,
				// so the archive is kept and false is returned. With no temp file (no entry left)
				// the original is deleted.
				File file = getFile();
				if (m_currentOutputFile.exists()){
					File aside = getTempFile();
					file.renameTo(aside);
					return_value = m_currentOutputFile.renameTo(file);
					if (return_value)
						FileUtil.delete(aside);
					else
						aside.renameTo(file);
				} else
					FileUtil.delete(file);
				// A successful commit drops the cached names so they are reread on next use.
				m_fileNames = null;
			} else
				FileUtil.delete(m_currentOutputFile);
			m_currentOutputFile = null;
		}
		
		return return_value;
	}

	/**
	 * A missing entry gives an ERROR with code 6251 and an I/O error gives one with code 0. A
	 * failure while closing the archive is reported only when nothing failed before it.
	 */
	public IStatus export(String fileName, File destination) {
		IStatus return_value = Status.OK_STATUS;
		ZipFile zfi = null;
		try{
			zfi = new ZipFile(getName());
			ZipEntry entry = zfi.getEntry(fileName);
			if (entry != null){
			    boolean syncOnClose = true;
				FileUtil.copyStream(
                        entry.getSize(),
                        zfi.getInputStream(entry),
                        destination,
                        syncOnClose, null);
			} else{
				String msg = NLS.bind(Messages.Downloader_File_Does_Not_Exist, fileName);
				log.debug(msg);
				return_value = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 6251, msg, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return_value = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, "", e); //$NON-NLS-1$
		} finally {
			if (zfi != null)
				try {
					zfi.close();
				} catch (IOException e1) {
					if (return_value.isOK()){
						e1.printStackTrace();
						return_value = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, "", e1); //$NON-NLS-1$
					}
				}
		}
		
		return return_value;
	}

	/**
	 * Only the name and data of each kept entry are carried over, not other entry fields such as
	 * its time. With no archive on disk it returns true having copied nothing. It returns false
	 * when the archive cannot be opened or copying hits an I/O error.
	 */
	private boolean copyCurrentToTmp(Set excluded) {
		boolean return_value = true;
		if (exists()){
			ZipInputStream zis = openReadStream(getFile());
			if (zis == null)
				return false;
			byte[] dataBuf = new byte[1024];
			try {
				int size;
				ZipEntry zeSource;
				while (( zeSource = zis.getNextEntry() ) != null ){
					ZipEntry zeDest = new ZipEntry(zeSource.getName());
					if (excluded == null || !excluded.contains(zeDest.getName())){
						getCurrentOutputStream().putNextEntry(zeDest);
						while((size = zis.read(dataBuf, 0, dataBuf.length)) != -1){
							m_currentOutputStream.write(dataBuf, 0, size);
						}
						completeAddingFile();						
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return_value = false;
			} finally {
				if (zis != null)
					try {
						zis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return return_value;
	}

	/**
	 * Tries the archive name with 0 to 9999 appended, in the same directory, for example repo.zip0
	 * and then repo.zip1. It returns the first name not taken, or null if all are taken.
	 */
	private File getTempFile() {

		File return_value = null;
		for (int i = 0; i < 10000 && return_value == null; i++){
			return_value = new File(getFile().getParentFile(), getFile().getName() + i);
			if (return_value.exists())
				return_value = null;
		}
		
		return return_value;
	}

	/**
	 * The stream is created on the first entry, so a session that writes none leaves no temp file
	 * for close to find.
	 */
	private ZipOutputStream getCurrentOutputStream() throws IOException {
		if (m_currentOutputStream == null){
			if (m_currentOutputFile != null){
				m_currentOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(m_currentOutputFile)));
			}
		}
		return m_currentOutputStream;
	}

	/**
	 * The field is cleared even if close throws, so the next session opens a new stream.
	 */
	private void closeCurrentOutputStream() throws IOException {
		if (m_currentOutputStream != null){
			try {
				m_currentOutputStream.close();
			} finally {
				m_currentOutputStream = null;
			}
		}
	}
	
	private ZipInputStream openReadStream(File file){
		ZipInputStream return_value = null;
		try {
			return_value = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return return_value;
	}

	public void dispose() {//NOOP		
	}

	/**
	 * Parses the entry labelled as entry@archivepath. Returns null when the archive or entry is
	 * missing or on an I/O error.
	 */
	public IContent getIContentElement(String internalFileName) {
		IContent return_value = null;
		
		try{
			if (exists()){
				ZipFile zfi = new ZipFile(getFile());
				ZipEntry ze = zfi.getEntry(internalFileName);
				if (ze != null){
					InputStream input = zfi.getInputStream(ze);
					if (input != null){
						input = new BufferedInputStream(input);
					}
					return_value = CicParserUtils.getObjectFromStream(
							input, 
							internalFileName + '@' + getFile().toString(),
							false
							);
				}
				zfi.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return return_value;
	}

	public InputStream getInputStream(String relativePath) throws IOException {
		// An absent entry gives null, as IRepository.getInputStream promises. The entry is copied
		// into memory using its declared size, cast to int.
		ZipFile zfi = new ZipFile(getFile());
		try{
			if (zfi.getEntry(relativePath) == null)
				return null;
			InputStream entryStream = zfi.getInputStream(zfi
					.getEntry(relativePath));
			// copied into memory so the zip file can be closed before returning
			return FileUtil.transferStreamToByteArrayInputStream(entryStream,
					(int) zfi.getEntry(relativePath).getSize());
		}finally{
			zfi.close();			
		}
	}

	public boolean exists() {
		File f = getFile();
		if (f != null && f.isFile()){
			return true;
		}
		return false;
	}

	/**
	 * Inside an outer session the close here only lowers the depth, so true then means the entry
	 * was written, not that the archive was rewritten.
	 */
	public synchronized boolean addFile(String targetFilePath, File fileToAdd)
			throws IOException {
		boolean return_value = false;
		// openToAddOrDeleteFiles always succeeds. This method streams the file into a new entry
		// and commits it through the matching close(), which is reached even when reading the
		// file throws.
		if (openToAddOrDeleteFiles()) {
			try {
				InputStream ins = new FileInputStream(fileToAdd);
				try {
					this.startAddingFile(targetFilePath.toString());
					try {
						FileUtil.transferStreams(ins, false, m_currentOutputStream,
                            false);
					} finally {
						completeAddingFile();
					}
				} finally {
					ins.close();
				}
			} finally {
				return_value = close();
			}
		}

		return return_value;
	}
}
