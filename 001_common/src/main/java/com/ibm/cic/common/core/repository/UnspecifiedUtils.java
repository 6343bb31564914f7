/*
 * Fills in unspecified versions and tolerances on included shareable entities, offerings, fixes
 * and assemblies, and rewrites version qualifiers. The empty version and the unspecified tolerance
 * act as markers meaning "not given". The find methods either drop these markers before querying
 * the repository group or, when no version is given, scan all candidates and keep the highest
 * version. The fixup and update methods change the model objects passed in rather than returning
 * copies. The updateAllQualifiers flag, set through setUpdateAllQualifiers, widens which versions
 * getNewVersion rewrites.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.utils.FilterCollectionUtil;
import com.ibm.cic.common.core.utils.VersionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/*
 * Utilities used to fill in missing values.
 * 
 */

public class UnspecifiedUtils {

	/**
	 * Marker for "no version given", compared with equals throughout.
	 */
	public static final Version versionUnspecified = Version.emptyVersion;

	/**
	 * Marker for "no tolerance given"; the find methods treat it like a null tolerance.
	 */
	public static final VersionRange toleranceUnspecified = VersionUtil.UNSPECIFIED_TOLERANCE;

	private static final String QUALIFIER = "qualifier"; //$NON-NLS-1$

	private final IRepositoryGroup repoService;

	/**
	 * When false, only a literal "qualifier" qualifier is replaced. When true, other non-empty
	 * versions get the given qualifier added as well.
	 */
	private boolean updateAllQualifiers = false;

	public UnspecifiedUtils(IRepositoryGroup repoService) {
		this.repoService = repoService;
	}

	private static UnspecifiedUtils defaultUtils = null;

	/**
	 * Built on the first call over the default repository group, and the same instance is returned
	 * on each later call.
	 */
	public static UnspecifiedUtils getDefault() {
		if (defaultUtils == null) {
			IRepositoryGroup repoService = RepositoryGroup.getDefault();
			defaultUtils = new UnspecifiedUtils(repoService);
		}
		return defaultUtils;
	}

	/**
	 * Reads the include's version and tolerance before the lookup, then lets fixupISE fill them
	 * from the match.
	 */
	public IShareableEntity findShareableEntityUpdateIncludedShareableEntity(
			IIncludedShareableEntity include, IProgressMonitor progressMonitor) {

		IIdentity id = include.getIdentity();
		Version version = include.getVersion();
		VersionRange tolerance = include.getTolerance();
		IShareableEntity se = findShareableEntity(id, version, tolerance, progressMonitor);
		fixupISE(include, se);
		return se;
	}

	/**
	 * A null entity leaves the include untouched. Otherwise the content is set; the version is
	 * filled only if unspecified. A fully unspecified tolerance becomes the default tolerance for
	 * the found version, while a tolerance with only its minimum unspecified gets that minimum
	 * replaced by the found version. Any other tolerance is kept.
	 */
	public void fixupISE(IIncludedShareableEntity include, IShareableEntity se) {
		if (se != null) {
			Version version = include.getVersion();
			VersionRange tolerance = include.getTolerance();

			include.setContent(se);

			Version seVersion = se.getVersion();
			if (version.equals(versionUnspecified)) {
				include.setVersion(seVersion);
			}
			if (tolerance.equals(toleranceUnspecified)) {
				include.setTolerance(VersionUtil.getDefaultTolerance(seVersion));
			} else if (tolerance.getMinimum().equals(versionUnspecified)) {
				include.setTolerance(VersionUtil.replaceMinimumForVersion(seVersion, tolerance));
			}
		}
	}

	/**
	 * Returns true only when the version was actually replaced; a null qualifier or no applicable
	 * rewrite leaves it unchanged.
	 */
	public boolean resolveVersionQualifier(IContent content, String qualifier) {
		if (qualifier != null) {
			Version newVersion = getNewVersion(content.getVersion(), qualifier);
			if (newVersion != null) {
				content.setVersion(newVersion);
				return true;
			}
		}
		return false;
	}

