package com.ibm.cic.common.core.model;

/**
 * Content that can hold installable units: the parent of an {@link IInstallableUnit}.
 */
public interface IInstallableUnitContainer extends IContent {

}
