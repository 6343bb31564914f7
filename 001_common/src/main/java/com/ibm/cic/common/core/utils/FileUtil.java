/*
 * Collects static file helpers: copying, moving and deleting files and trees, stream transfers,
 * and checks on directories before writing. Most copies go either through PPFileUtil's policy or
 * through the channel and stream loops here, which share DEFAULT_BUFFER_SIZE and a cancellation
 * check on ITransferMonitor. Failures reach the caller either as IOExceptions or as IStatus values
 * from Statuses, depending on the method. The nested output-stream classes and the
 * temp-file-then-rename writer are built on the same rename and close helpers.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * File and stream utilities: copying, moving and deleting files and directory trees, and
 * checking directories before they are written to. Platform differences are left to
 * {@link PPFileUtil}.
 */
public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * Passed to the copyFile methods that take it: whether a file is copied through a
	 * FileChannel transfer (true) or through a stream.
	 */
	public static final boolean DEFAULT_CHANNEL_TRANSFER = true;

	/**
	 * The 64 KiB size is used for stream buffers, channel transfer chunks and the initial size of
	 * in-memory copies.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

	/**
	 * A writer that drops everything written to it.
	 */
	public static final Writer NULL_WRITER = new Writer() {
		@Override
		public void write(char[] cbuf, int off, int len) {
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	/**
	 * A file output stream that forces its content to the disk when it is closed.
	 */
	public static class SyncOnCloseFileOutputStream extends FileOutputStream {
		/**
		 * Makes close idempotent, so a second close does not call sync on a descriptor that has
		 * already been closed.
		 */
		private boolean closed = false;

		public SyncOnCloseFileOutputStream(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public void close() throws IOException {
			if (!closed) {
				closed = true;
				try {
					// Java buffers are flushed before the OS is asked to sync. The finally clause
					// still closes the file when sync fails, and the sync failure propagates.
					flush();
					getFD().sync();
				} finally {
					super.close();
				}
			}
		}
	}

	/**
	 * A file output stream that is closed only by an explicit close(), never by the garbage
	 * collector, so close() is the one place where a subclass finishes its work.
	 */
	public static class NoFinalizeCloseFileOutputStream extends FileOutputStream {
		public NoFinalizeCloseFileOutputStream(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public void close() throws IOException {
			super.close();
		}
	}

	/**
	 * Replaces a file only once its new content is completely written: the content goes into a
	 * temporary file beside it, which is then renamed over the file. If writing fails, the file
	 * keeps its old content.
	 */
	public static abstract class SafeUpdate {
		private final File file;

		public SafeUpdate(File file) {
			this.file = file;
		}

		/**
		 * Writes the new content. The stream may be closed here; it is closed afterwards in any
		 * case.
		 */
		public abstract void write(FileOutputStream stream) throws IOException;

		public void write() throws IOException {
			// The parent of the canonical file is used, so the temp file lands in the directory
			// where the real target lives, even when file is reached through a link. Keeping both
			// in one directory lets the rename stay on one file system.
			File dir = getCanonicalFile(file).getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				throw new IOException(NLS.bind(Messages.FileUtil_Failed_To_Create_Directory, dir));
			}
			// With a null suffix the temp name ends in ".tmp", for example "data.xml.new123.tmp".
			// The prefix always has at least the four characters of ".new", which meets
			// createTempFile's minimum of three.
			File temp = File.createTempFile(file.getName() + ".new", null, dir); //$NON-NLS-1$
			boolean done = false;
			try {
				FileOutputStream stream = new FileOutputStream(temp);
				try {
					write(stream);
				} finally {
					// The stream is closed before the rename, so all content has reached the temp
					// file and no open handle remains on it.
					stream.close();
				}
				// With overwrite true, an existing regular file is replaced through Files.move.
				renameTo(temp, file, true);
				done = true;
			} finally {
				// done is set only after the rename succeeds, so any exception, from write or from
				// the rename, removes the temp file and leaves the target untouched.
				if (!done) {
					temp.delete();
				}
			}
		}
	}

	/**
	 * Closes the stream, reader or writer, if there is one, ignoring a failure to close it.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				log.debug(e);
			}
		}
	}

	/**
	 * Forces the content written to the file descriptor to the disk.
	 */
	public static void fdSync(FileDescriptor fd) throws SyncFailedException {
		fd.sync();
	}

	/**
	 * @return the canonical file, or the absolute file if the canonical one cannot be found
	 */
	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * @return the canonical path, or the absolute path if the canonical one cannot be found
	 */
	public static String getCanonicalPath(File file) {
		return getCanonicalFile(file).getPath();
	}

	/**
	 * @return the canonical path of the path, or its absolute path if the canonical one cannot be
	 *         found
	 */
	public static String getCanonicalPath(String path) {
		return getCanonicalPath(new File(path));
	}

	/**
	 * Creates the directory and its missing parents.
	 * 
	 * @return OK, or an error if the directory does not exist afterwards
	 */
	public static IStatus makeDirectories(File dir) {
		// mkdirs also returns false when another process created the directory at the same moment;
		// the second isDirectory check counts that as success.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			return Statuses.ERROR.get(Messages.FileUtil_Failed_To_Create_Directory, dir);
		}
		return ICicStatus.OK_STATUS;
	}

	/**
	 * Creates the directory a file is to be written into, if it is missing.
	 */
	public static void ensureDestinationDirectory(File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			ensureDirectory(dir);
		}
	}

	/**
	 * Creates the directory and its missing parents, if it is missing.
	 */
	public static void ensureDirectory(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}

	/**
	 * Checks that the directory exists and can be written. The logging set-up calls this (through
	 * TempUtil) from class initialisers, so it does not use the platform policy: picking one
	 * initialises CicCommonSettings, which runs a process through a PlatformUtils not yet ready.
	 * 
	 * @return OK, or an error naming what is wrong
	 */
	public static IStatus checkDirectoryExistsAndWritable(File dir) {
		// The checks run in order, so the error names the first problem found: missing, then not a
		// directory, then read-only.
		if (!dir.exists()) {
			return Statuses.ERROR.get(Messages.FileUtil_Directory_Not_Found, dir);
		}
		if (!dir.isDirectory()) {
			return Statuses.ERROR.get(Messages.FileUtil_Not_A_Directory, dir);
		}
		if (!dir.canWrite()) {
			return Statuses.ERROR.get(Messages.FileUtil_destination_directory_cant_write, dir);
		}
		return ICicStatus.OK_STATUS;
	}

	/**
	 * Checks that a file can be written to the destination: it is no directory, and its
	 * directory exists, after creating it if needed, and can be written.
	 * 
	 * @return OK, or an error naming what is wrong
	 */
	public static ICicStatus checkDestination(File destination) {
		// The checks differ from checkDirectoryExistsAndWritable: this one creates the missing
		// directory and asks the platform policy about writability instead of File.canWrite.
		if (destination.isDirectory()) {
			return Statuses.ERROR.get(Messages.FileUtil_File_Is_A_Directory, destination);
		}
		File dir = destination.getAbsoluteFile().getParentFile();
		if (dir != null) {
			ensureDirectory(dir);
			if (!dir.isDirectory()) {
				return Statuses.ERROR.get(Messages.FileUtil_destination_directory_does_not_exist, dir);
			}
			if (!PPFileUtil.getPolicy().canWrite(dir)) {
				return Statuses.ERROR.get(Messages.FileUtil_destination_directory_cant_write, dir);
			}
		}
		return ICicStatus.OK_STATUS;
	}

	/**
	 * Deletes a file or an empty directory.
	 * 
	 * @return true if it does not exist afterwards
	 */
	public static boolean delete(File file) {
		// A file that was already gone counts as deleted.
		if (file.delete() || !file.exists()) {
			return true;
		}
		log.debug("Failed to delete {0}", file); //$NON-NLS-1$
		return false;
	}

	/**
	 * Deletes a file, making it writable first if a plain delete fails.
	 */
	public static void rm(File file) {
		if (!delete(file)) {
			// This clears the read-only attribute and retries once, because a read-only attribute
			// can block deletion on some platforms.
			file.setWritable(true);
			delete(file);
		}
	}

	/**
	 * Deletes everything in a directory tree. Symbolic links are deleted, not followed.
	 * 
	 * @param dir the directory, or a file
	 * @param deleteDir whether the directory itself is deleted too, or is kept empty
	 */
	public static void rm_r(File dir, boolean deleteDir) {
		// Children are deleted before their directory, so the directory is empty when rm reaches
		// it. A link to a directory is removed as a link, and its target's contents are never
		// touched.
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					rm_r(child, true);
				}
			}
		}
		// Children are always deleted with deleteDir true; the flag only decides about the
		// top-level directory.
		if (deleteDir) {
			rm(dir);
		}
	}

	/**
	 * Deletes the directory and the directories below it that hold no file.
	 * 
	 * @throws IOException if an empty directory could not be deleted
	 */
	public static void deleteEmptyDirs(File dir) throws IOException {
		if (!dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Linked directories are not descended into. As entries they keep their parent
				// non-empty, so that parent is not deleted.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
					deleteEmptyDirs(child);
				}
			}
		}
		// The directory is listed again because the recursion may just have emptied it. If list
		// returns null, the directory is neither deleted nor reported.
		String[] left = dir.list();
		if (left != null && left.length == 0 && !dir.delete()) {
			throw new IOException(NLS.bind(Messages.FileUtil_failed_to_delete_directory, dir));
		}
	}

	/**
	 * {@link #deleteEmptyDirs(File)}, logging a failure instead of throwing it.
	 */
	public static void deleteEmptyDirsLogIOE(File dir) {
		try {
			deleteEmptyDirs(dir);
		} catch (IOException e) {
			log.warning(e);
		}
	}

	/**
	 * Adds every file below the directory to the list, recursively. A missing directory adds
	 * nothing.
	 * 
	 * @throws IOException if a directory cannot be listed
	 */
	public static void listFiles(File dir, List<File> files) throws IOException {
		if (!dir.exists()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException(NLS.bind(Messages.FileUtil_Not_A_Directory, dir));
		}
		for (File child : children) {
			// isDirectory follows links, so a link to a directory is descended into. Directories
			// themselves are never added, only the files in them.
			if (child.isDirectory()) {
				listFiles(child, files);
			} else {
				files.add(child);
			}
		}
	}

	/**
	 * Renames a file.
	 * 
	 * @param overwrite whether an existing target is replaced
	 * @throws IOException if the rename fails
	 */
	public static void renameTo(File src, File target, boolean overwrite) throws IOException {
		// Only an existing regular file is replaced. With overwrite true and an existing directory
		// as target, the code falls through below and throws.
		if (overwrite && target.isFile()) {
			Files.move(src.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		// The exists test comes first, so File.renameTo, whose handling of an existing target
		// varies by platform, is never asked to overwrite.
		if (target.exists() || !src.renameTo(target)) {
			throw new IOException(NLS.bind(Messages.FileUtil_renameTo_failed, src, target));
		}
	}

	/**
	 * Moves a file; where it cannot be renamed (another file system), it is copied and deleted.
	 * 
	 * @param overwrite whether an existing target is replaced
	 * @throws FileNotFoundException if the file does not exist
	 * @throws IOException if it cannot be moved
	 */
	public static void mv(File src, File target, boolean overwrite, IProgressMonitor monitor) throws IOException {
		if (!src.exists()) {
			throw new FileNotFoundException(NLS.bind(Messages.FileUtil_File_Not_Found, src));
		}
		try {
			renameTo(src, target, overwrite);
			return;
		} catch (IOException e) {
			// A refused overwrite is reported as is. Any other rename failure, such as a move
			// across file systems, falls back to copy and delete.
			if (!overwrite && target.exists()) {
				throw e;
			}
		}
		copyFile(src, target, monitor);
		// The source is deleted only after the copy returned without an exception.
		rm(src);
	}

	/**
	 * Copies a file, replacing the target.
	 * 
	 * @throws FileNotFoundException if the file does not exist
	 * @throws IOException if it cannot be copied
	 */
	public static void copyFile(File src, File target, IProgressMonitor monitor) throws IOException {
		// The monitor counts one unit for the whole file; no progress is shown within a file.
		SubMonitor sm = SubMonitor.convert(monitor, 1);
		try {
			if (src.isDirectory()) {
				throw new IOException(NLS.bind(Messages.FileUtil_File_Is_A_Directory, src));
			}
			if (!src.exists()) {
				throw new FileNotFoundException(NLS.bind(Messages.FileUtil_File_Not_Found, src));
			}
			PPFileUtil.getPolicy().copyFile(src, target);
			sm.worked(1);
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Copies a file, replacing the target.
	 * 
	 * @param channelTransfer whether to copy through a FileChannel transfer or through a stream
	 */
	public static void copyFile(boolean channelTransfer, File src, File target) throws IOException {
		// The byte count is written into a throwaway array and discarded.
		copyFile(channelTransfer, src, target, DEFAULT_BUFFER_SIZE, false, null, new long[1]);
	}

	/**
	 * Copies a file, replacing the target.
	 * 
	 * @param channelTransfer whether to copy through a FileChannel transfer or through a stream
	 * @param bufsz the size of the pieces copied at a time
	 * @param doSync whether the target is forced to the disk before it is closed
	 * @param xferMonitor asked between the pieces whether the copy is cancelled; may be null
	 * @param returnBytesXfered receives the number of bytes copied in its first element
	 * @throws InterruptedIOException if the copy was cancelled
	 */
	public static void copyFile(boolean channelTransfer, File src, File target, long bufsz, boolean doSync, ITransferMonitor xferMonitor, long[] returnBytesXfered) throws IOException {
		// The count is reset first, so after a failure the array holds the bytes copied up to that
		// point.
		returnBytesXfered[0] = 0;
		if (!channelTransfer) {
			// copyStream closes the FileInputStream opened here in every case.
			returnBytesXfered[0] = copyStream(src.length(), new FileInputStream(src), target, doSync, xferMonitor);
			return;
		}
		// A buffer size of zero or less falls back to 64 KiB.
		long chunk = bufsz > 0 ? bufsz : DEFAULT_BUFFER_SIZE;
		FileInputStream in = new FileInputStream(src);
		try {
			FileOutputStream out = new FileOutputStream(target);
			try {
				FileChannel from = in.getChannel();
				FileChannel to = out.getChannel();
				long size = from.size();
				long pos = 0;
				// Example: a 150 KiB file in 64 KiB chunks is copied in transfers of 64, 64 and 22
				// KiB. The loop stops early if transferTo moves fewer bytes than asked.
				while (pos < size) {
					checkCanceled(xferMonitor);
					long n = from.transferTo(pos, Math.min(chunk, size - pos), to);
					// A transfer of zero bytes, for example after the source was truncated during
					// the copy, ends the loop instead of spinning. The count then stays short of
					// the original size.
					if (n <= 0) {
						break;
					}
					pos += n;
					returnBytesXfered[0] = pos;
				}
				// The sync runs before out.close in the finally below, while the descriptor is
				// still valid.
				if (doSync) {
					out.getFD().sync();
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The channel copy checks before each chunk and the stream copy after each write, so at most
	 * one piece is copied after a cancel.
	 */
	private static void checkCanceled(ITransferMonitor xferMonitor) throws InterruptedIOException {
		if (xferMonitor != null && xferMonitor.isCanceled()) {
			throw new InterruptedIOException(Messages.Operation_Canceled_By_User);
		}
	}

	/**
	 * Copies a file into a stream.
	 * 
	 * @param closeOut whether the stream is closed afterwards
	 */
	public static void copyFileToStream(File src, OutputStream out, boolean closeOut, IProgressMonitor monitor) throws IOException {
		SubMonitor sm = SubMonitor.convert(monitor, 1);
		try {
			// The file input stream is always closed; out is closed only when closeOut is true.
			transferStreams(new FileInputStream(src), true, out, closeOut);
			sm.worked(1);
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Copies a directory tree.
	 */
	public static void copyDir(File srcDir, File targetDir, IProgressMonitor monitor) throws IOException {
		// The defaults are: no sync, replace existing files, follow links, leave modification
		// times alone, recurse, and no task name.
		copyDir(srcDir, targetDir, false, false, true, false, true, null, monitor);
	}

	/**
	 * Copies a directory tree into the target directory, creating it if needed.
	 * 
	 * @param doSync whether each copied file is forced to the disk
	 * @param skipExisting whether files that already exist in the target are left as they are
	 *            rather than replaced
	 * @param followLinks whether symbolic links are copied as what they point to, rather than
	 *            skipped
	 * @param keepLastModified whether the copies get the modification time of their originals
	 * @param recursive whether subdirectories are copied too
	 * @param taskName the task shown on the monitor, may be null
	 * @throws IOException if a file cannot be copied or a directory cannot be made
	 */
	public static void copyDir(File srcDir, File targetDir, boolean doSync, boolean skipExisting, boolean followLinks,
			boolean keepLastModified, boolean recursive, String taskName, IProgressMonitor monitor) throws IOException {
		if (!srcDir.isDirectory()) {
			throw new FileNotFoundException(NLS.bind(Messages.FileUtil_Directory_Not_Found, srcDir));
		}
		File[] children = srcDir.listFiles();
		if (children == null) {
			throw new IOException(NLS.bind(Messages.FileUtil_Not_A_Directory, srcDir));
		}
		// Each child is one unit of work, and a subdirectory's whole copy is scaled into its one
		// unit through newChild.
		SubMonitor sm = SubMonitor.convert(monitor, taskName != null ? taskName : "", children.length); //$NON-NLS-1$
		try {
			// The target directory is created even when the source is empty.
			IStatus status = makeDirectories(targetDir);
			if (!status.isOK()) {
				throw new IOException(status.getMessage());
			}
			for (File child : children) {
				if (sm.isCanceled()) {
					throw new OperationCanceledException();
				}
				File target = new File(targetDir, child.getName());
				// A skipped link still counts its unit, so the monitor's total is reached.
				if (!followLinks && Files.isSymbolicLink(child.toPath())) {
					sm.worked(1);
					continue;
				}
				if (child.isDirectory()) {
					if (recursive) {
						// Only the top-level call sets the task name; nested calls pass null,
						// which becomes an empty task name.
						copyDir(child, target, doSync, skipExisting, followLinks, keepLastModified, recursive, null, sm.newChild(1));
					} else {
						sm.worked(1);
					}
					continue;
				}
				// With skipExisting, an existing target keeps its content and its modification
				// time.
				if (!(skipExisting && target.exists())) {
					long[] bytes = new long[1];
					PPFileUtil.getPolicy().copyFile(child, target, DEFAULT_BUFFER_SIZE, doSync, null, bytes);
					if (keepLastModified) {
						target.setLastModified(child.lastModified());
					}
				}
				sm.worked(1);
			}
			// The directory's time is set last, because creating the files inside it would
			// otherwise update it again.
			if (keepLastModified) {
				targetDir.setLastModified(srcDir.lastModified());
			}
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Copies a stream into a file, replacing it, and closes the stream.
	 * 
	 * @param monitor may be null
	 * @return the number of bytes copied
	 */
	public static long copyStream(InputStream in, File target, IProgressMonitor monitor) throws IOException {
		// The monitor is never advanced here; it is only marked done.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		try {
			// Both the input stream and the new file's stream are closed by transferStreams.
			return transferStreams(in, true, new FileOutputStream(target), true);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Copies a stream into a file, replacing it, and closes the stream.
	 * 
	 * @param size the expected number of bytes, or -1 if unknown; sizes the buffer
	 * @param doSync whether the file is forced to the disk before it is closed
	 * @param xferMonitor asked between the pieces whether the copy is cancelled; may be null
	 * @return the number of bytes copied
	 * @throws InterruptedIOException if the copy was cancelled
	 */
	public static long copyStream(long size, InputStream in, File target, boolean doSync, ITransferMonitor xferMonitor) throws IOException {
		// Worked numbers: size 100 gives a 100-byte buffer, size 0 gives 1, size -1 or 1,000,000
		// gives 65,536. A known small size avoids allocating the full buffer.
		int bufSize = size >= 0 && size < DEFAULT_BUFFER_SIZE ? (int) Math.max(size, 1) : DEFAULT_BUFFER_SIZE;
		try {
			OutputStream out = doSync ? new SyncOnCloseFileOutputStream(target) : new FileOutputStream(target);
			try {
				byte[] buffer = new byte[bufSize];
				long written = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
					// Cancellation is checked after each write, so the bytes already written stay
					// in the target when the InterruptedIOException is thrown.
					checkCanceled(xferMonitor);
				}
				return written;
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies one stream into another.
	 * 
	 * @param closeIn whether the input stream is closed afterwards
	 * @param closeOut whether the output stream is closed afterwards
	 * @return the number of bytes copied
	 */
	public static long transferStreams(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
		try {
			// InputStream.transferTo reads until end of stream and returns the number of bytes
			// copied.
			return in.transferTo(out);
		} finally {
			// a failure to close the input loses nothing, one to close the output may
			if (closeIn) {
				close(in);
			}
			if (closeOut) {
				out.close();
			}
		}
	}

	/**
	 * Reads a stream into memory, so its source can be closed, and closes the stream.
	 * 
	 * @param size the expected number of bytes, or -1 if unknown
	 */
	public static ByteArrayInputStream transferStreamToByteArrayInputStream(InputStream in, int size) throws IOException {
		// A known size avoids the output buffer regrowing; otherwise it starts at 64 KiB.
		ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 ? size : DEFAULT_BUFFER_SIZE);
		transferStreams(in, true, out, true);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Writes the text into the file in UTF-8, replacing it.
	 */
	public static void writeFile(File file, String contents) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// The text is always written as UTF-8, whatever the platform's encoding, which matches
			// readFile.
			out.write(contents.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a UTF-8 text file.
	 */
	public static String readFile(File file) throws IOException {
		return Encodings.UTF8.read(file);
	}

	/**
	 * Loads a properties file.
	 */
	public static Properties readProperties(File file) throws IOException {
		// Properties.load on a byte stream decodes it as ISO 8859-1, so other characters must be
		// written as unicode escapes in the file.
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}
}
