package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.osgi.framework.Version;

/**
 * Represents a .clm file
 */
public interface IContent extends IAdaptable, IParseInfoStore, IBuilderDataOwner, IHasProperties {

    /**
     * Returns the version of this content.
     * 
     * @return the version of this content.
     */
    public Version getVersion();

    /**
     * @return the identity for this content
     */
    public IIdentity getIdentity();

    /**
     * Sets the identity of this object
     * 
     * @param i_id
     */
    public void setIdentity(IIdentity i_id);

    /**
     * Sets the version of this object.
     * 
     * @param i_version
     */
    public void setVersion(Version i_version);

    /**
     * Returns the name of the this content.
     * 
     * @return the name
     */
    public String getName();

    /**
     * Returns the information object, which holds the localizable information strings.
     * 
     * @return the information, or null.
     */
    public Information getInformation();

    /**
     * Sets the information object, which holds the localizable information strings.
     * 
     * @param m_clmInformation the information object
     */
    public void setInformation(Information m_clmInformation);

    /**
     * Returns the repository this content was read from or assigned to; it may be unset until
     * setRepository is called.
     */
    public IRepository getRepository();

    public void setRepository(IRepository m_repository);

    public ICicLocation getLocation();

    public void setLocation(ICicLocation i_location);

    /**
     * Compares the versions of this content and the argument. It is ordered like compareTo, with
     * negative, zero or positive meaning older, equal or newer.
     */
    public int compareVersion(IContent i_identity);

    public boolean hasChildren();

    /**
     * A raw List, so callers must cast the elements; hasChildren tells whether it has any entries.
     */
    public List getChildren();
}
