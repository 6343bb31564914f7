/*
 * Keeps one site property per update offering of the repository, mapping the offering's id and
 * version to the id, version and display version of its base offering. setUpdateOffering writes
 * and saves an entry only for offerings that UpdateOfferingUtils reports as updates.
 * unsetUpdateOffering saves only when an entry was actually removed. The public key and value
 * builders and isUpdateProperty let other code write and pick out entries in the same format.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositorySiteProperties;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestBaseOfferingData;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestOfferingData;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Records the update offerings of a repository in its site properties: one property
 * "UPDATE_&lt;id&gt;~&lt;version&gt;" per update offering, whose value names the base offering as
 * "&lt;base id&gt;~&lt;base version&gt;~&lt;base display version&gt;".
 */
public class RepositoryUpdateOfferingHandler {

	private static final String UPDATE_PREFIX = "UPDATE_"; //$NON-NLS-1$
	private static final String SEP = "~"; //$NON-NLS-1$

	private final IRepository m_repository;

	public RepositoryUpdateOfferingHandler(IRepository repository) {
		m_repository = repository;
	}

	/**
	 * @return true if the site property records an update offering
	 */
	public static boolean isUpdateProperty(String name) {
		return name != null && name.startsWith(UPDATE_PREFIX);
	}

	/**
	 * @return the site property name of the offering
	 */
	public static String constructKey(RepositoryDigestOfferingData offering) {
		// This key must match the private IOffering form below, so an entry written from an
		// offering can be found from its digest data; e.g. id a.b with version 1.0.0 gives
		// UPDATE_a.b~1.0.0.
		return UPDATE_PREFIX + offering.getIdentity() + SEP + offering.getVersion();
	}

	/**
	 * @return the site property value naming the base offering
	 */
	public static String constructVal(RepositoryDigestBaseOfferingData base) {
		// A null display version becomes an empty last field, so the value always has three
		// fields; e.g. base c.d, version 2.0.0 and no display version gives c.d~2.0.0~.
		return base.getId() + SEP + base.getVersion() + SEP + (base.getDisplayVersion() == null ? "" : base.getDisplayVersion()); //$NON-NLS-1$
	}

	private static String constructKey(IOffering offering) {
		return UPDATE_PREFIX + offering.getIdentity() + SEP + offering.getVersion();
	}

	/**
	 * Records the offering in the site properties if it is an update.
	 */
	public IStatus setUpdateOffering(IOffering offering) {
		// Offerings that are not updates are neither written nor saved, and the call returns OK.
		if (UpdateOfferingUtils.isUpdate(offering)) {
			RepositorySiteProperties siteProperties = m_repository.getSiteProperties();
			siteProperties.getProperties().setProperty(constructKey(offering), constructVal(new RepositoryDigestBaseOfferingData(
					UpdateOfferingUtils.getBaseOfferingId(offering), UpdateOfferingUtils.getBaseOfferingVersion(offering),
					UpdateOfferingUtils.getBaseOfferingDisplayVersion(offering))));
			// Every recorded update causes one save, and the caller gets that save's status.
			return siteProperties.save();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Removes the record of the update offering from the site properties.
	 */
	public IStatus unsetUpdateOffering(IOffering offering) {
		RepositorySiteProperties siteProperties = m_repository.getSiteProperties();
		// A non-null result from remove means the offering had an entry, so a save is needed only
		// then; an unknown offering returns OK without writing.
		if (siteProperties.getProperties().remove(constructKey(offering)) != null) {
			return siteProperties.save();
		}
		return Status.OK_STATUS;
	}
}
