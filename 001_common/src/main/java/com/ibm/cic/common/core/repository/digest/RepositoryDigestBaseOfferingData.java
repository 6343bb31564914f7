/*
 * Holds the base offering that an update offering applies to and writes it as a baseOffering
 * element. createOfferingUpdate reads the base id, version and display version from an offering
 * through UpdateOfferingUtils, or returns the shared NULL instance when the offering is not an
 * update. Instances are immutable, and the NULL subclass writes no XML, so callers can call
 * emitXML without first checking for an update.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.common.core.utils.XMLWriter;

import org.osgi.framework.Version;

/**
 * The base offering XML representation. Contains the <code>baseOffering</code> element
 */
public class RepositoryDigestBaseOfferingData {
	
	/**
	 * Shared sentinel for "not an update"; RepositoryDigestOfferingData.isUpdate compares against
	 * it by reference, so a separate instance built with nulls would still count as an update.
	 */
	public static final RepositoryDigestBaseOfferingData NULL = new NullRepositoryDigestBaseOfferingData();
	private final IIdentity m_Id;
	private final Version m_Version;
	private final String m_DisplayVersion;

	/**
	 * For a non-update offering this returns NULL rather than an object with null fields, which
	 * keeps the reference check in isUpdate working.
	 */
	static RepositoryDigestBaseOfferingData createOfferingUpdate(IOffering offering) {
		if (UpdateOfferingUtils.isUpdate(offering)) {
			IIdentity baseId = UpdateOfferingUtils.getBaseOfferingId(offering);
			Version baseVersion = UpdateOfferingUtils.getBaseOfferingVersion(offering);
			String baseDisplayVersion = UpdateOfferingUtils.getBaseOfferingDisplayVersion(offering);
			return new RepositoryDigestBaseOfferingData(baseId, baseVersion, baseDisplayVersion);
		} else
			return NULL;
	}

	public RepositoryDigestBaseOfferingData(IIdentity a_boId, Version a_boVersion, String a_boDisplayVersion) {
		m_Id = a_boId;
		m_Version = a_boVersion;
		m_DisplayVersion = a_boDisplayVersion;
	}

	/**
	 * Writes one empty baseOffering element with id, version and displayVersion attributes, in
	 * that order, taken from the constructor arguments.
	 */
	public void emitXML(XMLWriter writer) {
		writer.start(IRepositoryDigestXML.Elements.BASE_OFFERING);
		writer.attribute(IRepositoryDigestXML.Attrs.ID, m_Id);
		writer.attribute(IRepositoryDigestXML.Attrs.VERSION, m_Version);
		writer.attribute(IRepositoryDigestXML.Attrs.DISPLAY_VERSION, m_DisplayVersion);
		writer.end(IRepositoryDigestXML.Elements.BASE_OFFERING);
	}

	public IIdentity getId() {
		return m_Id;
	}

	public Version getVersion() {
		return m_Version;
	}

	public String getDisplayVersion() {
		return m_DisplayVersion;
	}

	public String toString() {
		return "UPDATE TO:" + m_Id + " Ver:" + m_Version + " Vis ver:" + m_DisplayVersion; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Overrides emitXML to write nothing, so an offering that is not an update gets no
	 * baseOffering child.
	 */
	private static class NullRepositoryDigestBaseOfferingData extends RepositoryDigestBaseOfferingData {

		public NullRepositoryDigestBaseOfferingData() {
			super(null, null, null);
		}

		public String toString() {
			return "Not an update"; //$NON-NLS-1$
		}

		public void emitXML(XMLWriter writer) {
		}

	}

}
