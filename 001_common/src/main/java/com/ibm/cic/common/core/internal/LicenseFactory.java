/*
 * Finds license texts contributed through the licenseText extension point for an offering or fix,
 * and reads them per locale. findLicenseTextFor gets a sorted map from the inherited
 * findOfferingOrFixBindings. Its keys are cast to LicenseBinding, the type createBindingEntry
 * returns, and its values are the declaring extensions. For each binding it picks the matching
 * license elements, turns each into a License, and copies the binding's label, grouping, primary
 * flag and sub-groups onto it. A License loads its file lazily from the contributing bundle and
 * caches the text per locale.
 */
package com.ibm.cic.common.core.internal;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Factory for finding license text files.
 */
public class LicenseFactory extends BoundToOfferingOrFixFactory {

	private static final String TAG_LICENSE_TEXT = "licenseText"; //$NON-NLS-1$
	private static final String TAG_LICENSE = "license"; //$NON-NLS-1$
	private static final String TAG_LICENSE_OFFERING_BINDING = "licenseOfferingBinding"; //$NON-NLS-1$
	private static final String TAG_LICENSE_FIX_BINDING = "licenseFixBinding"; //$NON-NLS-1$
	private static final String ATT_LICENSE_ID = "licenseId"; //$NON-NLS-1$
	private static final String ATT_GROUPING = "grouping"; //$NON-NLS-1$
	private static final String ATT_PRIMARY = "primary"; //$NON-NLS-1$
	private static final String ATT_FILE = "file"; //$NON-NLS-1$
	private static final String ATT_LABEL = "label"; //$NON-NLS-1$
	private static final String ATT_LICENSE_TYPE = "licenseType"; //$NON-NLS-1$

	public static final String LICENSE_TYPE_PERMANENT = "PERMANENT"; //$NON-NLS-1$
	public static final String LICENSE_TYPE_FLOATING = "FLOATING"; //$NON-NLS-1$
	public static final String LICENSE_TYPE_TRIAL = "TRIAL"; //$NON-NLS-1$
	public static final String LICENSE_TYPE_TERM = "TERM"; //$NON-NLS-1$
	public static final String LICENSE_SUB_GROUP = "subGroup"; //$NON-NLS-1$

	/**
	 * Binding of a license to an offering or fix.
	 * 
	 */
	private static final class LicenseBinding implements Comparable {
		public final String licenseId;
		public final String grouping;
		public final String label;
		public final boolean primary;
		public final List subGroups;

		public LicenseBinding(String licenseId, String grouping, String label, boolean primary, List subGroups) {
			this.licenseId = licenseId;
			this.grouping = grouping;
			this.label = label;
			this.primary = primary;
			this.subGroups = subGroups;
		}

		@Override
		public String toString() {
			return licenseId;
		}

		/**
		 * Equality, hash code and ordering all use licenseId alone, so two bindings with the same
		 * id but different labels or groupings count as one key.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LicenseBinding) {
				LicenseBinding other = (LicenseBinding) obj;
				return other.licenseId.equals(licenseId);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Util.hashCode(licenseId);
		}

		/**
		 * Orders by licenseId with String.compareTo; any other object makes this compare as
		 * smaller (-1).
		 */
		public int compareTo(Object o) {
			if (o instanceof LicenseBinding) {
				LicenseBinding other = (LicenseBinding) o;
				return this.licenseId.compareTo(other.licenseId);
			}
			return -1;
		}
	}

	/**
	 * Specification for a license that has been bound to an offering or fix.
	 * 
	 */
	public static final class License {
		private final Bundle bundle;
		private final String fileName;
		private String label;
		private String grouping;
		private boolean primary;
		private List subGroups;
		/**
		 * Per-locale text cache that also keeps the empty string stored when no file was found, so
		 * a missing file is logged once per locale and not searched again.
		 */
		private final Map localeLicenseMap = new HashMap();
		private final Map localeFileFullPath = new HashMap();

		License(Bundle bundle, String fileName) {
			this.bundle = bundle;
			this.fileName = fileName;
			this.primary = false;
		}

		void setPrimary(boolean primary) {
			this.primary = primary;
		}

		public boolean isPrimary() {
			return primary;
		}

