/*
 * The state shared by all methods is the digest data, the merged properties, the repository and
 * location kept locally, and the model once loaded. The constructor that was used decides whether
 * the digest or the model is the source of each plain read. Model-only getters go through getModel
 * and return neutral defaults while nothing is found. Setters that need the model call getModel
 * directly, so on a digest reference setRepository must come first.
 */
package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IBuilderData;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositorySiteProperties;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestOfferingOrFixData;
import com.ibm.cic.common.core.utils.LinkedProperties;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.Version;

/**
 * The common part of offering and fix references. A reference made from a model object delegates
 * to it. A reference made from repository digest data answers identity, version, information and
 * properties from the digest; the first call that needs more loads the model from the
 * reference's repository, and from then on delegates to it. Two references are equal when they
 * are of the same class and have the same identity and version.
 */
public abstract class OfferingOrFixReference implements IOfferingOrFixReference {

	/**
	 * The properties of a reference: those recorded in the digest, joined by those of the model
	 * once it is loaded. getCachedProperty answers from the digest only.
	 */
	private static class ReferenceProperties extends LinkedPropertiesProxy {
		/**
		 * The digest properties, kept apart from the merged map so getCachedProperty does not see
		 * model properties merged in later.
		 */
		private final LinkedProperties cached;

		ReferenceProperties(LinkedProperties cached) {
			this.cached = cached;
			// Copies the digest properties in at construction; getModel later adds the model's
			// properties to this same map.
			putAll(cached);
		}

		public String getCachedProperty(String key, String defaultValue) {
			return cached.getProperty(key, defaultValue);
		}
	}

	/**
	 * Null for a reference made from a model; each accessor tests it to choose between digest and
	 * model.
	 */
	private final RepositoryDigestOfferingOrFixData data;
	/**
	 * Null exactly when data is null.
	 */
	private final ReferenceProperties properties;
	/**
	 * Set by the model constructor or filled in later by getModel; the shown code never resets it
	 * to null.
	 */
	private IOfferingOrFix model;
	/**
	 * Used only by digest references; a model reference stores its repository in the model.
	 */
	private IRepository repository;
	/**
	 * Starts from the digest location and can be replaced through setLocation.
	 */
	private ICicLocation location;

	protected OfferingOrFixReference(IOfferingOrFix model) {
		this.data = null;
		this.properties = null;
		this.model = model;
	}

	protected OfferingOrFixReference(RepositoryDigestOfferingOrFixData data) {
		this.data = data;
		this.properties = new ReferenceProperties(data.getTranslatedProperties());
		this.location = data.getLocation();
	}

	/**
	 * Finds the model of this reference in a repository.
	 */
	protected abstract IOfferingOrFix findModel(IRepository repository);

	/**
	 * @return the model, loaded from the repository if needed, or null if it cannot be found
	 */
	protected IOfferingOrFix getModel() {
		// Without a repository no lookup happens, so a digest reference stays detached until
		// setRepository is called. A failed lookup is not remembered, so each later call repeats
		// it.
		if (model == null && repository != null) {
			IOfferingOrFix found = findModel(repository);
			if (found != null) {
				model = found;
				// Merges the model's properties into the digest properties, so from then on
				// getProperties answers both.
				properties.putAll(found.getProperties());
			}
		}
		return model;
	}

	public boolean hasModelAttached() {
		// Tests the field directly, so calling it never triggers a load.
		return model != null;
	}

	public void addToSiteProperties(RepositorySiteProperties siteProperties) {
		if (data != null)
			data.addToSiteProperties(siteProperties.getProperties());
	}

	public void removeFromSiteProperties(RepositorySiteProperties siteProperties) {
		if (data != null)
			data.removeFromSiteProperties(siteProperties.getProperties());
	}

	public IIdentity getIdentity() {
		// Identity, version, name and information come from the digest whenever it exists, even
		// after the model is loaded, and never trigger a load.
		return data != null ? data.getIdentity() : model.getIdentity();
	}

	public void setIdentity(IIdentity id) {
		// Writes to the loaded model only; the digest keeps its values, so on a digest reference
		// getIdentity still returns the old id.
		getModel().setIdentity(id);
	}

	public Version getVersion() {
		return data != null ? data.getVersion() : model.getVersion();
	}

	public void setVersion(Version version) {
		getModel().setVersion(version);
	}

	public String getName() {
		return data != null ? data.getName() : model.getName();
	}

