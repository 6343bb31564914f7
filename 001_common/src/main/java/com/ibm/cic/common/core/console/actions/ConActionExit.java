/*
 * An action with no behavior of its own; AConManager.run stops after running any instance of it.
 */
package com.ibm.cic.common.core.console.actions;

/**
 * Ends the run of the console manager once it has run. Subclasses do their work in run and the
 * manager still stops after them.
 */
public class ConActionExit extends AConActionList {
	/**
	 * One instance is shared by all callers, so setList and setEntryIndex on it affect every user.
	 */
	public static ConActionExit INSTANCE = new ConActionExit();

	public ConActionExit() {
		super();
	}
}
