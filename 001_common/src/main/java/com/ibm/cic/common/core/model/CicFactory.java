/*
 * Creates the model objects for assemblies, fixes, offerings, shareable units, fragments and
 * installable units, each from an identity and a version. Each method returns the public interface
 * while building the internal class. One shared instance is reached through getInstance; the
 * constructor is protected, so only subclasses can make more instances.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.internal.Assembly;
import com.ibm.cic.common.core.model.internal.Fix;
import com.ibm.cic.common.core.model.internal.InstallableUnit;
import com.ibm.cic.common.core.model.internal.Offering;
import com.ibm.cic.common.core.model.internal.ShareableUnit;
import com.ibm.cic.common.core.model.internal.ShareableUnitFragment;

import org.osgi.framework.Version;

/**
 * Creates empty model objects of each unit kind.
 */
public class CicFactory {

	/**
	 * Created eagerly when the class loads, so getInstance always returns the same object and
	 * needs no locking.
	 */
	private static final CicFactory INSTANCE = new CicFactory();

	protected CicFactory() {
	}

	public static CicFactory getInstance() {
		return INSTANCE;
	}

	public IAssembly createAssembly(IIdentity id, Version version) {
		// Each create method passes id and version straight to the internal constructor. No null
		// checks are made here.
		return new Assembly(id, version);
	}

	/**
	 * Creates an enhanced fix; a fix gets an internal offering through
	 * {@link com.ibm.cic.common.core.model.internal.IFixInternal}.
	 */
	public IFix createFix(IIdentity id, Version version) {
		return new Fix(id, version);
	}

	public IOffering createOffering(IIdentity id, Version version) {
		return new Offering(id, version);
	}

	public IShareableUnit createShareableUnit(IIdentity id, Version version) {
		return new ShareableUnit(id, version);
	}

	public ISuFragment createSuFragment(IIdentity id, Version version) {
		return new ShareableUnitFragment(id, version);
	}

	public IInstallableUnit createInstallableUnit(IIdentity id, Version version) {
		return new InstallableUnit(id, version);
	}
}
