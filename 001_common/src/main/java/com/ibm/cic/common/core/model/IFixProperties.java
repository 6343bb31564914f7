package com.ibm.cic.common.core.model;

/**
 * Constant names for fix attributes.
 * 
 */
public interface IFixProperties extends IOfferingFixProperties {

    /**
     * Indicates whether the fix is recommended or not.
     */
    public final static String RECOMMENDED_FIX = "recommended"; //$NON-NLS-1$
    /**
     * The value RECOMMENDED_FIX takes when a fix does not set it, as the string "true" rather than
     * a boolean.
     */
    public final static String RECOMMENDED_FIX_DEFAULT = "true"; //$NON-NLS-1$
}