		/**
		 * Obtain the license for the given locale.
		 * 
		 * @param locale
		 * @return text of license or empty if license not found
		 */
		public String getLicenseText(Locale locale) throws IOException {
			String existingLicenseText = (String) localeLicenseMap.get(locale);

			if (existingLicenseText == null) {

				// The $nl$ segment lets FileLocator look for locale-specific variants of the file;
				// the override map makes it use the given locale, e.g. fr_FR, instead of the
				// platform default.
				IPath path = new Path("$nl$/" + fileName); //$NON-NLS-1$
				Map overrideMap = Collections.singletonMap("$nl$", locale.toString()); //$NON-NLS-1$
				URL url = FileLocator.find(bundle, path, overrideMap);
				if (url == null) {
					ComIbmCicCommonCorePlugin
							.log(new Status(IStatus.ERROR, bundle.getSymbolicName(), 0,
									"Could not find " //$NON-NLS-1$
											+ fileName + " for locale " //$NON-NLS-1$
											+ locale.toString(), null));
					existingLicenseText = ""; //$NON-NLS-1$
				} else {
					String fullPath = (String) localeFileFullPath.get(locale);
					if (fullPath == null)
						localeFileFullPath.put(locale, url.getFile());

					BufferedReader reader = null;
					try {
						/*
						 * Strip the unicode BOM (byte order mark) if existing
						 */
						final PushbackInputStream in = processBOM(url.openStream());
						// Decoding starts after any BOM bytes were dropped, so the text does not
						// begin with U+FEFF.
						reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); //$NON-NLS-1$

						char[] buffer = new char[2048];
						StringBuffer licenseText = new StringBuffer();
						int length = 0;
						while ((length = reader.read(buffer)) != -1) {
							licenseText.append(buffer, 0, length);
						}
						existingLicenseText = licenseText.toString();
					} catch (IOException e) {
						// On a read failure nothing is cached, so the next call for this locale
						// tries again; the reader is still closed in finally.
						ComIbmCicCommonCorePlugin.logException(e);
						throw e;
					} finally {
						if (reader != null)
							reader.close();
					}
				}
			}

			localeLicenseMap.put(locale, existingLicenseText);
			return existingLicenseText;
		}

		/**
		 * Reads up to three bytes and pushes all of them back unless they are exactly EF BB BF.
		 * Example: a file starting with L, i, c reads 3, unreadCount stays 3 and all three are
		 * unread; a file starting with the BOM gives unreadCount 0, so those bytes are dropped.
		 * With only two bytes, bomBuffer[2] stays 0, so there is no match and both are unread. An
		 * empty stream returns -1 and nothing is unread.
		 */
		private PushbackInputStream processBOM(InputStream in) throws IOException {
			final int BOM_SIZE = 3; // length of UTF-8 BOM
			PushbackInputStream pushBackStream = new PushbackInputStream(in, BOM_SIZE);
			byte[] bomBuffer = new byte[BOM_SIZE];
			int actuallyReadCount = pushBackStream.read(bomBuffer, 0, BOM_SIZE);

			int unreadCount = actuallyReadCount;
			if (bomBuffer[0] == (byte) 0xef && bomBuffer[1] == (byte) 0xbb && bomBuffer[2] == (byte) 0xbf) {
				unreadCount = unreadCount - BOM_SIZE;
			}
			if (unreadCount > 0)
				pushBackStream.unread(bomBuffer, actuallyReadCount - unreadCount, unreadCount);
			return pushBackStream;
		}

		void setLicenseLabel(String label) {
			this.label = label;
		}

		public String getLicenseLabel() {
			return label;
		}

		@Override
		public String toString() {
			return getLicenseLabel();
		}

		void setGrouping(String grouping) {
			this.grouping = grouping;
		}

		public String getGrouping() {
			return grouping;
		}

		void setSubGroups(List subGroups) {
			this.subGroups = subGroups;
		}

		public List getSubGroups() {
			return subGroups;
		}

