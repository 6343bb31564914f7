/*
 * A File that also keeps a RandomAccessFile open on its path and may hold a FileLock over the
 * whole file. The caller constructs it, passes it through lockCloseIfFails, uses seek, setLength
 * and the output stream, and finally calls close. close releases the lock before closing the file.
 * The lock is shared for read-only files and exclusive otherwise, and it is taken only when
 * useLock is set.
 */
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A file opened for random access under an advisory lock, so that cooperating processes do not
 * read it while another one rewrites it: a shared lock for reading, an exclusive one for writing.
 * The lock is taken by {@link #lockCloseIfFails(AdvisoryLockedFile)} and released by
 * {@link #close()}.
 */
@SuppressWarnings("serial")
public class AdvisoryLockedFile extends File {

	private final boolean forReadingOnly;
	private final boolean useLock;
	/**
	 * Set to null by close, which is how a second close is recognized.
	 */
	private RandomAccessFile raf;
	/**
	 * Null until lock() acquires it, and stays null when locking is off.
	 */
	private FileLock lock = null;

	/**
	 * Opens the file; a file opened for writing is created if it is missing.
	 * 
	 * @param forReadingOnly whether the file is only read
	 * @param useLock whether the lock is taken at all
	 * @throws IOException if the file cannot be opened
	 */
	public AdvisoryLockedFile(File file, boolean forReadingOnly, boolean useLock) throws IOException {
		super(file.getPath());
		this.forReadingOnly = forReadingOnly;
		this.useLock = useLock;
		// Mode "r" fails if the file is missing, while "rw" creates it.
		this.raf = new RandomAccessFile(file, forReadingOnly ? "r" : "rw"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Takes the lock of the file, if it uses one, waiting until it is free. If that fails, the
	 * file is closed before the exception is passed on.
	 * 
	 * @return the file
	 */
	public static AdvisoryLockedFile lockCloseIfFails(AdvisoryLockedFile file) throws IOException {
		// The flag records success, so the finally block closes the file only when locking threw;
		// on success the caller owns the open file.
		boolean locked = false;
		try {
			file.lock();
			locked = true;
		} finally {
			if (!locked) {
				file.close();
			}
		}
		return file;
	}

	private void lock() throws IOException {
		if (useLock && lock == null) {
			// The range from 0 to Long.MAX_VALUE also covers bytes written later, and the third
			// argument makes the lock shared when only reading; FileChannel.lock blocks until the
			// lock is free, and a second call does nothing.
			lock = raf.getChannel().lock(0L, Long.MAX_VALUE, forReadingOnly);
		}
	}

	/**
	 * @return the path of the file, for messages
	 */
	public String getLocation() {
		return getPath();
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	public long getFilePointer() throws IOException {
		return raf.getFilePointer();
	}

	public void setLength(long newLength) throws IOException {
		raf.setLength(newLength);
	}

	public FileDescriptor getFD() throws IOException {
		return raf.getFD();
	}

	/**
	 * @return a stream writing into the file from its current position; closing the stream
	 *         leaves the file open, {@link #close()} closes it
	 */
	public OutputStream getOutputStream() {
		// Writes go straight to raf and advance its shared file pointer, so a seek also moves
		// where the stream writes next.
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				raf.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				raf.write(b, off, len);
			}
		};
	}

	/**
	 * Releases the lock and closes the file. Closing it again does nothing.
	 */
	public void close() throws IOException {
		if (raf == null) {
			return;
		}
		try {
			if (lock != null && lock.isValid()) {
				lock.release();
			}
		} finally {
			// The fields are cleared and the file closed even when release throws, so the file is
			// not left open.
			lock = null;
			RandomAccessFile f = raf;
			raf = null;
			f.close();
		}
	}
}
