package com.ibm.cic.common.core.model;

/**
 * Represents an element of XML data that is interpreted by the builder as input parameters
 * to the build process but is not interpreted by the .clm model.
 * 
 */
public interface IBuilderData extends IBuildDataElement{

    /**
     * Builder data namespace URI
     */
    public final static String NS_URI = "http://www.ibm.com/cic/build"; //$NON-NLS-1$

    /**
     * Builder data namespace prefix
     */
    public final static String NS_PREFIX = "build"; //$NON-NLS-1$
    
}
