package com.ibm.cic.common.core.console.actions;

import com.ibm.cic.common.core.console.manager.IConManager;

/**
 * 
 * Console Action
 * 
 * The action is executed after user provides the selection and provides an instruction to the Console Manager on what
 * the next steps will be
 * 
 * 
 */
public interface IConAction {
	/**
	 * Executes the action
	 * 
	 * @param a_conManager
	 */
	public void run(IConManager a_conManager);
}
