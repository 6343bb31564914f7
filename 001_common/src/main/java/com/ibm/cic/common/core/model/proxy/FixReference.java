/*
 * A fix reference built from digest data. Applicable offerings, the enhanced flag and the internal
 * offering id and version are read straight from the digest. Categories, resolved problems and the
 * resolved flag need the full fix, which the base class loads on demand through findModel. Until a
 * fix is found, those reads return empty lists and setResolved does nothing.
 */
package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.internal.IFixInternal;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestFixData;

import java.util.Collections;
import java.util.List;

import org.osgi.framework.Version;

/**
 * A reference to a fix, made from its repository digest data. The applicable offerings, and the
 * internal offering of an old style fix, come from the digest; categories and problems come from
 * the model.
 */
public class FixReference extends OfferingOrFixReference implements IFixReference, IFixInternal {

	/**
	 * Kept as the fix-specific subtype so fix fields can be read without casting the base class
	 * data.
	 */
	private final RepositoryDigestFixData data;

	public FixReference(RepositoryDigestFixData data) {
		super(data);
		this.data = data;
	}

	/**
	 * Called by the base class getModel once a repository is set; it looks the fix up by the
	 * digest identity and version.
	 */
	protected IOfferingOrFix findModel(IRepository repository) {
		return repository.findFix(getIdentity(), getVersion(), monitor());
	}

	private IFix getFix() {
		return (IFix) getModel();
	}

	public List<IFixApplicableOffering> getApplicableOfferings() {
		return data.getApplicableOfferings();
	}

	public List getCategories() {
		IFix fix = getFix();
		return fix != null ? fix.getCategories() : Collections.EMPTY_LIST;
	}

	public List getProblemsResolvedList() {
		IFix fix = getFix();
		return fix != null ? fix.getProblemsResolvedList() : Collections.EMPTY_LIST;
	}

	public boolean isEnhancedFix() {
		return data.isEnhancedFix();
	}

	public void setResolved(boolean resolved) {
		IFix fix = getFix();
		if (fix != null)
			fix.setResolved(resolved);
	}

	public IIdentity getInternalOfferingId() {
		return data.getOfferingId();
	}

	/**
	 * Writes go to the loaded fix, not to the digest, so getInternalOfferingId keeps answering the
	 * digest value afterwards.
	 */
	public void setInternalOfferingId(IIdentity id) {
		((IFixInternal) getFix()).setInternalOfferingId(id);
	}

	public Version getInternalOfferingVersion() {
		return data.getOfferingVersion();
	}

	public void setInternalOfferingVersion(Version version) {
		((IFixInternal) getFix()).setInternalOfferingVersion(version);
	}
}