	public boolean resolveVersionQualifier(IIncludedShareableEntity ise, String qualifier) {
		if (qualifier != null) {
			Version newVersion = getNewVersion(ise.getVersion(), qualifier);
			if (newVersion != null) {
				ise.setVersion(newVersion);
				return true;
			}
		}
		return false;
	}

	// replaces a literal "qualifier" qualifier; when all qualifiers are updated, appends
	// the given qualifier unless the existing one already ends with it
	private Version getNewVersion(Version version, String qualifier) {

		Version newVersion = null;
		// For example, 1.0.0.qualifier with qualifier v2 becomes 1.0.0.v2, whatever the flag is.
		if (version.getQualifier().equals(QUALIFIER)) {
			newVersion = new Version(version.getMajor(), version.getMinor(), version.getMicro(), qualifier);
		} else if (updateAllQualifiers && !version.equals(versionUnspecified)) {

			String existingQualifier = version.getQualifier();
			String updatedQualifier = null;
			// With the flag set: 1.2.0 becomes 1.2.0.v2, 1.2.0.abc becomes 1.2.0.abc-v2, and
			// 1.2.0.abc-v2 already ends with v2, so null is returned and the version is kept.
			if (existingQualifier == null || existingQualifier.length() == 0) {
				updatedQualifier = qualifier;
			} else if (!existingQualifier.endsWith(qualifier)) {
				updatedQualifier = existingQualifier + '-' + qualifier;
			}

			if (updatedQualifier != null) {
				newVersion = new Version(version.getMajor(), version.getMinor(), version.getMicro(),
						updatedQualifier);
			}
		}

		return newVersion;

	}

	public IAssembly findAssemblyUpdateOfferingOrFixAndAssembly(IOfferingOrFix oof, String qualifier,
			IProgressMonitor monitor) {
		// The offering or fix is rewritten first. An assembly is looked up only if none is
		// attached, and it is found by the assembly version stored before any rewrite. If the
		// assembly's own version then changes, the stored assembly version is updated to match it.
		resolveVersionQualifier(oof, qualifier);
		IAssembly assembly = oof.getAssembly();
		if (assembly == null) {
			assembly = findAssemblyUpdateOfferingOrFix(oof, null);
		}
		if (assembly != null) {
			if (resolveVersionQualifier(assembly, qualifier))
				oof.setAssemblyVersion(assembly.getVersion());
		}
		return assembly;
	}

	/**
	 * Same qualifier handling as above, but with no repository lookup when no assembly is
	 * attached.
	 */
	public void updateQualifierOfferingOrFixAndAssembly(IOfferingOrFix oof, String qualifier) {
		resolveVersionQualifier(oof, qualifier);
		IAssembly assembly = oof.getAssembly();
		if (assembly != null) {
			if (resolveVersionQualifier(assembly, qualifier))
				oof.setAssemblyVersion(assembly.getVersion());
		}
	}

	/**
	 * Searches by assembly id and version with no tolerance. A match that is not an IAssembly
	 * counts as not found. A found assembly is attached, and its version is recorded only when the
	 * stored one was unspecified.
	 */
	public IAssembly findAssemblyUpdateOfferingOrFix(IOfferingOrFix oof, IProgressMonitor progressMonitor) {
		IIdentity id = oof.getAssemblyId();
		Version version = oof.getAssemblyVersion();
		IShareableEntity se = findShareableEntity(id, version, null, progressMonitor);
		if (se == null) {
			return null;
		}
		if (!(se instanceof IAssembly)) {
			return null;
		}
		IAssembly assembly = (IAssembly) se;
		oof.setAssembly(assembly);
		if (version.equals(versionUnspecified))
			oof.setAssemblyVersion(assembly.getVersion());
		return assembly;
	}

