package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * Reads and edits a single zip file. Entries are added with startAddingFile followed by
 * completeAddingFile, and dispose is called after close.
 */
public interface IZipFileHandler {
	/**
	 * Opens the file, creating it if it does not exist yet.
	 * 
	 * @throws IOException
	 */
	public boolean openToAddOrDeleteFiles() throws IOException;

	/*
	 * This can be used to instead directly access the output stream
	 */
	public ZipOutputStream startAddingFile(String entryName) throws IOException;

	/*
	 * Complete the adding of a file started via startAddingFile. This closes the entry on the
	 * outstream
	 */
	public void completeAddingFile() throws IOException;

	/*
	 * Deletes the given list of files from the zip, if file(s) exist in the zip.
	 */
	public boolean deleteFiles(Set files);

	/*
	 * Delete the file entry from the zip
	 */
	public boolean deleteFile(String fileName);

	/*
	 * Returns true if a file entry with this name exists in the zip.
	 */
	public boolean containsFile(String fileName);

	/*
	 * return file name
	 */
	public String getName() throws IOException;

	/**
	 * Returns the zip file on disk.
	 */
	public File getFile();

	/**
	 * Returns the number of entries in the zip.
	 */
	public int size();

	/**
	 * Deletes the zip file itself.
	 */
	public boolean delete();

	/**
	 * Returns the names of the entries in the zip.
	 */
	public Set getFileNames();

	/*
	 * Returns true if the zip file was closed
	 */
	boolean close();

	/*
	 * returns an inputstream for the given fileName
	 */
	public InputStream getInputStream(String fileName) throws IOException;

	/**
	 * Returns the content element for the named entry.
	 */
	public IContent getIContentElement(String fileName);

	/*
	 * Export a file entry from the zip to another zip
	 */
	public IStatus export(String fileMatch, File target);

	/**
	 * Should be called after the file is closed
	 */
	public void dispose();

	/**
	 * Tells whether the zip file exists.
	 */
	public boolean exists();

	/**
	 * Adds a local file to the zip under the given entry name.
	 */
	public boolean addFile(String inPathName, File localFile) throws FileNotFoundException, IOException;
}