	public Information getInformation() {
		return data != null ? data.getInformation() : model.getInformation();
	}

	public void setInformation(Information information) {
		getModel().setInformation(information);
	}

	public LinkedProperties getProperties() {
		// For a digest reference this is the merged map, whose content grows once the model loads.
		return properties != null ? properties : model.getProperties();
	}

	public String getProperty(String name) {
		return getProperties().getProperty(name);
	}

	public String[] getPropertyNames() {
		return getProperties().getPropertyKeys();
	}

	public IRepository getRepository() {
		return data != null ? repository : model.getRepository();
	}

	public void setRepository(IRepository repository) {
		// On a digest reference this only makes later loading possible; it does not load anything
		// itself.
		if (data != null)
			this.repository = repository;
		else
			model.setRepository(repository);
	}

	public ICicLocation getLocation() {
		return data != null ? location : model.getLocation();
	}

	public void setLocation(ICicLocation location) {
		if (data != null)
			this.location = location;
		else
			model.setLocation(location);
	}

	public int compareVersion(IContent other) {
		// A null other sorts below this one, so a reference compared with null gives 1.
		if (other == null)
			return 1;
		return getVersion().compareTo(other.getVersion());
	}

	public boolean hasChildren() {
		// Model-only reads like this return neutral defaults (false, empty list, 0, null, empty
		// array) when no model can be found.
		IOfferingOrFix m = getModel();
		return m != null && m.hasChildren();
	}

	public List getChildren() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getChildren() : Collections.EMPTY_LIST;
	}

	public int getLineNumber() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getLineNumber() : 0;
	}

	public void setLineNumber(int line) {
		getModel().setLineNumber(line);
	}

	public IBuilderData[] getBuilderData() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getBuilderData() : new IBuilderData[0];
	}

	public void addBuilderData(IBuilderData builderData) {
		getModel().addBuilderData(builderData);
	}

	public IAssembly getAssembly() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getAssembly() : null;
	}

	/**
	 * Unlike most setters here, this one does nothing when no model can be found.
	 */
	public void setAssembly(IAssembly assembly) {
		IOfferingOrFix m = getModel();
		if (m != null)
			m.setAssembly(assembly);
	}

	public IIdentity getAssemblyId() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getAssemblyId() : null;
	}

	public void setAssemblyId(IIdentity id) {
		getModel().setAssemblyId(id);
	}

	public Version getAssemblyVersion() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getAssemblyVersion() : null;
	}

	public void setAssemblyVersion(Version version) {
		getModel().setAssemblyVersion(version);
	}

	/**
	 * Without a model nothing is resolved.
	 */
	public boolean isResolved() {
		// Reads the field without calling getModel, so asking never triggers a load.
		return model != null && model.isResolved();
	}

	public Map getPropertyKeys() {
		IOfferingOrFix m = getModel();
		return m != null ? m.getPropertyKeys() : Collections.EMPTY_MAP;
	}

	public void addInstallableUnit(IInstallableUnit iu) {
		getModel().addInstallableUnit(iu);
	}

	/**
	 * The model answers the adapters of the unit once loaded.
	 */
	public Object getAdapter(Class adapter) {
		// Types this reference implements are answered by the reference itself; for example,
		// asking for IOfferingReference returns this, not the model.
		if (adapter.isInstance(this))
			return this;
		IOfferingOrFix m = getModel();
		return m != null ? m.getAdapter(adapter) : null;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing classes rather than using instanceof keeps an OfferingReference from equalling
		// a FixReference with the same id and version.
		if (obj == null || obj.getClass() != getClass())
			return false;
		OfferingOrFixReference that = (OfferingOrFixReference) obj;
		// Uses the same identity and version sources as the getters, so a digest reference and a
		// model reference of one class with equal id and version are equal.
		return getIdentity().equals(that.getIdentity()) && getVersion().equals(that.getVersion());
	}

	public int hashCode() {
		// XOR of the two hashes agrees with equals because both use the same two values.
		return getIdentity().hashCode() ^ getVersion().hashCode();
	}

	public String toString() {
		// The class simple name, identity and version, separated by single spaces.
		return getClass().getSimpleName() + ' ' + getIdentity() + ' ' + getVersion();
	}

	/**
	 * A fresh monitor for each lookup, used by the findModel implementations in this package.
	 */
	static NullProgressMonitor monitor() {
		return new NullProgressMonitor();
	}
}
