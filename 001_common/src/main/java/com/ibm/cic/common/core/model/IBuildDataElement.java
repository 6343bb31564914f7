package com.ibm.cic.common.core.model;

/**
 * Represents an element of XML data that is interpreted by the builder as input parameters
 * to the build process but is not interpreted by the .clm model.
 */
public interface IBuildDataElement {
    
    /**
     * Adds a child to this element. 
     * @param i_child the element to add
     */
    public void addChild(IBuildDataElement i_child);
    
    /**
     * Returns the children of this element. 
     * @return the children of this element.
     */
    public IBuildDataElement[] getChildren();

    /**
     * Sets the value of this element.
     * @param i_value the element value
     */
    public void setValue(String i_value);

    /**
     * Returns the value of this element.
     * @return Returns the value of this element.
     */
    public String getValue();

    /**
     * Sets an attribute of this element.
     * @param i_name the name of the attribute
     * @param i_value the value of the attribute
     */
    public void setAttribute(String i_name, String i_value);

    /**
     * Returns the value of an attribute of this element.
     * @param i_name the name of the attribute of which the value is returned
     * @return Returns the value of an attribute of this element.
     */
    public String getAttribute(String i_name);

    /**
     * Returns the name of this element.
     * @return the name of this element
     */
    public String getName();

    /**
     * Sets the name of this element.
     * @param i_name the name of this element
     */
    public void setName(String i_name);
    
    /**
     * Returns the names of the attributes of this element.
     * @return the names of the attributes of this element.
     */
    public String[] getAttributeNames();
    
    /**
     * Returns the name under which this element is persisted.
     * @return a name that will persist.
     */
    public String getPersistedName();

    /**
     * Creates and returns a new child.
     * @param i_name the name of the new child
     * @return Returns a new child or null, depending on implementation.
     */
    public IBuildDataElement newChild(String i_name);
}
