package com.ibm.cic.common.core.model;

/**
 * Represents data in the "categoryDefinition" element.
 * 
 */
public interface IFixCategory {

    /**
     * Returns the category id
     * 
     * @return the category id
     */
    public String getId();

    /**
     * Sets the category id attribute
     * 
     * @param i_id the id
     */
    public void setId(String i_id);

    /**
     * Returns the category name
     * 
     * @return the category name
     */
    public String getName();

    /**
     * Sets the name of the category
     * 
     * @param i_name the name
     */
    public void setName(String i_name);

    /**
     * Returns the name key
     * 
     * @return the name key
     */
    public String getNameKey();

    /**
     * Sets the name key
     * 
     * @param i_key the key
     */
    public void setNameKey(String i_key);
}
