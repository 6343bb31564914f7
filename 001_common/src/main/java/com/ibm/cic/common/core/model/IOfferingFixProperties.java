package com.ibm.cic.common.core.model;

/**
 * Constant names of properties that offerings and fixes share.
 */
public interface IOfferingFixProperties {

}
