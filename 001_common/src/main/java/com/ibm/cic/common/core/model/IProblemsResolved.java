/*
 * Groups the problems a fix resolves under one description, with the problems held in a live list.
 */
package com.ibm.cic.common.core.model;

import java.util.List;

/**
 * The problems a fix resolves, with a description of the whole.
 */
public interface IProblemsResolved {

	public String getDescription();

	/**
	 * @return the live List of {@link IProblemResolved}
	 */
	public List getProblems();
}
