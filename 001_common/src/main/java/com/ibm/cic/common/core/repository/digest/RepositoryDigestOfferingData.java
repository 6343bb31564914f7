/*
 * Digest entry for one offering, extending the shared offering-or-fix data with an optional base
 * offering that marks it as an update. emitXML writes the offering element with id and version,
 * then the baseOffering child (empty for non-updates), then the common elements.
 * setBaseOfferingInfo stores the update data and, when the entry already has a parent repository,
 * hands itself back to that parent so the site properties stay in step. addUpdateProperty puts or
 * removes the update key in the site properties depending on isUpdate, and the add/remove
 * site-property overrides call it before the superclass versions.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.internal.repository.RepositoryUpdateOfferingHandler;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.XMLWriter;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.Version;

/**
 * The offering XML representation. Contains the <code>baseOffering</code> element
 * ({@link RepositoryDigestBaseOfferingData}) followed by the common offering elements.
 */
public class RepositoryDigestOfferingData extends RepositoryDigestOfferingOrFixData {

	/**
	 * Sentinel whose mutators all throw UnsupportedOperationException, so code holding it cannot
	 * change it by accident.
	 */
	public static final RepositoryDigestOfferingData NULL = new NullRepositoryDigestOfferingData();

	/**
	 * Starts as the NULL base offering, so a new entry is not an update until setBaseOfferingInfo
	 * is called with real data.
	 */
	private RepositoryDigestBaseOfferingData updateData = RepositoryDigestBaseOfferingData.NULL;

	/**
	 * For a non-update this appends "Not an update", because updateData is then the NULL base
	 * offering.
	 */
	public String toString() {
		return super.toString() + "\n  " + updateData;
	}

	public RepositoryDigestOfferingData(IIdentity id, Version version) {
		super(id, version);
	}

	/**
	 * Attributes are written before the nested baseOffering and common elements, since they belong
	 * to the opening offering tag.
	 */
	void emitXML(XMLWriter writer) {
		writer.start(IRepositoryDigestXML.Elements.OFFERING);
		writer.attribute(IRepositoryDigestXML.Attrs.ID, getIdentity());
		writer.attribute(IRepositoryDigestXML.Attrs.VERSION, getVersion());
		updateData.emitXML(writer);
		emitCommonXML(writer);
		writer.end(IRepositoryDigestXML.Elements.OFFERING);
	}

	/**
	 * Passing RepositoryDigestBaseOfferingData.NULL turns the entry back into a non-update; with
	 * no parent yet, only the field changes and no site property is touched.
	 */
	public void setBaseOfferingInfo(RepositoryDigestBaseOfferingData a_updateData) {
		updateData = a_updateData;
		if (getParent() != null) {
			getParent().addUpdateProperty(this);
		}
	}

	/**
	 * Uses reference inequality with the sentinel, not equals.
	 */
	public boolean isUpdate() {
		if (updateData != RepositoryDigestBaseOfferingData.NULL) {
			return true;
		}
		return false;
	}

	public RepositoryDigestBaseOfferingData getBaseOfferingData() {
		return this.updateData;
	}

	/**
	 * Removes the key in the non-update case so that an entry switched back from an update leaves
	 * no stale value behind.
	 */
	void addUpdateProperty(LinkedProperties siteProperties) {
		String key = RepositoryUpdateOfferingHandler.constructKey(this);
		if (isUpdate()) {
			siteProperties.put(key, RepositoryUpdateOfferingHandler.constructVal(this.updateData));
		} else {
			siteProperties.remove(key);
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void addToSiteProperties(LinkedProperties siteProperties) {
		// The update key is handled first, and then the superclass adds the properties shared by
		// offerings and fixes.
		addUpdateProperty(siteProperties);
		super.addToSiteProperties(siteProperties);
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void removeFromSiteProperties(LinkedProperties siteProperties) {
		// Removes the update key whether or not this entry is an update; removing a key that is
		// absent leaves the properties unchanged.
		siteProperties.remove(RepositoryUpdateOfferingHandler.constructKey(this));
		super.removeFromSiteProperties(siteProperties);
	}

	/**
	 * Writes no XML and rejects every mutator shown here, including setParent, so the sentinel can
	 * never be attached to a repository or edited.
	 */
	private static class NullRepositoryDigestOfferingData extends RepositoryDigestOfferingData {
		NullRepositoryDigestOfferingData() {
			super(null, null);
		}

		public String toString() {
			return "No offering data"; //$NON-NLS-1$
		}

		void emitXML(XMLWriter writer) {
		}

		public void setBaseOfferingInfo(RepositoryDigestBaseOfferingData a_updateData) {
			throw new UnsupportedOperationException();
		}

		void setInformation(String name, String version) {
			throw new UnsupportedOperationException();
		}

		void setInformation(Information information) {
			throw new UnsupportedOperationException();
		}

		void performNlUpdate() {
			throw new UnsupportedOperationException();
		}

		void addDictionary(RepositoryDigestDictionary a_dict) {
			throw new UnsupportedOperationException();
		}

		void addUntranslatedProperty(String key, Object value) {
			throw new UnsupportedOperationException();
		}

		void addTocEntryList(ICicLocation fileLocation, IContentRepository subRepository) {
			throw new UnsupportedOperationException();
		}

		void setParent(RepositoryDigestRepositoryData rep) {
			throw new UnsupportedOperationException();
		}

		Collection addUntranslatedProperties(IOfferingOrFix a_ofOrFix, String[] keys) {
			throw new UnsupportedOperationException();
		}

		void addRepositoryDigestDictionaryList(ArrayList translatable, IContentRepository contRep) {
			throw new UnsupportedOperationException();
		}
	}

}
