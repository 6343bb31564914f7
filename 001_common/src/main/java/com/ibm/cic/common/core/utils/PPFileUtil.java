package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.downloads.ITransferMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Factory that builds one PPCommon per platform. The inner policy classes are non-static, so each
 * one belongs to the factory instance that created it.
 */
@SuppressWarnings("nls")
class PPFileUtil extends AbstractPlatformPolicyFactory
{
	/**
	 * handles any platform-specific issues that come up in the FileUtil code;
	 * each platform gets its own object that conforms to this class.
	 */
	abstract class PPCommon
	{
		/*
		 * each OS-specific class must provide a path for comparison, based on
		 * FileUtil.getCanonicalPath(File).
		 *
		 * some OS-specific classes add additional processing of the path before returning.
		 */
		abstract String processPathForComparison(final File file);
		/**
		 * fixes a file name to handle an OS-specific issue.  implementations
		 * that need no fix return the input file.
		 * <p>
		 * see <A HREF="http://msdn2.microsoft.com/en-us/library/aa365247.aspx">this
		 * link</A> for additional info on the prefix thing.
		 * @param file the file to work on; SHALL NOT BE NULL.
		 * @return the new file, or the input file if no fix was needed.
		 */
		abstract File fixLongFileName(final File file);
		
		/**
		 * checks whether the file can be read, treating a security exception
		 * as not readable.
		 * @param file a file to work on; may be null.
		 * @return true if the file can be read, false otherwise
		 */
		abstract boolean canRead(final File file);
		/**
		 * checks whether the file can be written, treating a security exception
		 * as not writable.
		 * @param file a file to work on; may be null.
		 * @return true if the file can be written, false otherwise
		 */
		abstract boolean canWrite(final File file);
		
		/**
		 * Default copy uses the channel transfer; subclasses that cannot use it override both
		 * copyFile methods.
		 */
		void copyFile(final File src, final File target, final long bufsz, final boolean doSync, final ITransferMonitor xferMonitor, final long[] returnBytesXfered) throws IOException, FileNotFoundException
		{
			FileUtil.copyFile(FileUtil.DEFAULT_CHANNEL_TRANSFER,src, target, bufsz, doSync, xferMonitor, returnBytesXfered);
		}

		void copyFile(final File src, final File target) throws IOException, FileNotFoundException
		{
			FileUtil.copyFile(FileUtil.DEFAULT_CHANNEL_TRANSFER,src, target);
		}
	}
	class PPWindows extends PPCommon
	{
		String processPathForComparison(final File file)
		{
			// Lower-casing and dropping one trailing separator make "C:\Foo\" and "c:\foo" compare
			// equal. A root such as "C:\" becomes "c:".
			String sPath = FileUtil.getCanonicalPath(file);
			// paths are compared case-insensitively on Windows
			sPath = sPath.toLowerCase();
			if (sPath.endsWith(File.separator))
			{
				sPath = sPath.substring(0, sPath.length()-File.separator.length());
			}
			return sPath;
		}

		/**
		 * uses the UNC stuff '\\?\' when windows path exceeds 255 characters
		 * (handles local names; '\\?\UNC\' when dealing with UNC names).
		 * @param file the file to work on; SHALL NOT BE NULL.
		 * @return the original input file if the path is fine or the
		 * intermediate path containing '\\?\' added (original File object is
		 * dumped for the new one).
		 */
		File fixLongFileName(final File file)
		{
			String fname = file.getAbsolutePath();
			// Paths of 256 characters or more get the extended-length prefix; shorter ones return
			// the same File object.
			if (fname.length() >= 256)
			{
				final String localNamePrefix = "\\\\?\\";
				final String uncNamePrefix = "\\\\?\\UNC\\";
				IPath fnameP = new Path(fname);
				if (fnameP.isUNC())
				{
					// The prefix is added only when it is not already present, so calling this
					// twice does not stack prefixes.
					if (!fname.startsWith(uncNamePrefix))
					{
						return new File(uncNamePrefix + fnameP.toOSString().substring(2));
					}
				}
				else
				{
					if (!fname.startsWith(localNamePrefix))
					{
						return new File(localNamePrefix + fnameP.toOSString());
					}
				}
			}
			return file;
		}

