/*
 * A value from a fix's list of resolved problems. It has only getters.
 */
package com.ibm.cic.common.core.model;

/**
 * One problem resolved by a fix: its id as shown to users and a description.
 */
public interface IProblemResolved {

	public String getDisplayId();

	public String getDescription();
}
