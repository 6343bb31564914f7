package com.ibm.cic.common.core.internal.repository;

/**
 * The base of the update walkers of shareable entities (assemblies and shareable units).
 */
public class UpdateShareableEntity extends UpdateWalker {
}
