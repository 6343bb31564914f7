package com.ibm.cic.common.core.model;

/**
 * Represents a clm object which can hold builder data
 */
public interface IBuilderDataOwner {
    
    /**
     * Returns the builder data. 
     * @return the builder data.
     */
    public IBuilderData[] getBuilderData();
    
    /**
     * Adds an {@link IBuilderData}. 
     * @param bd the builder data to add
     */
    public void addBuilderData(IBuilderData bd);

}
