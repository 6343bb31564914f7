package com.ibm.cic.common.core.model;

/**
 * Content that can be shared between offerings: shareable entities and their fragments.
 */
public interface IShareableItem extends IInstallableUnitContainer {

}
