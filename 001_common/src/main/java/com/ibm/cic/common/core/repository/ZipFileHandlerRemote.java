/*
 * Gives read-only access to a zip archive at a URL by downloading it once, in the constructor,
 * into a temporary local file, then passing every read request to a ZipFileHandler that wraps that
 * copy. Methods that would add or delete entries, or create the archive, do nothing and report
 * failure with false or null. The temporary copy is removed by dispose, by finalize, or at JVM
 * exit, whichever comes first.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.downloads.TransferUtils;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

public class ZipFileHandlerRemote implements IZipFileHandler {
	private URL m_remoteZipFile;
	private File m_tempLocalFile;
	ZipFileHandler m_tempLocalFileHandler;


	public ZipFileHandlerRemote( URL remoteFile ) {
		m_remoteZipFile = remoteFile;
		try {
			// The empty suffix gives the temporary file no extension; the file exists and is empty
			// until the download fills it.
			m_tempLocalFile = File.createTempFile("ZipFileHandlerRemote", ""); //$NON-NLS-1$ //$NON-NLS-2$
			m_tempLocalFile.deleteOnExit();
		} catch ( IOException e2 ) {
			e2.printStackTrace();
		}
		// The download happens only when the URL validates; otherwise the local handler wraps the
		// still-empty temporary file.
		if (TransferUtils.validURL(m_remoteZipFile, null)) {
			TransferUtils.download(m_remoteZipFile, m_tempLocalFile.toString(), null);
		}
		m_tempLocalFileHandler = new ZipFileHandler(m_tempLocalFile);
	}

	ZipOutputStream m_currentOutputStream = null;
	ZipInputStream m_currentInputStream = null;
	Set m_currentDeleteFileList = null;
		
	/**
	 * Entries cannot be added or removed through this handler, so this and the other write methods
	 * report failure instead of opening a stream.
	 */
	public boolean openToAddOrDeleteFiles() throws IOException {
		return false;
	}
	
	public ZipOutputStream startAddingFile(String fileName) throws IOException {
		return null;
	}
	
	public void completeAddingFile() throws IOException {
		return;
	}

	File m_currentOutputFile = null;

	public boolean deleteFiles(Set fileNames) {
		return false;
	}

	public boolean deleteFile(String fileName) {
		return false;
	}

	public String getName() throws IOException {
		return m_tempLocalFileHandler.getName();
	}

	public File getFile() {
		return m_tempLocalFileHandler.getFile();
	}
	
	public boolean openToCreate() throws IOException {
		return false;
	}
	
	public int size() {
		return m_tempLocalFileHandler.size();
	}
	
	public boolean delete() {
		return true;
	}

	public boolean addFile(String inPathName, File localFile) {
		return false;
	}

	public boolean exists() {
		return m_tempLocalFileHandler.exists();
	}

	public boolean containsFile(String fileName) {
		return m_tempLocalFileHandler.containsFile(fileName);
	}
	
	public Set getFileNames() {
		return m_tempLocalFileHandler.getFileNames();
	}
	
	public boolean close() {
		return m_tempLocalFileHandler.close();
	}
	
	public IStatus export(String fileName, File destination) {
		return m_tempLocalFileHandler.export(fileName, destination);
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		// This runs if dispose was never called, so the local copy does not linger until JVM exit.
		if (m_tempLocalFile != null && m_tempLocalFile.exists()){
			m_tempLocalFile.delete();
		}
	}

	public IContent getIContentElement(String internalFileName) {
		return m_tempLocalFileHandler.getIContentElement(internalFileName);
	}
	
	public InputStream getInputStream(String relativePath) throws IOException {
		return m_tempLocalFileHandler.getInputStream(relativePath);
	}

	/**
	 * The local copy is deleted before the wrapped handler is disposed.
	 */
	public void dispose() {
		if (m_tempLocalFile != null) {
			FileUtil.delete(m_tempLocalFile);
		}
		if (m_tempLocalFileHandler != null) {
			m_tempLocalFileHandler.dispose();
		}
	}
}
