package com.ibm.cic.common.core.model;

/**
 * Represents an assembly.
 * 
 */

public interface IAssembly extends IShareableEntity {
    /**
     * adds an included installable unit
     * 
     * @param i_ii the included installable unit to add
     */
    public void addChild(IIncludedShareableEntity i_ii);

    /**
     * adds an included fragment
     * 
     * @param i_frag the included fragment to add
     */
    public void addChild(IIncludedSuFragment i_frag);

}
