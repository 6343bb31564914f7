/*
 * Reads a disk's tag file into Properties and wraps them with typed getters for the disk number
 * and the layout version; other keys are read and set by name.
 */
package com.ibm.cic.common.core.volrepo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The tag file {@code diskTag.inf} at the root of each disk of a disk set: a properties file with
 * the id of the disk set ({@code diskSetId}, or {@code diskSetOfferingId} and
 * {@code diskSetOfferingVersion}), the number of the disk ({@code diskNumber}, from 1), the
 * layout version of the disk ({@code layoutVersion}) and optionally {@code RequireContext}.
 */
public class DiskTagFile {

	public static final String FILE_NAME = "diskTag.inf"; //$NON-NLS-1$
	public static final String PROP_DISK_NUMBER = "diskNumber"; //$NON-NLS-1$
	public static final String PROP_LAYOUT_VERSION = "layoutVersion"; //$NON-NLS-1$

	/**
	 * The properties of a disk tag file.
	 */
	public static class DiskTagProperties {
		/**
		 * The Properties are wrapped, not copied, so setProperty changes these same Properties.
		 */
		private final Properties properties;

		DiskTagProperties(Properties properties) {
			this.properties = properties;
		}

		public String getProperty(String name) {
			return properties.getProperty(name);
		}

		public void setProperty(String name, String value) {
			properties.setProperty(name, value);
		}

		/**
		 * @return the number of the disk, from 1
		 * @throws NumberFormatException if the number is missing or not a number
		 */
		public int getDiskNumber() throws NumberFormatException {
			String n = properties.getProperty(PROP_DISK_NUMBER);
			if (n == null) {
				// A missing key is reported as a NumberFormatException with the key as its
				// message, so callers can handle missing and malformed numbers in one catch.
				throw new NumberFormatException(PROP_DISK_NUMBER);
			}
			// Surrounding spaces are trimmed first: " 2 " gives 2, while "2a" throws.
			return Integer.parseInt(n.trim());
		}

		/**
		 * @return the layout version, {@link VolumeBase#LAYOUT_VERSION_INITIAL} if none is given
		 */
		public String getLayoutVersion() {
			// When the key is absent, the initial layout version is returned, so a disk without
			// this key counts as the first layout.
			return properties.getProperty(PROP_LAYOUT_VERSION, VolumeBase.LAYOUT_VERSION_INITIAL);
		}
	}

	/**
	 * Reads a disk tag file; the stream is left open.
	 */
	public static DiskTagProperties load(InputStream in) throws IOException {
		Properties properties = new Properties();
		// Properties.load on a stream reads ISO 8859-1 text and does not close the stream, so the
		// caller has to close it.
		properties.load(in);
		return new DiskTagProperties(properties);
	}
}
