/*
 * Finds, for each offering or fix that names an assembly, that assembly among the given contents
 * and links it with a setter. Then it links every included shareable entity and fragment reachable
 * from the assembly, and, for offerings, every feature's selector. The model objects are changed
 * in place. Problems are collected as error children of one multi-status, which becomes OK when it
 * has none. resolveIncludes carries an identity map through the recursion, so each assembly is
 * walked once per resolve call.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.ICicResolver;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Links offerings and fixes to the content they include: the assembly named by id and version,
 * then, through every assembly reached, the included shareable entities (the highest version
 * within the tolerance) and fragments (same id and version), and the features of an offering to
 * the selectors of its assembly. Includes that are already linked are kept.
 */
public class CicResolver implements ICicResolver {

	/**
	 * The caller's list itself is held, so later changes to it show in resolve() and
	 * getContents().
	 */
	private final List contents;

	/**
	 * @param contents the parsed contents, kept as given
	 */
	public CicResolver(List contents) {
		this.contents = contents;
	}

	public List getContents() {
		return contents;
	}

	/**
	 * Resolves every offering and fix held that names an assembly against the contents held.
	 */
	public IStatus resolve() {
		CicMultiStatus ms = Statuses.ST.createMultiStatus();
		// Each offering or fix is resolved against the whole list, so it can link to any entity or
		// fragment in it.
		for (Iterator i = contents.iterator(); i.hasNext();) {
			Object content = i.next();
			if (content instanceof IOfferingOrFix && ((IOfferingOrFix) content).getAssemblyId() != null) {
				IStatus status = resolve((IOfferingOrFix) content, contents);
				// Only non-OK results are added, so a clean run leaves the multi-status empty.
				if (!status.isOK())
					ms.add(status);
			}
		}
		return MultiStatusUtil.convertToOKifNoChildren(ms);
	}

	/**
	 * Resolves an offering or fix against the given contents.
	 * 
	 * @param oof the offering or fix
	 * @param ses the contents to link to: shareable entities, and fragments
	 * @return OK, or an error per assembly, fragment or feature selector not found
	 */
	public static IStatus resolve(IOfferingOrFix oof, List ses) {
		CicMultiStatus ms = Statuses.ST.createMultiStatus();
		// An assembly already set is reused without a lookup.
		IAssembly assembly = oof.getAssembly();
		if (assembly == null && oof.getAssemblyId() != null) {
			// When the lookup fails, the error is recorded and nothing below runs, so a fix stays
			// unresolved.
			assembly = findAssembly(oof, ses, ms);
			if (assembly != null)
				oof.setAssembly(assembly);
		}
		if (assembly != null) {
			// The visited map is new for each call and keyed by identity, so two distinct objects
			// with equal ids are both walked.
			resolveIncludes(assembly, ses, ms, new IdentityHashMap());
			// A fix is marked resolved once its assembly is found, even if includes reported
			// errors.
			if (oof instanceof IOffering) {
				resolveFeatures(((IOffering) oof).getFeatureGroup(), assembly, ms);
			} else if (oof instanceof IFix) {
				((IFix) oof).setResolved(true);
			}
		}
		return MultiStatusUtil.convertToOKifNoChildren(ms);
	}

	/**
	 * The adapter data of installable units is read with the metadata, so nothing is left to
	 * link: a fix is marked resolved.
	 * 
	 * @param oof the offering or fix
	 * @return OK
	 */
	public static IStatus resolveIUAdapterData(IOfferingOrFix oof) {
		if (oof instanceof IFix) {
			((IFix) oof).setResolved(true);
		}
		return Status.OK_STATUS;
	}

