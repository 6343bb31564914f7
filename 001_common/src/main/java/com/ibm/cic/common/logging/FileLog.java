/*
 * Keeps an XML log file on top of StreamLog. open sets the output stream and writes the XML head,
 * and closeFile writes the matching tail and closes the stream. The open flag records a head
 * written without its tail, so each file gets its tail exactly once. The public methods are
 * synchronized, so the file can't change while an entry is being formatted.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.osgi.util.NLS;

/**
 * Writes the log entries to an XML file (see {@link XMLFormatter}) in the log directory. A new
 * file, named after the time, is started in each directory given; the file is complete XML once
 * the log is closed or the directory changes.
 */
public class FileLog extends StreamLog {

	private static final String EXTENSION = "xml"; //$NON-NLS-1$

	/**
	 * Fixed at construction, so every file this log creates, in any directory, is named after the
	 * same start time.
	 */
	private final long startTime = System.currentTimeMillis();

	private final XMLFormatter formatter = new XMLFormatter(startTime);

	/** Current or last log file. */
	private File file = null;

	private boolean open = false;

	/**
	 * A log that writes nothing until a directory is set.
	 */
	public FileLog() {
		// directory set later
	}

	/**
	 * A log that writes to the given (new) file.
	 */
	FileLog(File file) {
		open(file);
	}

	/**
	 * @return the current log file, or the last one, or null
	 */
	public synchronized File getFile() {
		return file;
	}

	/**
	 * Finish the current file and start a new one in the directory.
	 */
	public synchronized void setDirectory(File dir) {
		// Setting the current directory again keeps the open file, so no second file or extra head
		// is started.
		if (open && dir.equals(file.getParentFile())) {
			return;
		}
		closeFile();
		File newFile = LogUtil.createLogFile(dir, startTime, EXTENSION);
		// If no file can be created, the log stays closed and writes nothing until another
		// directory is set.
		if (newFile != null) {
			open(newFile);
		}
	}

	/**
	 * Finish the current file; nothing is written until a directory is set again.
	 */
	public synchronized void resetDirectory() {
		closeFile();
	}

	private void open(File newFile) {
		file = newFile;
		try {
			setOutputStream(new FileOutputStream(newFile));
			// open is set as soon as the stream exists, so closeFile writes the tail even if
			// writing the head goes wrong.
			open = true;
			write(formatter.getHead(null, getEncoding()));
		} catch (IOException e) {
			// A file that cannot be opened is reported, not thrown; file still names it, so
			// getFile returns it.
			LogManager.reportError(NLS.bind(Messages.FileLog_Error_Writing, newFile, e));
		}
	}

	private void closeFile() {
		if (open) {
			write(formatter.getTail());
			open = false;
		}
		// The stream is closed even when no file was open.
		super.close();
	}

	public synchronized String format(LogEntry entry) {
		return formatter.format(entry);
	}

	public synchronized void close() {
		closeFile();
	}

	public String toString() {
		File f = getFile();
		return f == null ? "" : f.getAbsolutePath(); //$NON-NLS-1$
	}
}
