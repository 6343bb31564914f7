/*
 * Builds and holds the digest for one repository: its properties, one list of offering and update
 * records, fix records, a table of contents, NLS dictionaries keyed by language, and nested
 * digests keyed by location. addOfferingDigestData and addFixDigestData resolve an offering or
 * fix, gather selected properties and translatable keys, then pass the record to addOfferingData
 * or addFixData, which link it to this repository's properties. end prunes fixes that lack
 * required properties, as a user option directs, and emitXML writes the tree as nested repository
 * elements. The reference queries descend into nested digests when there are any, so a composite's
 * content lives in its children.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryUpdateOfferingHandler;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.internal.IFixInternal;
import com.ibm.cic.common.core.model.proxy.FixReference;
import com.ibm.cic.common.core.model.proxy.IFixReference;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.model.proxy.OfferingReference;
import com.ibm.cic.common.core.model.utils.FixProperty;
import com.ibm.cic.common.core.model.utils.LicenseUtils;
import com.ibm.cic.common.core.model.utils.OfferingOrFixProperty;
import com.ibm.cic.common.core.model.utils.OfferingProperty;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.repository.nls.NLSUtils;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.core.utils.XMLWriter;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RepositoryDigestRepositoryData {
	/**
	 * Used only by end, to log the fixes it removes.
	 */
	private static final Logger log = Logger.getLogger(RepositoryDigestRepositoryData.class);

	/**
	 * Dictionary languages in lookup order; resolveNL returns the first dictionary hit in this
	 * order.
	 */
	private static final List<String> LANG_LIST = new ArrayList<String>(
			NLSUtils.calculateBundleNames("default")); //$NON-NLS-1$

	/**
	 * Offering and fix properties copied as-is through addUntranslatedProperties, whose returned
	 * keys are added to the list of keys that need dictionaries.
	 */
	private static final String[] KEYS_OF_INTEREST = new String[] { "offering.type", //$NON-NLS-1$
			"default.profile", "default.user.profile", //$NON-NLS-1$ //$NON-NLS-2$
			"vendor.name", "offering.service.repositories" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Never null; an empty name keeps the name attribute out of emitXML.
	 */
	private final String m_name;

	/**
	 * Maps a language string to a RepositoryDigestDictionary; adding a dictionary for an existing
	 * language replaces the old one.
	 */
	private LinkedProperties m_dictionaries = new LinkedProperties();
	/**
	 * Never null, since the constructor maps null to an empty string; it is the sole identity used
	 * by equals, hashCode and the nested-digest lookup.
	 */
	private final String m_location;
	/**
	 * emitXML writes the useContentData attribute only when this is false; clearDigestInfo resets
	 * it to false.
	 */
	private boolean m_useContentData = false;
	/**
	 * Handed to every offering and fix added here, and written back into by addUpdateProperty;
	 * getFilteredProperties drops the update entries on output.
	 */
	private LinkedProperties m_properties = new LinkedProperties();
	/**
	 * Offerings and updates share this list; isUpdate tells them apart in
	 * getThisRepositoryOnlyOfferingReferences and getUpdates.
	 */
	private List<RepositoryDigestOfferingData> m_offeringAndUpdateDatas = new ArrayList<RepositoryDigestOfferingData>();
	private List<RepositoryDigestFixData> m_fixDatas = new ArrayList<RepositoryDigestFixData>();
	/**
	 * Nested digests; adding through getRepositoryDigestData or addRepositoryDigestData keeps at
	 * most one per location.
	 */
	private List<RepositoryDigestRepositoryData> m_repositoryData = new ArrayList<RepositoryDigestRepositoryData>();
	private RepositoryDigestToc m_toc = new RepositoryDigestToc();
	/**
	 * Set by clearDigestInfo, reset by copyDigestRepositoryData, and exposed through the package
	 * accessors at the end of the class.
	 */
	private boolean m_digestDataCleared = false;

	/**
	 * Leaves out the offering and fix lists, which toString appends.
	 */
	public String toSimpleString() {
		return "Loc:" + m_location + " Name:" + m_name + " UseContent:" + m_useContentData + " Dict_size:"
				+ m_dictionaries.size() + " Props:\n" + m_properties;
	}

	@Override
	public String toString() {
		return toSimpleString() + m_offeringAndUpdateDatas + m_fixDatas;
	}

	/**
	 * Both name and location become empty strings, so all instances made this way are equal under
	 * equals.
	 */
	public RepositoryDigestRepositoryData() {
		this(null, null);
	}

	/**
	 * Nulls become empty strings so equals, hashCode and emitXML never see null.
	 */
	RepositoryDigestRepositoryData(String a_name, String a_location) {
		m_name = (a_name != null) ? a_name : ""; //$NON-NLS-1$
		m_location = (a_location != null) ? a_location : ""; //$NON-NLS-1$
	}

	void setProperty(String key, String value) {
		m_properties.setProperty(key, value);
	}

	void addOfferingData(RepositoryDigestOfferingData offeringData) {
		// remove any existing offering to make sure when we add this new
		// one that it's the last one in the list
		m_offeringAndUpdateDatas.remove(offeringData);
		m_offeringAndUpdateDatas.add(offeringData);
		// The parent link and this repository's properties let the offering work out its platform
		// slice, any unavailable reason, and the update marker written back by addUpdateProperty.
		offeringData.setParent(this);
		offeringData.setPlatformSlice(m_properties);
		offeringData.setUnavailableReason(m_properties);
		addUpdateProperty(offeringData);
	}

	/**
	 * The remove-then-add keeps one entry per equal fix, with the newest last, which fixes emitXML
	 * order.
	 */
	void addFixData(RepositoryDigestFixData fixData) {
		// replace any existing equal fix data with the new one
		m_fixDatas.remove(fixData);
		m_fixDatas.add(fixData);
		fixData.setUnavailableReason(m_properties);
		fixData.setParent(this);
	}

	/**
	 * Special handling for update offerings to flag this repository as having
	 * updates in it.
	 * 
	 * @param offeringData
	 *            offering data to check and update.
	 */
	void addUpdateProperty(RepositoryDigestOfferingData offeringData) {
		// The repository's property set is passed in, so the offering data writes the update
		// marker into it.
		offeringData.addUpdateProperty(m_properties);
	}

	/**
	 * True only for an enhanced fix whose applicable-offering list is empty.
	 */
	private boolean badFixMissingApplicableOffering(RepositoryDigestFixData rdfd) {
		if (!rdfd.isEnhancedFix()) {
			// There is currently no way for the old style fix to perform this check.
			return false;
		}
		return rdfd.getApplicableOfferings().isEmpty();
	}

	/**
	 * Looks up the key in the translated properties; addFixDigestData writes recommended for every
	 * fix it builds.
	 */
	private boolean badFixMissingRecommended(RepositoryDigestFixData rdfd) {
		return !rdfd.getTranslatedProperties().containsKey("recommended"); //$NON-NLS-1$
	}
	
	/**
	 * A fix is bad if either check fails; end repeats both checks to say which one failed.
	 */
	private boolean badFix(RepositoryDigestFixData rdfd) {
		if (badFixMissingApplicableOffering(rdfd) || badFixMissingRecommended(rdfd)) {
			return true;
		}
		return false;
	}

	/**
	 * String.matches needs the whole location string to match: an http or https URL whose host
	 * ends in the domain given in the pattern and whose path starts with
	 * /software/repositorymanager. Anything else, or a null path, returns false.
	 */
	private boolean cwaRepository(ICicLocation remotePath) {
		// Don't do anything if we have no remote path
		if (remotePath == null) {
			return false;
		}
		// must point to the vendor's repository manager
		return remotePath.toString().matches(
				"https?://[^/]*\\.vendor\\.example/software/repositorymanager.*"); //$NON-NLS-1$
	}

	/**
	 * Removes bad fixes after loading. With option value all every bad fix is dropped; otherwise a
	 * bad fix is dropped only if the value is not none, is entitled, and the remote path passes
	 * cwaRepository. All other bad fixes stay.
	 */
	void end(String inputStreamUrl, ICicLocation remotePath) {
		// Removal goes through iterator.remove so the list can shrink while it is walked.
		for (Iterator iterator = m_fixDatas.iterator(); iterator.hasNext();) {
			RepositoryDigestFixData rdfd = (RepositoryDigestFixData) iterator.next();
			boolean ignoreFix = false;
			if (badFix(rdfd)) {
				if (UserOptions.CIC_IGNORE_BAD_FIXES.isValueAll()) {
					ignoreFix = true;
				} else if (!UserOptions.CIC_IGNORE_BAD_FIXES.isValueNone() &&
						UserOptions.CIC_IGNORE_BAD_FIXES.isValueEntitled() && cwaRepository(remotePath)) {
					// CWA checking
					ignoreFix = true;
				}
				// One multistatus per dropped fix: a header naming the stream and fix, one child
				// per failed check, and one naming the option, its value and the literal none.
				if (ignoreFix) {
					// Log and remove the fix
					IStatus ws = Statuses.WARNING.get(Messages.RepositoryDigest_FixDigestBad,
							new Object[] { inputStreamUrl, rdfd.toString() });
					CicMultiStatus ms = Statuses.ST.createMultiStatusFromStatus(ws);
					if (badFixMissingRecommended(rdfd)) {
						ms.add(Statuses.WARNING.get(Messages.RepositoryDigest_FixDigestMissingRecommendedProperty));
					}
					if (badFixMissingApplicableOffering(rdfd)) {
						ms.add(Statuses
								.WARNING.get(Messages.RepositoryDigest_FixDigestMissingApplicableOfferingProperty));
					}
					ms.add(Statuses.WARNING.get(Messages.RepositoryDigest_FixDigestIgnoredDueToSystemProperty,
							new Object[] { UserOptions.CIC_IGNORE_BAD_FIXES.getName(),
									UserOptions.CIC_IGNORE_BAD_FIXES.value(), "none" })); //$NON-NLS-1$
					log.status(ms);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The assert runs only when assertions are enabled; a null table of contents would later fail
	 * in emitXML and clearDigestInfo.
	 */
	void setToc(RepositoryDigestToc a_toc) {
		assert a_toc != null;
		m_toc = a_toc;
	}

	/**
	 * Copies every property except the update markers that addUpdateProperty added, so those
	 * markers are never written out.
	 */
	private LinkedProperties getFilteredProperties() {
		LinkedProperties result = new LinkedProperties();
		for (String name : m_properties.getPropertyKeys()) {
			if (!RepositoryUpdateOfferingHandler.isUpdateProperty(name)) {
				result.setProperty(name, m_properties.getProperty(name));
			}
		}
		return result;
	}

	/**
	 * Writes this digest to the specified writer. If {@code emitLocation} is
	 * {@code true}, then the {@code location} attribute is emitted. If
	 * {@code false}, it is not.
	 */
	void emitXML(XMLWriter writer, boolean emitLocation) {
		// Child order is properties, offerings and updates, fixes, table of contents, nested
		// repositories, then dictionaries.
		writer.start("repository"); //$NON-NLS-1$
		if (m_name.length() > 0) {
			writer.attribute("name", m_name); //$NON-NLS-1$
		}
		if (emitLocation)
			writer.attribute("location", m_location); //$NON-NLS-1$
		if (!useContentData())
			writer.attribute("useContentData", false); //$NON-NLS-1$

		writer.write(getFilteredProperties());
		for (RepositoryDigestOfferingData offeringData : m_offeringAndUpdateDatas) {
			offeringData.emitXML(writer);
		}
		for (RepositoryDigestFixData fixData : m_fixDatas) {
			fixData.emitXML(writer);
		}
		m_toc.emitXML(writer);
		// Nested digests always get the location attribute, whatever emitLocation says.
		for (RepositoryDigestRepositoryData repData : m_repositoryData)
			repData.emitXML(writer, true);

		for (Iterator valueIterator = m_dictionaries.values().iterator(); valueIterator.hasNext();) {
			RepositoryDigestDictionary dictionary = (RepositoryDigestDictionary) valueIterator.next();
			dictionary.emitXML(writer);
		}
		writer.end("repository"); //$NON-NLS-1$
	}

	/**
	 * If nested digests exist, only their offerings are returned, recursively, and this
	 * repository's own list is skipped.
	 */
	List<IOfferingReference> getOfferingReferences(boolean includeUnavailable) {
		if (!m_repositoryData.isEmpty()) {
			List<IOfferingReference> result = new ArrayList<IOfferingReference>();
			for (RepositoryDigestRepositoryData repData : m_repositoryData) {
				result.addAll(repData.getOfferingReferences(includeUnavailable));
			}
			return result;
		}
		return getThisRepositoryOnlyOfferingReferences(includeUnavailable);
	}

	/**
	 * Skips updates, and unavailable offerings unless asked for; each kept record gets
	 * performNlUpdate before it is wrapped in a reference.
	 */
	public List<IOfferingReference> getThisRepositoryOnlyOfferingReferences(boolean includeUnavailable) {
		List<IOfferingReference> result = new ArrayList<IOfferingReference>();
		for (RepositoryDigestOfferingData offeringData : m_offeringAndUpdateDatas) {
			if (offeringData.isUpdate()) {
				continue;
			}
			if (includeUnavailable || offeringData.getUnavailableReason() == null) {
				offeringData.performNlUpdate();
				OfferingReference r = new OfferingReference(offeringData);
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Same rules as getOfferingReferences: nested digests take over when present, and unavailable
	 * fixes are skipped unless asked for.
	 */
	List<IFixReference> getFixReferences(boolean includeUnavailable) {
		List<IFixReference> result = new ArrayList<IFixReference>();
		if (!m_repositoryData.isEmpty()) {
			for (RepositoryDigestRepositoryData repData : m_repositoryData) {
				result.addAll(repData.getFixReferences(includeUnavailable));
			}
			return result;
		}
		for (RepositoryDigestFixData fixData : m_fixDatas) {
			if (!includeUnavailable && (fixData.getUnavailableReason() != null)) {
				continue;
			}
			fixData.performNlUpdate();
			FixReference r = new FixReference(fixData);
			result.add(r);
		}
		return result;
	}

	/**
	 * Composite handling depends on the LayoutPolicy property, not on whether nested digests
	 * exist, so a repository without that property returns only its own updates.
	 */
	List<IOfferingReference> getUpdates(boolean includeUnavailable) {
		List<IOfferingReference> result = new ArrayList<IOfferingReference>();
		if ("CompositeRepository".equals(m_properties.getProperty("LayoutPolicy"))) { //$NON-NLS-1$ //$NON-NLS-2$
			for (RepositoryDigestRepositoryData repData : m_repositoryData) {
				result.addAll(repData.getUpdates(includeUnavailable));
			}
			return result;
		}
		for (RepositoryDigestOfferingData offeringData : m_offeringAndUpdateDatas) {
			if (offeringData.isUpdate()) {
				if (includeUnavailable || offeringData.getUnavailableReason() == null) {
					offeringData.performNlUpdate();
					OfferingReference r = new OfferingReference(offeringData);
					// Each update reference is linked to its base offering data.
					r.setUpdate(offeringData.getBaseOfferingData());
					result.add(r);
				}
			}
		}
		return result;
	}

	/**
	 * Equality rests only on location; the name plays no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof RepositoryDigestRepositoryData) {
			RepositoryDigestRepositoryData other = (RepositoryDigestRepositoryData) o;
			if (other.m_location == m_location) {
				// compare by reference on the String is okay. Two
				// RepositoryDigestData should be equal if they have
				// the same location
				return true;
			}
			if (m_location.equals(other.m_location)) {
				return true;
			}
			// Reached only when the locations differ, so this falls back to Object identity.
			return super.equals(o);
		}
		return false;
	}

	/**
	 * Matches equals, which uses only location; every digest with an empty location hashes to the
	 * same value.
	 */
	@Override
	public int hashCode() {
		/*
		 * Two RepositoryDigestData should be Object.equal() if they have the
		 * same location. The name is arbitrary.
		 */
		return m_location.hashCode() * 3;
	}

	/**
	 * Clears all the data.
	 */
	void clear() {
		// Clearing digest info first also clears nested digests before the nested list itself is
		// dropped.
		clearDigestInfo();
		// clear all collections
		if (m_properties.size() > 0)
			m_properties.clear();
		if (m_repositoryData.size() > 0)
			m_repositoryData.clear();
		if (m_dictionaries.size() > 0)
			m_dictionaries.clear();
	}

	/**
	 * Clears only the digest data.
	 */
	public void clearDigestInfo() {
		if (m_offeringAndUpdateDatas.size() > 0 || m_fixDatas.size() > 0) {
			// This will clear the offering datas, which also contain the update data
			m_offeringAndUpdateDatas.clear();
			m_fixDatas.clear();
		}
		if (!m_toc.isEmpty())
			m_toc.clear();
		for (RepositoryDigestRepositoryData repData : m_repositoryData) {
			repData.clearDigestInfo();
		}
		m_digestDataCleared = true;
		setUseContentData(false);
	}

	/**
	 * Resolves the offering only if it is not already resolved, and unresolves it afterwards
	 * whatever the resolve status was, so the caller's resolved state is kept. A resolve error or
	 * cancel skips digesting and is returned.
	 */
	public IStatus addOfferingDigestData(IOffering of, IProgressMonitor progressMonitor) {
		IStatus return_value = Status.OK_STATUS;
		boolean resolveAndUnresolveOffering = !of.isResolved();
		if (resolveAndUnresolveOffering) {
			return_value = resolve(of, progressMonitor);
		}
		if (!StatusUtil.isErrorOrCancel(return_value)) {
			// Collects the NL keys that need dictionary entries, used once all properties are
			// added.
			ArrayList<String> translatable = new ArrayList<String>();

			// an actual offering
			RepositoryDigestOfferingData odd = new RepositoryDigestOfferingData(of.getIdentity(), of.getVersion());
			// offering info
			Information ofInfo = of.getInformation();
			if (ofInfo != null) {
				odd.setInformation(ofInfo);
				NLSUtils.addKeyToCollectionIfNlKey(ofInfo.getNameKey(), translatable);
				NLSUtils.addKeyToCollectionIfNlKey(ofInfo.getDescriptionKey(), translatable);
			}
			odd.setBaseOfferingInfo(RepositoryDigestBaseOfferingData.createOfferingUpdate(of));
			// This content repository supplies both the table-of-contents entries and the NLS
			// files for the dictionaries.
			IContentRepository contRep = RepositoryUtils.getContentRepository(of);
			// toc info
			odd.addTocEntryList(of.getLocation(), contRep);
			/*
			 * These properties are NOT translatable. These properties allow the
			 * repository authors to do additional things.
			 */
			{
				translatable.addAll(odd.addUntranslatedProperties(of, KEYS_OF_INTEREST));

				// TODO: is admin desirable to be emitted separately or in the
				// properties list?
				boolean requiresAdmin = OfferingProperty.requiresAdminUser(of);
				// Only the non-default value is recorded: RequiresAdmin is written only when
				// false, while the flags below it are written only when true.
				if (!requiresAdmin)
					odd.addUntranslatedProperty("offering.RequiresAdmin", //$NON-NLS-1$
							Boolean.toString(requiresAdmin));

				boolean supportsConsoleMode = OfferingProperty.supportsConsoleMode(of);
				if (supportsConsoleMode)
					odd.addUntranslatedProperty("supports.console.mode", //$NON-NLS-1$
							Boolean.toString(supportsConsoleMode));

				boolean supportsGroupMode = OfferingProperty.supportsGroupMode(of);
				if (supportsGroupMode)
					odd.addUntranslatedProperty("offering.SupportsGroupMode", //$NON-NLS-1$
							Boolean.toString(supportsGroupMode));

				boolean betaCompatible = OfferingProperty.isBetaCompatible(of);
				if (betaCompatible)
					odd.addUntranslatedProperty("beta.compatible", //$NON-NLS-1$
							Boolean.toString(betaCompatible));

				boolean betaInstallationOnly = OfferingProperty.isBetaInstallationOnly(of);
				if (betaInstallationOnly)
					odd.addUntranslatedProperty("beta.installation.only", //$NON-NLS-1$
							Boolean.toString(betaInstallationOnly));

				String license_kinds = LicenseUtils.getLicenseKinds(of, false);
				odd.addUntranslatedProperty("OfferingReference.LicensesKinds", license_kinds); //$NON-NLS-1$

				String lum_id = LicenseUtils.getOfferingLumIdsAsString(of);
				odd.addUntranslatedProperty("OfferingReference.enablement.lum.id", lum_id); //$NON-NLS-1$

				String lum_ver = LicenseUtils.getOfferingLumVersionsAsString(of);
				odd.addUntranslatedProperty("OfferingReference.enablement.lum.version", lum_ver); //$NON-NLS-1$

				String supportedOS = OfferingProperty.getSupportedOS(of);
				// An empty OS string is left out.
				if (supportedOS.length() > 0) {
					odd.addUntranslatedProperty("supportedOS", supportedOS); //$NON-NLS-1$
				}

				String supportedPlatforms = OfferingProperty.getSupportedPlatforms(of);
				if (supportedPlatforms != null) {
					odd.addUntranslatedProperty("supportedPlatforms", supportedPlatforms); //$NON-NLS-1$
				}

				boolean supportsPortableMode = OfferingOrFixProperty.supportsPortable(of);
				if (supportsPortableMode)
					odd.addUntranslatedProperty("supports.portable", //$NON-NLS-1$
							Boolean.toString(supportsPortableMode));

				boolean supportsWebUIMode = OfferingOrFixProperty.supportsWebUI(of);
				if (supportsWebUIMode)
					odd.addUntranslatedProperty("supports.web.ui", //$NON-NLS-1$
							Boolean.toString(supportsWebUIMode));

				boolean importEnabled = OfferingProperty.isImportEnabled(of);
				if (importEnabled)
					odd.addUntranslatedProperty("import.enabled", Boolean.toString(importEnabled)); //$NON-NLS-1$

				boolean validateImportProfile = OfferingProperty.validateImportProfile(of);
				if (validateImportProfile)
					odd.addUntranslatedProperty("import.profile.validation", //$NON-NLS-1$
							Boolean.toString(validateImportProfile));

				// Written only when the value is not false; a missing key counts as false.
				addNonDefaultProperty(odd, of, "extension.of.extension", false); //$NON-NLS-1$

				// Written only when the property is present and not empty.
				addNonDefaultProperty(odd, of, "offering.display.after", ""); //$NON-NLS-1$ //$NON-NLS-2$

				boolean showPkgInstalledDlg = OfferingProperty.showHasBeenInstalledDialog(of);
				// Written only when the dialog is turned off.
				if (!showPkgInstalledDlg) {
					odd.addUntranslatedProperty("offering.showDialog.installed", //$NON-NLS-1$
							Boolean.toString(showPkgInstalledDlg));
				}
			}

			// dictionaries
			odd.addRepositoryDigestDictionaryList(translatable, contRep);
			addOfferingData(odd);
		}
		if (resolveAndUnresolveOffering)
			RepositoryUtils.unresolve(of);
		return return_value;
	}

	/**
	 * An OK status becomes the shared OK_STATUS, and code 6058 is also treated as OK (see the
	 * existing comment); any other status is returned as is.
	 */
	private IStatus resolve(IOfferingOrFix oof, IProgressMonitor monitor) {
		IStatus status = RepositoryUtils.resolve(oof, monitor);
		if (status.isOK()) {
			return Status.OK_STATUS;
		}
		// We can digest offerings that won't resolve.  They just won't have all their properties.
		if (status.getCode() == 6058) {
			return Status.OK_STATUS;
		}
		return status;
	}

	/**
	 * Boolean form of the check below, comparing against "true" or "false".
	 */
	private void addNonDefaultProperty(RepositoryDigestOfferingData odd, IOffering offering, String key,
			boolean defaultValue) {
		addNonDefaultProperty(odd, offering, key, Boolean.toString(defaultValue));
	}

	/**
	 * Write property for key only if it's value differs from the default value.
	 */
	private void addNonDefaultProperty(RepositoryDigestOfferingData odd, IOffering offering, String key,
			String defaultValue) {
		String value = offering.getProperties().getProperty(key, defaultValue);
		if (!defaultValue.equals(value))
			odd.addUntranslatedProperty(key, value);
	}

	/**
	 * Scans the fix for TOC and properties of interest and adds information to
	 * the digest data.
	 * 
	 * @param a_fix
	 * @param pm
	 */
	public IStatus addFixDigestData(IFix a_fix, IProgressMonitor pm) {

		IStatus return_value = resolve(a_fix, pm);
		if (!StatusUtil.isErrorOrCancel(return_value)) {
			ArrayList<String> translatable = new ArrayList<String>();
			RepositoryDigestFixData fdd = null;
			// An enhanced fix carries its list of applicable offerings; the other kind is cast to
			// IFixInternal for one offering id and version.
			if (a_fix.isEnhancedFix()) {
				fdd = new RepositoryDigestFixData(a_fix.getIdentity(), a_fix.getVersion(), a_fix.getApplicableOfferings());
			} else { // old style fix behavior
				fdd = new RepositoryDigestFixData(a_fix.getIdentity(), a_fix.getVersion(), ((IFixInternal) a_fix).getInternalOfferingId(),
						((IFixInternal) a_fix).getInternalOfferingVersion());
			}
			Information fixInfo = a_fix.getInformation();
			if (fixInfo != null) {
				fdd.setInformation(fixInfo);
				NLSUtils.addKeyToCollectionIfNlKey(fixInfo.getNameKey(), translatable);
				NLSUtils.addKeyToCollectionIfNlKey(fixInfo.getDescriptionKey(), translatable);
			}
			IContentRepository contRep = RepositoryUtils.getContentRepository(a_fix);
			fdd.addTocEntryList(a_fix.getLocation(), contRep);
			boolean betaCompatible = OfferingProperty.isBetaCompatible(a_fix);
			if (betaCompatible)
				fdd.addUntranslatedProperty("beta.compatible", Boolean.toString(betaCompatible)); //$NON-NLS-1$

			boolean recommended = FixProperty.isRecommended(a_fix);
			// The only fix property written whether it is true or false.
			fdd.addUntranslatedProperty("recommended", Boolean.toString(recommended)); //$NON-NLS-1$
			
			boolean betaInstallationOnly = OfferingProperty.isBetaInstallationOnly(a_fix);
			if (betaInstallationOnly)
				fdd.addUntranslatedProperty("beta.installation.only", //$NON-NLS-1$
						Boolean.toString(betaInstallationOnly));

			String supportedPlatforms = OfferingProperty.getSupportedPlatforms(a_fix);
			if (supportedPlatforms != null) {
				fdd.addUntranslatedProperty("supportedPlatforms", supportedPlatforms); //$NON-NLS-1$
			}
			
			boolean supportsPortableMode = OfferingOrFixProperty.supportsPortable(a_fix);
			if (supportsPortableMode)
				fdd.addUntranslatedProperty("supports.portable", Boolean.toString(supportsPortableMode)); //$NON-NLS-1$
			
			boolean importEnabled = OfferingProperty.isImportEnabled(a_fix);
			if (importEnabled)
				fdd.addUntranslatedProperty("import.enabled", Boolean.toString(importEnabled)); //$NON-NLS-1$
			
			boolean supportsGroupMode = OfferingProperty.supportsGroupMode(a_fix);
			if (supportsGroupMode)
				fdd.addUntranslatedProperty("offering.SupportsGroupMode", //$NON-NLS-1$
						Boolean.toString(supportsGroupMode));
			
			// The keys of interest are added last, and any NL keys they hold join the dictionary
			// list.
			translatable.addAll(fdd.addUntranslatedProperties(a_fix, KEYS_OF_INTEREST));

			fdd.addRepositoryDigestDictionaryList(translatable, contRep);
			addFixData(fdd);
		}
		return return_value;
	}

	public LinkedProperties getProperties() {
		return m_properties;
	}

	public boolean useContentData() {
		return m_useContentData;
	}

	public void setUseContentData(boolean contentData) {
		m_useContentData = contentData;
	}

	/**
	 * Finds or creates the nested digest for the location; the name is used only when a new one is
	 * created.
	 */
	public RepositoryDigestRepositoryData getRepositoryDigestData(String name, String location) {
		assert (location != null);
		RepositoryDigestRepositoryData return_value = findRepositoryDigestData(location);
		if (return_value == null) {
			return_value = new RepositoryDigestRepositoryData(name, location);
			m_repositoryData.add(return_value);
		}
		return return_value;
	}

	/**
	 * If an RepositoryDigestData exists for the given location it is removed
	 * from the list of nested RepositoryDigestData.
	 * 
	 * @param location
	 *            location
	 * @return RepositoryDigestData or null
	 */
	public RepositoryDigestRepositoryData removeRepositoryDigestData(String location) {
		// The assert works only when assertions are enabled; the lookup uses location.equals on
		// each nested digest.
		assert (location != null);
		RepositoryDigestRepositoryData return_value = findRepositoryDigestData(location);
		if (return_value != null)
			m_repositoryData.remove(return_value);
		return return_value;
	}

	/**
	 * Add the specified RepositoryDigestData as a nested repository digest.
	 * 
	 * @param rdd
	 *            a RepositoryDigestData to be added
	 */
	public void addRepositoryDigestData(RepositoryDigestRepositoryData rdd) {
		// If a digest already exists for that location it is kept and rdd is dropped.
		RepositoryDigestRepositoryData rddCurrent = findRepositoryDigestData(rdd.getLocation());
		if (rddCurrent == null) {
			m_repositoryData.add(rdd);
		}
	}

	/**
	 * Locates the nested RepositoryDigestData for the given location.
	 * 
	 * @param location
	 *            location to locate
	 * @return RepositoryDigestData for the specific location
	 */
	private RepositoryDigestRepositoryData findRepositoryDigestData(String location) {
		// Linear search; the first nested digest with an equal location wins.
		RepositoryDigestRepositoryData return_value = null;
		for (RepositoryDigestRepositoryData repData : m_repositoryData) {
			if (repData.m_location.equals(location)) {
				return_value = repData;
				break;
			}
		}
		return return_value;
	}

	/**
	 * Locations come in the order of the nested list.
	 */
	public String[] getNestedRepositoryLocations() {
		List<String> result = new ArrayList<String>(m_repositoryData.size());
		for (RepositoryDigestRepositoryData repData : m_repositoryData) {
			result.add(repData.getLocation());
		}
		return result.toArray(new String[result.size()]);
	}

	public String getLocation() {
		return m_location;
	}

	/**
	 * Returns the field itself, so changes by the caller change this digest.
	 */
	public List<RepositoryDigestRepositoryData> getRepositoryDigestList() {
		return m_repositoryData;
	}

	/**
	 * Resolve an NL Key to a value
	 * 
	 * @param val
	 * @return NL resolved key (if it exists) or the original string if there is
	 *         no key
	 */
	public String resolveNL(String val) {
		// Drops the first character of the key (the % mark) and tries each language in LANG_LIST
		// order; for example %name looks up name and returns the first value found. With no hit,
		// or for a value that is not a key, the input is returned.
		if (NLSUtils.isNLKey(val)) {
			for (String lang : LANG_LIST) {
				if (m_dictionaries.containsKey(lang)) {
					RepositoryDigestDictionary dict = ((RepositoryDigestDictionary) m_dictionaries.get(lang));
					String val1 = dict.getProperty(val.substring(1));// skip the
					// %
					// character
					if (val1 != null)
						return val1;
				}
			}
			return val;
		}
		return val;
	}

	/**
	 * Adds a dictionary for this repository
	 * 
	 * @param a_dict
	 */
	void addDictionary(RepositoryDigestDictionary a_dict) {
		// A second dictionary for the same language replaces the first.
		m_dictionaries.put(a_dict.getLang(), a_dict);
	}

	/**
	 * Adds a dictionary for each NLS file of the given repository to this
	 * repository data.
	 * 
	 * @param contRep
	 */
	public void addRepositoryDigestDictionaryList(IRepository contRep) {
		// Reads every NLS file of the repository into one dictionary per file, and does not add
		// dictionaries that come out empty.
		String[] fileList = contRep.getNLSFileList();
		for (String element : fileList) {
			Properties prop = new Properties();
			InputStream is;
			try {
				is = contRep.openNLSFileStream(element);
				try {
					prop.load(is);
				} finally {
					FileUtil.close(is);
				}
				// Language comes from the file name: with no underscore it is default; otherwise
				// it is the text between the first underscore and the last dot, so a_de.properties
				// gives de and a_fr_CA.properties gives fr_CA.
				int underscoreIndex = element.indexOf('_');
				String lang;
				if (underscoreIndex == -1) {
					lang = "default"; //$NON-NLS-1$
				} else {
					int dotIndex = element.lastIndexOf('.');
					lang = element.substring(underscoreIndex + 1, dotIndex);
				}
				RepositoryDigestDictionary dict = new RepositoryDigestDictionary(lang);
				for (Enumeration keys = prop.keys(); keys.hasMoreElements();) {
					String key = (String) keys.nextElement();
					String val = prop.getProperty(key);
					// Properties.getProperty returns null for entries whose value is not a String,
					// and those are skipped.
					if (val != null) {
						dict.addProperty(key, val);
					}
				}
				if (!dict.isEmpty()) {
					addDictionary(dict);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Shares the source's collections instead of copying them, so later changes on either object
	 * show in both; name, location, table of contents and useContentData stay as they were.
	 */
	public void copyDigestRepositoryData(RepositoryDigestRepositoryData repDigest) {
		this.m_properties = repDigest.m_properties;
		this.m_offeringAndUpdateDatas = repDigest.m_offeringAndUpdateDatas;
		this.m_fixDatas = repDigest.m_fixDatas;
		this.m_repositoryData = repDigest.m_repositoryData;
		this.m_dictionaries = repDigest.m_dictionaries;
		this.m_repositoryData = repDigest.m_repositoryData;
		// The adopted data counts as loaded again.
		this.m_digestDataCleared = false;
	}

	/**
	 * True after clearDigestInfo until copyDigestRepositoryData or setDigestDataCleared(false).
	 */
	boolean isDigestDataCleared() {
		return m_digestDataCleared;
	}

	void setDigestDataCleared(boolean dataCleared) {
		m_digestDataCleared = dataCleared;
	}
}
