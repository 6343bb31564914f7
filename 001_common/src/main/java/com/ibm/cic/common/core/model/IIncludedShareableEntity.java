package com.ibm.cic.common.core.model;

import java.util.Set;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Implementers of this interface represent wrappers for an {@link IShareableEntity} through which
 * its content is selectively viewed via {@link IncludedShareableEntitySelector}s.
 * 
 */
public interface IIncludedShareableEntity extends ISelectableNode {

    /**
     * Gets the identity of this proxy.
     * 
     * @return the object identity
     */
    @Override
    public IIdentity getIdentity();

    /**
     * Gets the version of this proxy.
     * 
     * @return the object version
     */
    @Override
    public Version getVersion();

    /**
     * Sets the version of this proxy.
     * 
     * @param i_version the object version
     */
    @Override
    public void setVersion(Version i_version);

    /**
     * Sets the version tolerance for this proxy.
     * 
     * @param i_tolerance the tolerance for this proxy
     */
    public void setTolerance(VersionRange i_tolerance);

    /**
     * Gets the wrapped {@link IShareableEntity}.
     * 
     * @return the included shared entity.
     */
    public IShareableEntity getShareableEntity();

    /**
     * Sets the wrapped {@link IShareableEntity}.
     * 
     * @param i_shareableEntity the includable entity
     */
    public void setShareableEntity(IShareableEntity i_shareableEntity);

    /**
     * Gets the tolerance for this proxy.
     * 
     * @return the tolerance
     */
    public VersionRange getTolerance();

    /**
     * Gets the entity selectors.
     * 
     * @return a <code>Set</code> of entity selectors
     */
    public Set getIncludedShareableEntitySelectors();

    /**
     * Adds <code>IncludedShareableEntitySelector</code> to selectors of this proxy.
     * 
     * @param i_selector a selector to add
     */
    public void addIncludedSelector(IncludedShareableEntitySelector i_selector);

}
