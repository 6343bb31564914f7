package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * A fix applicable offering is a simple tuple of an offering identity and a version tolerance.
 * 
 */
public interface IFixApplicableOffering {

    /**
     * Returns the identity of this applicable offering.
     * 
     * @return the identity
     */
    public IIdentity getIdentity();

    /**
     * Sets the identity of this applicable offering.
     * 
     * @param i_id the identity
     */
    public void setIdentity(IIdentity i_id);

    /**
     * Gets the tolerance for applicability.
     * 
     * @return the tolerance for applicability.
     */
    public VersionRange getTolerance();

    /**
     * Sets the tolerance for applicability.
     * 
     * @param i_tolerance the tolerance for applicability
     * 
     */
    public void setTolerance(VersionRange i_tolerance);
}
