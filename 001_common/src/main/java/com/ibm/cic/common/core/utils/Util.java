package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.CICWriter;
import com.ibm.cic.common.downloads.ProgressMonitorInputStream;
import com.ibm.cic.common.logging.ExceptionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Utility methods
 */
public class Util {
	/**
	 * Determines whether a is equal to b using reference equality or Object
	 * Object.equals
	 * 
	 * @param a
	 * @param b
	 * @return true if they are equal
	 */
	public static boolean equals(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * Gets the hash code of a, or 0 if a == null;
	 * 
	 * @param a
	 * @return Object.hashCodeof a if not null
	 */
	public static int hashCode(Object a) {
		return (a == null) ? 0 : a.hashCode();
	}

	/**
	 * Computes a combined hash code of the given objects.
	 * @param objects
	 * @return hash code based on the contents of objects
	 */
	public static int hashCode(Object... objects) {
		return Arrays.hashCode(objects);
	}

	/**
	 * Removes trailing whitespace and control characters from the buffer.
	 * @param sb
	 * @return sb
	 */
	public static StringBuffer trimEnd(StringBuffer sb) {
		int l = sb.length();
		// Every char <= ' ' counts as trailing, which covers space, tab, CR, LF and other control
		// characters. For example, "ab \t\n" becomes "ab".
		while (l > 0 && sb.charAt(l - 1) <= ' ') {
			l--;
		}
		if (l < sb.length()) {
			sb.setLength(l);
		}
		return sb;
	}

	public static String[] toStringArray(Collection collection) {
		// An empty collection yields the shared constant, so callers must not write into the
		// result.
		return collection.isEmpty() ? CommonDef.EmptyStringArray
				: (String[]) collection.toArray(new String[collection.size()]);
	}

	/**
	 * Returns the elements of array from index first up to, but not including, index last.
	 * @param array
	 * @param first
	 * @param last
	 * @return array itself if the range covers it entirely, otherwise a new array
	 */
	public static String[] slice(String[] array, int first, int last) {
		// When the range covers the whole array, the same instance is returned rather than a copy,
		// so changes through the result affect the argument. A range with last <= first gives an
		// empty array. Other out-of-range bounds throw from arraycopy.
		if (first == 0 && last == array.length) {
			return array;
		}
		if (last <= first) {
			return new String[0];
		}
		String[] result = new String[last - first];
		System.arraycopy(array, first, result, 0, last - first);
		return result;
	}
	
	/**
	 * Elements are spliced into an array
	 * @param array
	 * @param elems
	 * @return result an array of length array.length + elems.length.
	 */
  public static <T> T[] splice(final T[] array, T... elems) {
	  // The result takes the component type of array, not of elems. For example, splice(new
	  // Integer[]{1}, 2, 3) gives an Integer[3]. An element that does not fit that type throws
	  // ArrayStoreException.
	  Class<?> componentType = array.getClass().getComponentType();
    
    Object[] o = (Object []) Array.newInstance(componentType, array.length + elems.length);
    System.arraycopy(array, 0, o, 0, array.length);
    System.arraycopy(elems, 0, o, array.length, elems.length);
    return (T[])o;
  }

	/**
	 * Unzips a file into a target directory
	 * @param isUndoable param to pass to unzipStream
	 * @param zipFile file to unzip, which must exist
	 * @param outputDir top level directory in which to put the unzipped file
	 * @return status
	 */
	static public IStatus unzipFile(boolean isUndoable, File zipFile,
			File outputDir) {
		boolean sync = false;
		return unzipFile(isUndoable, zipFile, outputDir, null, sync, null);
	}

	/**
	 * Unzips a file into a target directory
	 * @param isUndoable param to pass to unzipStream
	 * @param zipFile file to unzip, which must exist
	 * @param outputDir top level directory in which to put the unzipped file
	 * @param sync whether the written files are synced on close
	 * @return status
	 */
	static public IStatus unzipFile(boolean isUndoable, File zipFile, File outputDir, boolean sync) {
		return unzipFile(isUndoable, zipFile, outputDir, null, sync, null);
	}

	/**
	 * Unzips a file into a target directory
	 * @param isUndoable param to pass to unzipStream
	 * @param zipFile file to unzip, which must exist
	 * @param outputDir top level directory in which to put the unzipped file
	 * @param taskName optional name of task to report as progress is made
	 * @param sync whether the written files are synced on close
	 * @param monitor optional monitor on which to report progress
	 * @return status
	 */
	static public IStatus unzipFile(boolean isUndoable, File zipFile, File outputDir,
			String taskName, boolean sync, IProgressMonitor monitor) {
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		InputStream in = null;
		try {
			in = new FileInputStream(zipFile);
			unzipStream(result, isUndoable, in, zipFile.length(), outputDir, taskName, sync, monitor);
		} catch (FileNotFoundException e) {
			result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
				}
			}
		}
		if (!result.isOK()) {
			// The summary uses the message of the first error added, such as the open failure or
			// the first entry failure.
			result.setMessage(NLS.bind(Messages.Util_Error_Unzipping, zipFile, result.getChildren()[0].getMessage()));
		}
		return result;
	}

	/**
	 * Unzips an input stream into a target directory
	 * @param isUndoable whether the task is undoable
	 * @param source source object used in the error message
	 * @param in the input stream to read
	 * @param size the size of the input stream
	 * @param outDir the top level directory to unzip into
	 * @param taskName the name of this task to report in progress
	 * @param monitor the progress monitor on which to report progress
	 * @return file status
	 */
	public static IStatus unzipStream(boolean isUndoable, Object source, InputStream in, long size, File outDir, String taskName, IProgressMonitor monitor) {
		return unzipStream(isUndoable, source, in, size, new DefaultUnzipToFileHelper(outDir, false), taskName, monitor);
	}

	/**
	 * Unzips an input stream, letting the helper decide where each entry is written
	 * @param isUndoable whether the task is undoable
	 * @param source source object used in the error message
	 * @param in the input stream to read; it is closed when done
	 * @param size the size of the input stream
	 * @param unzipToFileHelper supplies the output stream for each entry
	 * @param taskName the name of this task to report in progress
	 * @param monitor the progress monitor on which to report progress
	 * @return file status
	 */
	public static IStatus unzipStream(boolean isUndoable, Object source, InputStream in, long size, IUnzipEntryHelper unzipToFileHelper, String taskName, IProgressMonitor monitor) {
		// The stream is always closed here, even on failure. The first child's message becomes the
		// summary message.
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		try {
			unzipStream(result, isUndoable, in, size, unzipToFileHelper, taskName, monitor);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
				}
			}
		}
		if (!result.isOK()) {
			result.setMessage(NLS.bind(Messages.Util_Error_Unzipping, source, result.getChildren()[0].getMessage()));
		}
		return result;
	}

	static class DefaultUnzipToFileHelper implements IUnzipEntryHelper
	{

		private final File outDir;
		private final boolean sync;

		public DefaultUnzipToFileHelper(File outDir, boolean sync)
		{
			this.outDir = outDir;
			this.sync = sync;
		}

		public OutputStream makeOutputStream(CicMultiStatus result, ZipEntry ze) throws IOException
		{
			File outFile = new File(outDir, ze.getName());
			if (!isWithinDirectory(outFile)) {
				// Entry names come straight from the archive, so a name such as "../x" or an
				// absolute path could resolve outside outDir. Such an entry fails here and nothing
				// is written for it.
				throw new IOException(NLS.bind("Zip entry {0} is outside of the target directory {1}", ze.getName(), outDir)); //$NON-NLS-1$
			}
			return Util.makeOutputStream(result, ze, outFile, sync);
		}

		private boolean isWithinDirectory(File outFile) throws IOException
		{
			// Both sides are canonicalized, so "..", "." and symbolic links are resolved before
			// the paths are compared. Using new File(outDir, ".") makes the base go through the
			// same resolution as the entry path.
			String basePath = new File(outDir, ".").getCanonicalPath(); //$NON-NLS-1$
			String targetPath = outFile.getCanonicalPath();
			// An entry that resolves to outDir itself, such as a "./" directory entry, counts as
			// inside.
			if (targetPath.equals(basePath)) {
				return true;
			}
			// The trailing separator is needed so that a sibling such as "/out2/f" does not match
			// the base "/out" by a plain string prefix.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}

		/**
		 * No work is needed here, because copyStream has already closed the stream by the time
		 * this is called.
		 */
		public void doneUsingStream(ZipEntry ze, OutputStream out) {
			
		}

	};
	/**
	 * Returns null for directory entries, and when the parent directories cannot be made. A null
	 * return means the caller skips copying that entry, and any failure is recorded in result.
	 */
	public static OutputStream makeOutputStream(CicMultiStatus result, final ZipEntry ze, final File outFile, boolean sync) throws IOException {
		if (ze.isDirectory()) {
			IStatus status = FileUtil.makeDirectories(outFile);
			if (!status.isOK()) {
				result.add(status);
			}
			return null;
		}

		// An existing file is deleted before it is rewritten. Parent directories are only created
		// when the file is absent, because an existing file implies they already exist.
		if (outFile.exists()) {
			outFile.delete();
		} else {
			IStatus status = FileUtil.makeDirectories(outFile.getParentFile());
			if (!status.isOK()) {
				result.add(status);
				return null;
			}
		}

		OutputStream ret;
		if (sync) {
			ret = new FileUtil.SyncOnCloseFileOutputStream(outFile) {
				boolean setLastModifiedCalled = false;

				// The timestamp is set after super.close(), because writing and closing would
				// otherwise overwrite the modification time. The flag keeps a second close() from
				// setting it again.
				@Override
				public void close() throws IOException {
					super.close();
					if (!setLastModifiedCalled) {
						setLastModifiedCalled = true;
						// ze.getTime() is -1 when the entry has no time. The effect of passing
						// that to setLastModified depends on the JDK.
						outFile.setLastModified(ze.getTime());
					}
				}

			};
		} else {
			ret = new FileUtil.NoFinalizeCloseFileOutputStream(outFile) {
				boolean setLastModifiedCalled = false;
				@Override
				public void close() throws IOException {
					super.close();
					if (!setLastModifiedCalled) {
						setLastModifiedCalled = true;
						outFile.setLastModified(ze.getTime());
					}
				}

			};
		}
		return ret;
	}

	private static void unzipStream(CicMultiStatus result, boolean isUndoable, InputStream stream, long size, File outputDir, String taskName,
			boolean sync, IProgressMonitor monitor) {
		unzipStream(result, isUndoable, stream, size, new DefaultUnzipToFileHelper(outputDir, sync), taskName, monitor);
	}

	public static interface IUnzipEntryHelper
	{
		/**
		 *
		 * @param result error accumulator
		 * @param ze next entry to unzip into the returned stream. return null to skip this entry
		 * @return a stream to write the next ZipEntry into. null to skip this zip entry.
		 * @throws IOException
		 */
		public OutputStream makeOutputStream(CicMultiStatus result, ZipEntry ze) throws IOException;

		/**
		 * Called after the zip entry has been copied into the output stream.
		 * @param ze the zip entry just copied, as provided from makeOutputStream
		 * @param out the output stream to which entry was copied, as provided from makeOutputStream
		 */
		public void doneUsingStream(ZipEntry ze, OutputStream out);
	}
	/**
	 * A null stream fails at once. Every other failure is added to result rather than thrown.
	 */
	private static void unzipStream(CicMultiStatus result, boolean isUndoable, InputStream stream, long size, IUnzipEntryHelper unzipEntryHelper, String taskName,
			IProgressMonitor monitor) {
		if (stream == null) {
			throw new NullPointerException();
		}
		// Progress is only reported when a monitor is given. The size serves as both the expected
		// length and the total work.
		InputStream is = (monitor == null) ? stream : new ProgressMonitorInputStream(stream, size, size, taskName, monitor);

		ZipInputStream in = new ZipInputStream(is);
		ZipEntry ze = null;
		// An IOException on the first entry is swallowed on purpose. It leaves ze null, so a
		// corrupt stream and an empty archive both get the same invalid-format error.
		try {
			ze = in.getNextEntry();
		} catch (IOException e) {
		}
		if (ze == null) {
			result.add(Statuses.ERROR.get(Messages.Util_Invalid_Zip_File_Format));
			try {
				in.close();
			} catch (IOException e) {
				result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
			}
			return;
		}
		while (true) {
			try {
				OutputStream out = unzipEntryHelper.makeOutputStream(result, ze);
				if (out != null) {
					int bufSize = 8192;
					// A fresh buffer is used for each entry, and only the output is closed.
					// ZipInputStream returns -1 at the end of the current entry, so the buffer
					// never reads into the next entry, and the zip stream stays open for the
					// entries still to come.
					Util.copyStream(new BufferedInputStream(in, bufSize), false, out, true, bufSize);
					unzipEntryHelper.doneUsingStream(ze, out);
				}
			} catch (IOException e) {
				result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
				// For undoable tasks the first failed entry stops the unzip. Otherwise the error
				// is recorded and the remaining entries are still tried.
				if (isUndoable)
					break;
			}

			try {
				in.closeEntry();
				// A failure while moving to the next entry ends the loop, since the stream
				// position can no longer be trusted.
				ze = in.getNextEntry();
			} catch (IOException e) {
				result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
				ze = null;
			}
			if (ze == null) {
				break;
			}
		}
		try {
			in.close();
		} catch (IOException e) {
			result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
		}
	}
	
	/**
	 * Performs same test as unzipFile, except writes out the zip entries to nothing.
	 */
	static public IStatus checkCanUnzipFile(File zipFile, String taskName,
			IProgressMonitor monitor) {
		CicMultiStatus result = Statuses.ST.createMultiStatus();
		InputStream in = null;
		try {
			in = new FileInputStream(zipFile);
			checkCanUnzipStream(result, in, zipFile.length(), taskName, monitor);
		} catch (FileNotFoundException e) {
			result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
				}
			}
		}
		if (!result.isOK()) {
			result.setMessage(NLS.bind(Messages.Util_Error_Unzipping, zipFile, result.getChildren()[0].getMessage()));
		}
		return result;
	}

	/**
	 * Discards everything written. The bulk write methods defer to OutputStream, which loops over
	 * write(int), so they discard as well.
	 */
	public static class NullOutputStream extends OutputStream
	{
		@Override
		public void write(int b) {		
		}
		
		@Override
		public void close() throws IOException {
			super.close();
		}
		
		@Override
		public void flush() throws IOException {
			super.flush();
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			super.write(b);
		}

	}

	private static void checkCanUnzipStream(CicMultiStatus result, InputStream stream, long size, String taskName, IProgressMonitor monitor) {
		InputStream is = (monitor == null) ? stream : new ProgressMonitorInputStream(stream, size, size, taskName, monitor);

		ZipInputStream in = new ZipInputStream(is);
		ZipEntry ze = null;
		try {
			ze = in.getNextEntry();
		} catch (IOException e) {
		}
		if (ze == null) {
			result.add(Statuses.ERROR.get(Messages.Util_Invalid_Zip_File_Format));
			try {
				in.close();
			} catch (IOException e) {
				result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
			}
			return;
		}
		
		while (true) {
			try {
				// Reading each entry to its end makes ZipInputStream verify the entry's CRC and
				// size. Corrupt data therefore shows up here even though the bytes are discarded.
				Util.copyStream(in, false, new NullOutputStream(), true);
			} catch (IOException e) {
				result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
			}

			try {
				in.closeEntry();
				ze = in.getNextEntry();
			} catch (IOException e) {
				result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
				ze = null;
			}
			if (ze == null) {
				break;
			}
		}
		try {
			in.close();
		} catch (IOException e) {
			result.add(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), null));
		}
	}

	/**
	 * Deletes the directory and it's sub directories if they are empty.
	 * @param dir directory to be deleted
	 * @throws IOException
	 */
	public static void deleteEmptyDirs(File dir) throws IOException {
		FileUtil.deleteEmptyDirs(dir);
	}

	/**
	 * Copies the contents of an input stream to an output stream
	 * 
	 * @param in
	 *            input stream to read
	 * @param closeIn
	 *            whether to close the input stream when done
	 * @param out
	 *            output stream to copy to
	 * @param closeOut
	 *            whether to close the output stream when done
	 * 
	 * @return the number of bytes written
	 * 
	 * @throws IOException
	 */
	public static int copyStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
		int bufSize = 16*1024;
		return copyStream(in, closeIn, out, closeOut, bufSize);
	}
	
	/**
	 * Copies the contents of an input stream to an output stream
	 * 
	 * @param in
	 *            input stream to read
	 * @param closeIn
	 *            whether to close the input stream when done
	 * @param out
	 *            output stream to copy to
	 * @param closeOut
	 *            whether to close the output stream when done
	 * @param bufferSize
	 *            size of buffer to hold the stream text
	 * 
	 * @return the number of bytes written
	 * 
	 * @throws IOException
	 */
	public static int copyStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut, int bufferSize) throws IOException {
		// The count is an int, so it only represents copies below 2^31 bytes.
		try {
			int written = 0;
			byte buffer[] = new byte[bufferSize];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				written += len;
			}
			return written;
		} finally {
			// The nested finally makes sure out is still closed when closing in throws.
			try {
				if (closeIn) {
					in.close();
				}
			} finally {
				if (closeOut) {
					out.close();
				}
			}
		}
	}

	/**
	 * Converts a set of selector IDs into a set of IContentSelectors
	 * 
	 * @param entity
	 *            IShareableEntity
	 * @param selectorIds
	 *            set of selector ID Strings, or null if want to return
	 *            all selectors of the IShareableEntity
	 * @return selectors specified by selectorIds, or if null is specified for
	 *         selectorIds, returns all selectors
	 */
	public static Set toSelectors(IShareableEntity entity, Set selectorIds) {
		// With null the entity's own set is returned directly, not a copy.
		if (selectorIds == null) {
			return entity.getSelectors();
		}
		Set result = new LinkedHashSet(selectorIds.size());
		Iterator i = selectorIds.iterator();
		while (i.hasNext()) {
			String selectorId = (String)i.next();
			// Ids the entity does not know are skipped. Duplicates collapse, and the input order
			// is kept.
			IContentSelector sel = entity.getSelector(new SimpleIdentity(selectorId), false);
			if (sel != null) {
				result.add(sel);
			}
		}
		return result;
	}

	/**
	 * Converts a list of selector IDs in an array of Strings into
	 * an array of IContentSelectors
	 * 
	 * @param entity
	 *            IShareableEntity
	 * @param selectorIds
	 *            array of Strings of selectors, or null if want to return
	 *            all selectors of the IShareableEntity
	 * @return selectors specified by selectorIds, or if null is specified for
	 *         selectorIds, returns all selectors
	 */
	public static IContentSelector[] toSelectors(IShareableEntity entity, String[] selectorIds) {
		if (selectorIds == null) {
			Set selectors = entity.getSelectors();
			return (IContentSelector[])selectors.toArray(new IContentSelector[selectors.size()]);
		}
		Set selectors = new LinkedHashSet(selectorIds.length);
		for (String selectorId : selectorIds) {
			IContentSelector sel = entity.getSelector(new SimpleIdentity(selectorId), false);
			if (sel != null) {
				selectors.add(sel);
			}
		}
		IContentSelector[] result = new IContentSelector[selectors.size()];
		selectors.toArray(result);
		return result;
	}

	/**
	 * Converts a list of selector IDs in a comma-separated String format into
	 * an array of IContentSelectors
	 * 
	 * @param entity
	 *            IShareableEntity
	 * @param selectorIds
	 *            comma-separated String of selectors, or null if want to return
	 *            all selectors of the IShareableEntity
	 * @return selectors specified by selectorIds, or if null is specified for
	 *         selectorIds, returns all selectors
	 */
	public static IContentSelector[] toSelectors(IShareableEntity entity, String selectorIds) {
		// Items are split on "," without trimming, so "a, b" looks up " b" as given.
		return toSelectors(entity, selectorIds == null ? null : selectorIds.split(","));
	}

	public static boolean addAll(Collection collection, Object[] array) {
		boolean result = false;
		for (Object element : array) {
			// Returns true if any add changed the collection.
			result |= collection.add(element);
		}
		return result;
	}

	public static boolean addUnique(Collection to, Collection from) {
		Iterator i = from.iterator();
		boolean result = false;
		while (i.hasNext()) {
			Object o = i.next();
			// contains() is checked for each element. On list targets this costs O(n*m), but it
			// keeps the first occurrence and avoids duplicates.
			if (!to.contains(o)) {
				to.add(o);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Copies the objects of the two collections into a new list.
	 * @param c1
	 * @param c2
	 * @return new list
	 */
	public static List concatenate(Collection c1, Collection c2) {
		List result = new ArrayList(c1.size() + c2.size());
		result.addAll(c1);
		result.addAll(c2);
		return result;
	}

	/**
	 * Finds the objects in c1 that are not in c2 and puts them into a result set.
	 * @param c1
	 * @param c2
	 * @return objects in c1 that are not in c2
	 */
	public static <T> Set<T> setDiff(Collection<T> c1, Collection<T> c2) {
		// Keeps the order of c1 and drops its duplicates.
		Set<T> result = new LinkedHashSet<T>(c1);
		result.removeAll(c2);
		return result;
	}

	/**
	 * Converts a set of selectors into a string of the form id1,...,idn where 
	 * the ids are the IDs of the selectors
	 * @param selectors
	 * @return string of the form id1,...,idn where the ids are the IDs of the selectors
	 */
	public static String toSelectorIdString(Set selectors) {
		return toString(selectors, new Formatter()
		{
			@Override
			public String format(Object o)
			{
				IContentSelector selector = (IContentSelector) o;
				return selector.getIdentity().toString();
			}
		});
	}

	/**
	 * Converts a set of features into a string of the form id1,...,idn where 
	 * the ids are the IDs of the features
	 * @param features
	 * @return string of the form id1,...,idn where the ids are the IDs of the features
	 */
	public static String toFeatureIdString(Collection features) {
		return toString(features, new Formatter()
		{
			@Override
			public String format(Object o)
			{
				IFeature feature = (IFeature) o;
				return feature.getIdentity().toString();
			}
		});
	}

	/**
	 * Converts a set of features into a string of the form id1,...,idn where 
	 * the ids are the IDs of the features
	 * @param features
	 * @return string of the form id1,...,idn where the ids are the IDs of the features
	 */
	public static String toFeatureIdString(IFeature[] features) {
		return toString(features, new Formatter()
		{
			@Override
			public String format(Object o)
			{
				IFeature feature = (IFeature) o;
				return feature.getIdentity().toString();
			}
		});
	}

	public static String toPlatformString(MapSet<String, String> platforms) {
		// The TreeSet sorts and de-duplicates. For example, {linux:[x86,ppc]} gives
		// "linux.ppc,linux.x86".
		TreeSet<String> p = new TreeSet<String>();

		for (String os : platforms.keySet()) {
			for (String arch : platforms.get(os)) { 
				p.add(os + "." + arch);   //$NON-NLS-1$
			}
		}

		return toString(p, new Formatter());
	}


	/**
	 * Converts a string representation of a list of objects into a Set
	 * containing the objects
	 * 
	 * @param str
	 *            string representing a list of objects, separated by sep
	 * @param sep
	 *            character to separate the objects
	 * @return Set containing objects represented by str
	 */
	public static Set toOrderedSet(String str, char sep) {
		return toOrderedSet(str, sep, null);
	}

	/**
	 * Converts a string representation of a list of objects into a Set
	 * containing the objects
	 * 
	 * @param str
	 *            string representing a list of objects, separated by sep
	 * @param sep
	 *            character to separate the objects
	 * @param initialValue
	 *            string with which to initialize the Set (may be null)
	 * @return Set containing objects represented by str
	 */
	public static Set toOrderedSet(String str, char sep, String initialValue) {
		// An empty string gives an immutable set. A result with a single item is also immutable,
		// because it comes from Collections.singleton.
		if (str.length() == 0) {
			return initialValue == null ? Collections.EMPTY_SET : Collections.singleton(initialValue);
		}
		Set result = new LinkedHashSet();
		if (initialValue != null) {
			result.add(initialValue);
		}
		int i = 0;
		int j = str.indexOf(sep);
		// Items are trimmed. For example, "a, b ,c" with ',' gives [a, b, c], and the part after
		// the last separator is added after the loop.
		for (; i < j && j < str.length(); i = j + 1, j = str.indexOf(sep, i)) {
			result.add(str.substring(i, j).trim());
		}
		String lastItem = str.substring(i).trim();
		if (result.isEmpty()) {
			result = Collections.singleton(lastItem);
		} else {
			result.add(lastItem);
		}
		return result;
	}

	/**
	 * Converts a string representation of a list of objects into a List
	 * containing the objects
	 * 
	 * @param str
	 *            string representing a list of objects, separated by sep
	 * @param sep
	 *            character to separate the objects
	 * @param initialValue
	 *            string with which to initialize the List (may be null)
	 * @return List containing objects represented by str
	 */
	@SuppressWarnings("unchecked")
	public static List<String> toList(String str, char sep, String initialValue) {
		// The same parsing rules apply as in toOrderedSet. Empty or single-item results are
		// immutable lists.
		if (str.length() == 0) {
			return initialValue == null ? Collections.EMPTY_LIST : Collections.singletonList(initialValue);
		}
		List<String> return_value = new ArrayList<String>();
		if (initialValue != null) {
			return_value.add(initialValue);
		}
		int i = 0;
		int j = str.indexOf(sep);
		for (; i < j && j < str.length(); i = j + 1, j = str.indexOf(sep,
				i)) {
			return_value.add(str.substring(i, j).trim());
		}
		String lastItem = str.substring(i).trim();
		if (return_value.isEmpty()) {
			return_value = Collections.singletonList(lastItem);
		} else {
			return_value.add(lastItem);
		}
		return return_value;

	}

	/**
	 * Builds a string of objects, separated by a particular character
	 * 
	 * @param set
	 *            the list of objects to put in the String
	 * @param sep
	 *            the character to separate the objects
	 * @return a string of objects, separated by the separator character
	 */
	public static String toString(Set set, char sep) {
		return toString(set, new Formatter(String.valueOf(sep)));
	}

	public static boolean xmlEquals(IInstallableUnit iu1, IInstallableUnit iu2) {
		// Two nulls count as equal, while one null against a non-null does not.
		if (iu1 == null || iu2 == null) { 
			if (iu1 == iu2)
				return true;
			return false;
		}
		// Both units are written by the same writer in the same mode, so the strings differ only
		// where the units do.
		CICWriter w = new CICWriter();
		w.setMode(1);
		String iu1_xml = CICWriter.toXML(w, iu1);
		String iu2_xml = CICWriter.toXML(w, iu2);
		return iu1_xml.equals(iu2_xml);
	}
	
	public static int sum(int[] array) {
		int result = 0;
		for(int element : array) {
			result += element;
		}
		return result;
	}
	
	public static int indexOf(Object[] array, Object object) {
		for(int i = 0; i < array.length; ++i) {
			// Null elements are matched by identity, and other elements with equals.
			if((object == null) ? (array[i] == null) :  object.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

	public static String toString(Collection collection, Formatter formatter) {
		return toString(collection.iterator(), formatter);
	}

	public static String toString(Object[] array, Formatter formatter) {
		return toString(new ArrayIterator(array), formatter);
	}
	
	public static class ArrayIterator implements Iterator {
		private final Object[] array;
		private int next;
		public ArrayIterator(Object[] array) {
			this.array = array;
			next = 0;
		}
		
		public boolean hasNext() {
			if(next < array.length) {
				return true;
			}
			return false;
		}

		public Object next() throws NoSuchElementException {
			try {
				// An index past the end becomes a NoSuchElementException, as the Iterator contract
				// requires.
				return array[next++];
			} catch(ArrayIndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			throw new java.lang.UnsupportedOperationException();
		}
	}

	private static String toString(Iterator iterator, Formatter formatter) {
		// An empty input gives formatter.emptyString(). A single element is returned without any
		// separator.
		if(!iterator.hasNext()) {
			return formatter.emptyString();
		} else {
			final String first = formatter.format(iterator.next());
			
			if(!iterator.hasNext()) {
				return first;
			} else {
				final String separator = formatter.getSeparator();
				// This is a capacity guess for about four elements. The buffer grows if more are
				// needed.
				StringBuffer sb = new StringBuffer(4*(first.length() + separator.length()));
				sb.append(first);
				do {
					sb.append(separator)
						.append(formatter.format(iterator.next()));
				} while(iterator.hasNext());

				return sb.toString();
			}
		}
	}
	
	static public class Formatter {
		public static final Formatter DEFAULT = new Formatter();
		private final String separator;
		public Formatter() {
			this(",");
		}
		
		public Formatter(String separator) {
			this.separator = separator;
		}
		
		protected String getSeparator() {
			return separator;
		}
		
		protected String emptyString() {
			return "";
		}

		protected String format(Object object) {
			return String.valueOf(object);
		}
	}
	
	static public class MapFormatter {
		public static final MapFormatter DEFAULT = new MapFormatter();
		private final String keySeparator, valueSeparator;
		
		public MapFormatter() {
			this(": ", "\n");
		}
		
		public MapFormatter(String keySeparator, String valueSeparator) {
			this.keySeparator = keySeparator;
			this.valueSeparator = valueSeparator;
		}
		
		protected String getKeySeparator() {
			return keySeparator;
		}
		
		protected String getValueSeparator() {
			return valueSeparator;
		}
		
		protected String emptyString() {
			return "";
		}

		protected String formatKey(Object object) {
			return String.valueOf(object);
		}
		
		protected String formatValue(Object object) {
			return String.valueOf(object);
		}
	}
	
	static public String toString(Map map, final MapFormatter formatter) {
		return toString(map.entrySet().iterator(),
				new Formatter(formatter.getValueSeparator()) {
			@Override
			protected String emptyString() {
				return formatter.emptyString();
			}

			@Override
			protected String format(Object object) {
				Map.Entry entry = (Map.Entry) object;
				return  formatter.formatKey(entry.getKey())
				+ formatter.getKeySeparator()
				+ formatter.formatValue(entry.getValue());
			}
		});
	}

	static public <T> Iterable<T> reverse(final List<T> list) {
		return new Iterable<T>() {

			public Iterator<T> iterator() {
				return new ReverseIterator<T>(list);
			}
			
		};
	}
	
	static public class ReverseIterator<T> implements Iterator<T> {
		
		private final ListIterator<T> iterator;
		public ReverseIterator(List<T> list) {
			// The iterator starts after the last element and walks backwards. remove() deletes
			// from the underlying list.
			this.iterator = list.listIterator(list.size());
		}
		public boolean hasNext() {
			return iterator.hasPrevious();
		}

		public T next() {
			return iterator.previous();
		}

		public void remove() {
			iterator.remove();
		}
	}
	
	/**
	 * The shared iterator has no state, so one instance serves all callers.
	 */
	static public final Iterator EMPTY_ITERATOR = new Iterator() {
		public boolean hasNext() {
			return false;
		}
		public Object next() {
			throw new NoSuchElementException();
		}
		public void remove() {
			throw new java.lang.UnsupportedOperationException();
		}
	};
	
	public static <E> Iterable<E> join(final Iterable<E> i1, final Iterable<E> i2) {
		return new Iterable<E>() {
			public Iterator<E> iterator() {
				return new JoinIterator<E>(i1, i2);
			}
		};
	}
	
	public static class JoinIterator<E> implements Iterator<E> {
		private final Iterator<E> i1, i2; 
		public JoinIterator(Iterable<E> i1, Iterable<E> i2) {
			this(i1.iterator(), i2.iterator());			
		}
		
		public JoinIterator(Iterator<E> i1, Iterator<E> i2) {
			this.i1 = i1;
			this.i2 = i2;
		}
		public boolean hasNext() {
			if(i1.hasNext() || i2.hasNext()) {
				return true;
			}
			return false;
		}

		public E next() {
			// Exhausts i1 before taking from i2. When both are done, next() throws from i2.
			return i1.hasNext() ? i1.next() : i2.next();
		}

		public void remove() {
			throw new java.lang.UnsupportedOperationException();
		}
	
	}
	
	public static abstract class Mapper {
		protected abstract Object map(Object item);
		
		public List on(Object[] array) {
			return on(Arrays.asList(array));
		}
		
		public List on(Collection collection) {
			return (List) fromTo(collection.iterator(), new ArrayList(collection.size()));
		}
		
		public Collection fromTo(Collection src, Collection dst) {
			return fromTo(src.iterator(), dst);
		}
		public Collection fromTo(Iterator iter, Collection dst) {
			while(iter.hasNext()) {
				Object mapped = map(iter.next());
				// Items that map to null are dropped, so the result can be shorter than the input.
				if(mapped != null) {
					dst.add(mapped);
				}
			}
			return dst;
		}
	}

	public static void gunzipAndCopy(InputStream in, OutputStream out) throws IOException {
		final int size = 8192;
		byte[] bytes = new byte[size];
		int count = 0;

		GZIPInputStream   gis = null;

		try {
			// Neither in nor out is closed here. Closing the GZIP stream would close in, so it is
			// left open for the caller.
			gis = new GZIPInputStream(in);
			while ((count = gis.read(bytes, 0, size)) != -1) {
				out.write(bytes, 0, count);
			}
		} finally {
			gis = null;
			bytes = null;
		}
	}
	

	/**
	 * Checks whether the provided url is valid. Null, empty string and false url return false
	 * 
	 * @param url
	 * @return boolean
	 */
	public static boolean isValidUrl(String url) {
		// Only URL syntax and a known protocol are checked. No connection is made.
		if (url == null || url.length() <= 0) {
			return false;
		}
		try {
			new URL(url);
		} catch (MalformedURLException ex) { 
			ExceptionUtil.debugLogMalformedURLException(ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Split the string using expression to separate, and the value in the array will be trimmed 
	 * 
	 * @param String str
	 * @param String expr
	 * @return String[]
	 */
	public static String[] splitString(String str, String expr) {
		// expr is a regular expression, so characters such as "." or "|" need escaping. Trailing
		// empty items are dropped by String.split.
		String strArray[] = str.split(expr);
		for (int i = 0; i < strArray.length; i++) {
			strArray[i] = strArray[i].trim();
		}
		return strArray;
	}

	/**
	 * Split the string using expression to separate, and the value in the list will be trimmed 
	 * 
	 * @param String str
	 * @param String expr
	 * @return List
	 */
	public static List splitStringAsList(String str, String expr) {
		// The list is fixed-size and backed by the array, so add and remove throw.
		return java.util.Arrays.asList(splitString(str, expr));
	}

	public static String toVersionsString(List<IOffering> rollbackVersions) {
		return toString(rollbackVersions, new Formatter()
		{
			@Override
			protected String format(Object o)
			{
				return ((IOffering)o).getVersion().toString();
			}
		});
	}
	
	/**
	 * Returns the security algorithm for PBEKeySpecs.
	 */
	public static String getSecurityAlgorihm() {
		String ibmAlgorithm = "PBEWithSHA1AndDESede";
		String sunAlgorithm = "PBEWithSHA1AndDESede";

		if ("linux".equals(Platform.getOS()) && "ia64".equals(Platform.getOSArch())) {
			return ibmAlgorithm;
		}

		String jvmVendor = System.getProperty("java.vendor");
		if (jvmVendor.equals("Sun Microsystems Inc.") || jvmVendor.equals("Oracle Corporation")) {
			return sunAlgorithm;
		}
		return ibmAlgorithm;
	}

}