		/**
		 * Null until getLicenseText has found the file for this locale; only the first URL found
		 * is kept.
		 */
		public String getFileFullPathName(Locale locale) {
			return (String) localeFileFullPath.get(locale);
		}
	}

	/**
	 * @return the singleton instance
	 */
	public static LicenseFactory getInstance() {
		// Created on the first call; later calls return the same instance.
		if (instance == null) {
			instance = new LicenseFactory();
		}
		return instance;
	}

	private static LicenseFactory instance;

	/**
	 * Sort a license array with alphabetical order of licenses' group.
	 * 
	 * @param licenses
	 * @return sorted array of licenses with alphabetical order of licenses' group.
	 */
	public License[] sortLicensesArray(License[] licenses) {
		// Sorts the passed array in place and returns that same array; String.compareTo puts
		// uppercase before lowercase, and every grouping must be non-null.
		Arrays.sort(licenses, (License arg0, License arg1) -> {
			return arg0.getGrouping().compareTo(arg1.getGrouping());
		});
		return licenses;
	}

	/**
	 * @param offeringOrFix
	 * @return array of licenses that apply for given offering, empty if none
	 *         defined.
	 */
	public License[] findLicenseTextFor(IOfferingOrFix offeringOrFix) {
		return findLicenseTextFor(offeringOrFix, LICENSE_TYPE_TRIAL);
	}

	/**
	 * @param offeringOrFix
	 * @param licenseType   license type
	 * @return array of licenses that apply for given offering with given type,
	 *         empty if none defined.
	 */
	public License[] findLicenseTextFor(IOfferingOrFix offeringOrFix, String licenseType) {
		IExtensionPoint licensePoint = Platform.getExtensionRegistry()
				.getExtensionPoint(ComIbmCicCommonCorePlugin.getPluginId(), TAG_LICENSE_TEXT);
		IExtension[] extensions = licensePoint.getExtensions();

		// The loop follows the map's sorted order, so the returned array does too.
		SortedMap licenseBindings = findOfferingOrFixBindings(offeringOrFix, TAG_LICENSE_OFFERING_BINDING,
				TAG_LICENSE_FIX_BINDING, extensions);
		List pageList = new ArrayList();
		for (Iterator i = licenseBindings.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			LicenseBinding binding = (LicenseBinding) entry.getKey();
			IExtension extension = (IExtension) entry.getValue();

			// True when findByTagAndAttr finds any license element in this extension with the
			// requested licenseType, whatever its licenseId.
			boolean useSpecifiedLicenseType = findByTagAndAttr(TAG_LICENSE, ATT_LICENSE_TYPE, licenseType,
					extension).length > 0;

			IConfigurationElement[] elements = findByTagAndAttr(TAG_LICENSE, ATT_LICENSE_ID, binding.licenseId,
					extension);
			for (IConfigurationElement element : elements) {
				// If a typed match exists, only elements of exactly that type are used; otherwise
				// only elements with no or empty licenseType are. Example: L1 declared once as
				// TRIAL and once untyped gives the TRIAL element for a TRIAL request and the
				// untyped one for PERMANENT. An extension with only a TERM element gives nothing
				// for TRIAL.
				if (useSpecifiedLicenseType && licenseType.equals(element.getAttribute(ATT_LICENSE_TYPE))
						|| !useSpecifiedLicenseType && (element.getAttribute(ATT_LICENSE_TYPE) == null
								|| element.getAttribute(ATT_LICENSE_TYPE).length() == 0)) {
					License license = createLicense(element);
					if (license != null) {
						// A binding without label or grouping falls back to the offering or fix
						// name for both.
						license.setLicenseLabel(binding.label != null ? binding.label : offeringOrFix.getName());
						license.setGrouping(binding.grouping != null ? binding.grouping : offeringOrFix.getName());
						license.setPrimary(binding.primary);
						license.setSubGroups(binding.subGroups);
						pageList.add(license);
					}
				}
			}

		}
		return (License[]) pageList.toArray(new License[pageList.size()]);
	}

	/**
	 * Returns null when the element has no file attribute or no bundle matches the contributor
	 * name; findLicenseTextFor skips such elements.
	 */
	private License createLicense(IConfigurationElement element) {
		String file = element.getAttribute(ATT_FILE);
		if (file == null)
			return null;
		String namespace = element.getContributor().getName();

		Bundle bundle = Platform.getBundle(namespace);
		if (bundle == null)
			return null;
		return new License(bundle, file);
	}

	@Override
	protected Comparable createBindingEntry(IConfigurationElement element) {
		String licenseId = element.getAttribute(ATT_LICENSE_ID);
		String label = element.getAttribute(ATT_LABEL);
		String grouping = element.getAttribute(ATT_GROUPING);
		boolean primary = Boolean.valueOf(element.getAttribute(ATT_PRIMARY));
		if (licenseId == null)
			return null;

		// A fresh list is made even without sub-group children, so a License from
		// findLicenseTextFor never has null sub-groups.
		List subGroups = new ArrayList();
		IConfigurationElement[] childrenElements = element.getChildren();
		parseSubGroupElements(childrenElements, subGroups);

		return new LicenseBinding(licenseId, grouping, label, primary, subGroups);
	}

	/**
	 * Collects each subGroup label depth first into one flat list. Example: A containing B,
	 * followed by C, gives [A, B, C]. Other children and their descendants are skipped, and a
	 * sub-group without a label adds null.
	 */
	private void parseSubGroupElements(IConfigurationElement[] elements, List subGroups) {
		for (IConfigurationElement element : elements) {
			if (element.getName().equals(LICENSE_SUB_GROUP)) {
				subGroups.add(element.getAttribute(ATT_LABEL));
				parseSubGroupElements(element.getChildren(), subGroups);
			}
		}
	}

}