		boolean canRead(final File file) {
			boolean retVal = false;
			if (file != null) {
				try {
					retVal = file.canRead();
				} catch (SecurityException se) {
					retVal = false;
				}
			}
			return retVal;
		}

		boolean canWrite(final File file) {
			boolean retVal = false;
			if (file != null) {
				try {
					retVal = file.canWrite();
				} catch (SecurityException se) {
					retVal = false;
				}
			}
			return retVal;
		}

	}

	/**
	 * for Linux and the platforms derived from it
	 */
	class PPLinux extends PPCommon
	{

		String processPathForComparison(final File file)
		{
			String sPath = FileUtil.getCanonicalPath(file);
			// Case is kept here, unlike on Windows; only one trailing separator is dropped.
			if (sPath.endsWith(File.separator))
			{
				sPath = sPath.substring(0, sPath.length()-File.separator.length());
			}
			return sPath;
		}

		File fixLongFileName(final File file)
		{
			return file;
		}

		boolean canRead(final File file) {
			boolean retVal = false;
			if (file != null) {
				try {
					retVal = file.canRead();
				} catch (SecurityException se) {
					retVal = false;
				}
			}
			return retVal;
		}

		boolean canWrite(final File file) {
			boolean retVal = false;
			if (file != null) {
				try {
					retVal = file.canWrite();
				} catch (SecurityException se) {
					retVal = false;
				}
			}
			return retVal;
		}

	}

	/**
	 * hpux copies files through a stream instead of the channel transfer.
	 */
	class PPHPUX extends PPLinux
	{
		@Override
		void copyFile(final File src, final File target, final long bufsz, final boolean doSync, final ITransferMonitor xferMonitor, final long[] returnBytesXfered) throws IOException, FileNotFoundException
		{
			// Stream copy: bufsz, doSync and xferMonitor are not used. The reported byte count is
			// the target's length after the copy.
			FileInputStream fin = new FileInputStream(src);
			FileUtil.copyStream(fin, target, null);
			returnBytesXfered[0] = target.length();
		}

		@Override
		void copyFile(final File src, final File target) throws IOException, FileNotFoundException
		{
			FileInputStream fin = new FileInputStream(src);
			FileUtil.copyStream(fin, target, null);
		}
	}

	/**
	 * OS/400 copies files through a stream instead of the channel transfer.
	 */
	@SuppressWarnings("deprecation")
	class PPOS400 extends PPLinux
	{
		@Override
		void copyFile(final File src, final File target, final long bufsz, final boolean doSync, final ITransferMonitor xferMonitor, final long[] returnBytesXfered) throws IOException, FileNotFoundException
		{
			FileInputStream fin = new FileInputStream(src);
			// Unlike HP-UX, this passes the source size, sync flag and monitor, and reports the
			// byte count that copyStream returns.
			returnBytesXfered[0] = FileUtil.copyStream(src.length(), fin, target, doSync, xferMonitor);
		}

		@Override
		void copyFile(final File src, final File target) throws IOException, FileNotFoundException
		{
			FileInputStream fin = new FileInputStream(src);
			FileUtil.copyStream(fin, target, null);
		}
	}

	/**
	 * A single shared factory; getPolicy() always asks this instance.
	 */
	static PPFileUtil m_factory = new PPFileUtil();

	@Override
	protected Object createLinuxPolicy() { return new PPLinux(); }

	@Override
	protected Object createHpuxPolicy() { return new PPHPUX(); }

	@Override
	protected Object createOS400Policy() { return new PPOS400(); }

	@Override
	protected Object createWindowsPolicy() { return new PPWindows(); }

	/**
	 * get the ptr to the OS-specific object.
	 * @return an instance of PPCommon that embodies the OS-specific behavior.
	 */
	static PPCommon getPolicy()
	{
		// The cast holds because every create*Policy method here returns a PPCommon subclass.
		return (PPCommon)(m_factory.getPlatformPolicy());
	}
}
