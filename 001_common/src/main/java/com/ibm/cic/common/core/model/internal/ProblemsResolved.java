/*
 * Groups a description with the problems a fix resolves. The description is fixed at construction,
 * and problems are only ever added, in order. getProblems returns the live list, so additions
 * through it and through addProblem end up in the same place.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IProblemResolved;
import com.ibm.cic.common.core.model.IProblemsResolved;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems a fix resolves, with a description.
 */
public class ProblemsResolved implements IProblemsResolved {

	private final String description;
	private final List problems = new ArrayList(2);

	public ProblemsResolved(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public List getProblems() {
		return problems;
	}

	public void addProblem(IProblemResolved problem) {
		problems.add(problem);
	}

	/**
	 * One problem: its display id and description.
	 */
	public static class Problem implements IProblemResolved {
		/**
		 * Both values are final, so a Problem cannot change after it is created.
		 */
		private final String displayId;
		private final String description;

		public Problem(String displayId, String description) {
			this.displayId = displayId;
			this.description = description;
		}

		public String getDisplayId() {
			return displayId;
		}

		public String getDescription() {
			return description;
		}
	}
}