	private static IAssembly findAssembly(IOfferingOrFix oof, List ses, CicMultiStatus ms) {
		IIdentity id = oof.getAssemblyId();
		// A null version accepts any version of the id; if that gives several matches, the
		// ambiguity is reported as an error.
		Version version = oof.getAssemblyVersion();
		List matches = new ArrayList(1);
		for (Iterator i = ses.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof IShareableEntity) {
				IShareableEntity se = (IShareableEntity) o;
				// Any shareable entity can match, not only assemblies, so a match of the wrong
				// kind is reported below rather than skipped.
				if (id.equals(se.getIdentity()) && (version == null || version.equals(se.getVersion())))
					matches.add(se);
			}
		}
		if (matches.isEmpty()) {
			ms.add(Statuses.ERROR.get(Messages.CICParser_cannot_find_assembly_of, id, version, oof.getIdentity(), oof.getVersion()));
			return null;
		}
		// Several matches give an error rather than a choice, and nothing is linked.
		if (matches.size() > 1) {
			ms.add(Statuses.ERROR.get(Messages.CICParser_found_more_than_one_match_for_assembly, id, version, oof.getIdentity(), oof.getVersion()));
			return null;
		}
		Object match = matches.get(0);
		if (!(match instanceof IAssembly)) {
			ms.add(Statuses.ERROR.get(Messages.CICParser_non_assembly_referenced, id, version, oof.getIdentity(), oof.getVersion()));
			return null;
		}
		return (IAssembly) match;
	}

	private static void resolveIncludes(IAssembly assembly, List ses, CicMultiStatus ms, Map visited) {
		// put returns the previous mapping, so non-null means already walked. This stops cycles
		// and repeated shared assemblies: if A includes B and C and both include D, D is walked
		// once.
		if (visited.put(assembly, assembly) != null)
			return;
		for (Iterator i = assembly.getChildren().iterator(); i.hasNext();) {
			Object child = i.next();
			if (child instanceof IIncludedShareableEntity) {
				IIncludedShareableEntity ise = (IIncludedShareableEntity) child;
				// A link already set is kept and is not looked up again.
				IShareableEntity se = ise.getShareableEntity();
				if (se == null) {
					se = findShareableEntity(ise, ses);
					// A missing shareable entity adds no error here, unlike a missing fragment.
					if (se != null)
						ise.setShareableEntity(se);
				}
				// Recursion follows a linked assembly whether it was just found or linked before.
				if (se instanceof IAssembly)
					resolveIncludes((IAssembly) se, ses, ms, visited);
			} else if (child instanceof IIncludedSuFragment) {
				IIncludedSuFragment isf = (IIncludedSuFragment) child;
				if (isf.getSuFragment() == null) {
					ISuFragment fragment = findSuFragment(isf, ses);
					if (fragment != null) {
						isf.setSuFragment(fragment);
					} else {
						ms.add(Statuses.ERROR.get(Messages.CicResolver_errMissingSuFragment, isf.getIdentity(), isf.getVersion(), assembly.getIdentity(), assembly.getVersion()));
					}
				}
			}
		}
	}

	private static IShareableEntity findShareableEntity(IIncludedShareableEntity ise, List ses) {
		IShareableEntity best = null;
		for (Iterator i = ses.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof IShareableEntity) {
				IShareableEntity se = (IShareableEntity) o;
				// Keeps the highest version that the tolerance includes; a null tolerance accepts
				// every version. For versions 1.0, 1.2 and 2.0, with a tolerance that includes 1.0
				// and 1.2 but not 2.0, the result is 1.2. The comparison is strict, so on equal
				// versions the first in the list wins.
				if (ise.getIdentity().equals(se.getIdentity()) && (ise.getTolerance() == null || ise.getTolerance().isIncluded(se.getVersion()))
						&& (best == null || se.getVersion().compareTo(best.getVersion()) > 0))
					best = se;
			}
		}
		return best;
	}

	/**
	 * A fragment included without a version matches the highest version with its id.
	 */
	private static ISuFragment findSuFragment(IIncludedSuFragment isf, List ses) {
		ISuFragment best = null;
		for (Iterator i = ses.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof ISuFragment) {
				ISuFragment fragment = (ISuFragment) o;
				if (!isf.getIdentity().equals(fragment.getIdentity()))
					continue;
				// A versioned include returns the first exact match at once.
				if (isf.getVersion() != null) {
					if (isf.getVersion().equals(fragment.getVersion()))
						return fragment;
				} else if (best == null || fragment.getVersion().compareTo(best.getVersion()) > 0) {
					best = fragment;
				}
			}
		}
		return best;
	}

	private static void resolveFeatures(IFeatureGroup group, IAssembly assembly, CicMultiStatus ms) {
		if (group == null)
			return;
		// Nested groups recurse, so features at any depth are linked against the same assembly.
		for (Iterator i = group.getChildren().iterator(); i.hasNext();) {
			IFeatureBase child = (IFeatureBase) i.next();
			if (child instanceof IFeatureGroup) {
				resolveFeatures((IFeatureGroup) child, assembly, ms);
			} else if (child instanceof IFeature) {
				IFeature feature = (IFeature) child;
				// A feature without a selector id has nothing to link and is skipped without
				// error.
				if (feature.getSelectorIdentity() == null)
					continue;
				IContentSelector selector = assembly.getSelector(feature.getSelectorIdentity(), false);
				if (selector != null) {
					feature.setSelector(selector);
				} else {
					ms.add(Statuses.ERROR.get(Messages.CICParser_cannot_find_selector_for_feature, feature.getSelectorIdentity(), feature.getIdentity(), assembly.getIdentity(),
							assembly.getVersion()));
				}
			}
		}
	}

	public String toString() {
		return "CicResolver " + contents; //$NON-NLS-1$
	}
}
