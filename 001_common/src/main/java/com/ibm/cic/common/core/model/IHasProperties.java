package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.utils.LinkedProperties;

/**
 * Implemented by model objects that carry an ordered set of name/value properties.
 */
public interface IHasProperties {

    /**
     * Returns the backing properties in insertion order, as used by the selector override code.
     */
    public LinkedProperties getProperties();

    /**
     * Returns the value of given property.
     * 
     * @param name the name of the property
     * @return the property value or null
     */
    public String getProperty(String name);

    /**
     * Returns the property names
     * 
     * @return the property names
     */
    public String[] getPropertyNames();

}
