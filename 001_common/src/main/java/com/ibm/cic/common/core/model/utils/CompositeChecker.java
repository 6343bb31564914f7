/*
 * Checks a composite offering against a set of registered packages. Callers first register
 * offerings or fixes one at a time. check then walks every offering named by each of the
 * composite's includes and collects presence and version errors into one multi-status.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingIncludes;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class CompositeChecker {

	/**
	 * Keyed by identity, so registering a second package with the same identity replaces the
	 * first.
	 */
	private final Map<IIdentity, IOfferingOrFix> pkgs = new HashMap<IIdentity, IOfferingOrFix>();

	public CompositeChecker() {
	}

	public CompositeChecker offeringOrFix(IOfferingOrFix pkg) {
		pkgs.put(pkg.getIdentity(), pkg);
		return this;
	}

	public IStatus check(IOffering composite) {
		CicMultiStatus ms = Statuses.OK.getMultiStatus();
		for (IOfferingIncludes include : composite.getIncludes()) {
			for (IOfferingIncludes.IOfferingInProfile o : include.getOfferingsInProfile()) {
				IOfferingOrFix pkg = pkgs.get(o.getIdentity());
				if (pkg == null) {
					// A package that is absent but not required adds no error.
					if (o.getKind().isRequired())
						ms.add(Statuses.ERROR.get(Messages.CompositeChecker_Missing_Required_Package, o.getName(), composite.getName()));
				} else {
					if (pkg.getVersion().compareTo(o.getMinVersion()) < 0) {
						ms.add(Statuses.ERROR.get(Messages.CompositeChecker_Package_Version_Too_Small, o.getName(), OfferingUtil.getDisplayableVersion(pkg), composite.getName(),
								o.getMinUserVersion()));
					} else if (pkg.getVersion().compareTo(o.getMaxVersion()) >= 0) {
						// The maximum version is exclusive: with min 1.0 and max 2.0, version 2.0
						// is reported as too large while 1.0 passes.
						ms.add(Statuses.ERROR.get(Messages.CompositeChecker_Package_Version_Too_Large, o.getName(), OfferingUtil.getDisplayableVersion(pkg), composite.getName(),
								o.getMaxUserVersion()));
					}
				}
			}
		}
		return ms;
	}
}