	public IShareableEntity findShareableEntity(IIdentity id, Version version, VersionRange tolerance,
			IProgressMonitor progressMonitor) {
		// Markers are turned into null before the repository query.
		if (versionUnspecified.equals(version))
			version = null;
		if (toleranceUnspecified.equals(tolerance))
			tolerance = null;

		IShareableEntity highestVersionSe = null;
		List seList = repoService.getShareableEntities(id, version, tolerance, progressMonitor);
		Iterator iter = seList.iterator();
		while (iter.hasNext()) {
			IShareableEntity se = (IShareableEntity) iter.next();
			// Keeps each entry whose compareVersion against the current best is positive, starting
			// from null; an empty list yields null.
			if (se.compareVersion(highestVersionSe) > 0) {
				highestVersionSe = se;
			}
		}
		return highestVersionSe;
	}

	public IOffering findOffering(IIdentity id, Version version, VersionRange tolerance,
			IProgressMonitor progressMonitor) {

		// An explicit version goes straight to the repository and the tolerance is ignored.
		// Otherwise all offerings are scanned for the highest match.
		if (!version.equals(versionUnspecified)) {
			return repoService.findOffering(id, version, progressMonitor);
		}

		List offeringOrFixList = repoService.getAllOfferings(progressMonitor);
		return (IOffering) findHighestOfferingOrFix(id, tolerance, offeringOrFixList);
	}

	public IOffering findUpdateOffering(IIdentity id, Version version, VersionRange tolerance,
			final Version baseVersion, IProgressMonitor progressMonitor) {

		if (!version.equals(versionUnspecified)) {
			return repoService.findUpdate(id, version, progressMonitor);
		}

		// All updates for the id are fetched with no base version. The filter keeps only
		// offerings, and when a base version is given it keeps only those whose base offering
		// version equals it.
		List updates = repoService.getAllUpdates(id, /* baseVersion */null, progressMonitor);
		ArrayList list = new ArrayList();
		FilterCollectionUtil.filter(updates, list, new FilterCollectionUtil.CollectionFilter() {
			public boolean include(Object o) {
				if (o instanceof IOffering) {
					if (baseVersion.equals(versionUnspecified))
						return true;
					IOffering offering = (IOffering) o;
					Version v = UpdateOfferingUtils.getBaseOfferingVersion(offering);
					return baseVersion.equals(v);
				}
				return false;
			}
		});
		return (IOffering) findHighestOfferingOrFix(id, tolerance, list);
	}

	public IFix findFix(IIdentity id, Version version, VersionRange tolerance, IProgressMonitor progressMonitor) {
		// Same pattern as findOffering: direct lookup for an explicit version, otherwise the
		// highest matching fix.
		if (!version.equals(versionUnspecified)) {
			return repoService.findFix(id, version, progressMonitor);
		}

		List offeringOrFixList = repoService.getAllFixes(progressMonitor);
		return (IFix) findHighestOfferingOrFix(id, tolerance, offeringOrFixList);

	}

	public void setUpdateAllQualifiers(boolean b) {
		this.updateAllQualifiers = b;
	}

	private IOfferingOrFix findHighestOfferingOrFix(IIdentity id, VersionRange tolerance, List offeringOrFixList) {

		// A null or unspecified tolerance means no range filter.
		if (tolerance != null && tolerance.equals(toleranceUnspecified)) {
			tolerance = null;
		}

		IOfferingOrFix highestOfferingOrFix = null;

		Iterator iter = offeringOrFixList.iterator();
		while (iter.hasNext()) {
			IOfferingOrFix oof = (IOfferingOrFix) iter.next();
			if (oof.getIdentity().equals(id)) {

				if (tolerance != null) {
					// Entries with the right identity but a version outside the tolerance are
					// skipped. The result is the highest remaining version, or null when nothing
					// matches.
					if (!tolerance.isIncluded(oof.getVersion())) {
						continue;
					}
				}

				if (oof.compareVersion(highestOfferingOrFix) > 0) {
					highestOfferingOrFix = oof;
				}

			}
		}
		return highestOfferingOrFix;
	}

}
