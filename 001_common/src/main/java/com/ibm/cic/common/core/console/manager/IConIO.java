package com.ibm.cic.common.core.console.manager;

import com.ibm.cic.common.core.utils.OutputFormatter;

import org.eclipse.core.runtime.IStatus;

/**
 *
 * Input/Output of the console. This interfaces allows to output text to the user and receive
 * input directly from the user.
 * 
 *
 */
public interface IConIO {
	/**
	 * Gets user input string. This method is blocking and exits only once a key is pressed.
	 * 
	 * @param a_conManager
	 * @return The status of the operation. IStatus.OK is good all other results indicate a
	 *         problem implementations. These implementations should not throw exceptions.
	 */
	IStatus getUserInput(IConManager a_conManager);

	/**
	 * Displays formatted text to the user.
	 * 
	 * @param a_of
	 * @return A status indicating the results of the action or IStatus.OK on a sucess.
	 */
	IStatus display(OutputFormatter a_of);

	/**
	 * @return The string result from the last user input obtain using {@link #getUserInput(IConManager)}
	 *         method or NULL is no attempt to call a user input has happen.
	 */
	String getString();

	/**
	 * @return The integer result from the last user input obtain using {@link #getUserInput(IConManager)}
	 *         method or -1 is no attempt to call a user input has happen.
	 * @throws NumberFormatException
	 */
	int getInteger() throws NumberFormatException;

	
	/**
	 * A simple status for the current state of the IO
	 * 
	 * @return an IStatus indicating the current status.
	 */
	IStatus getStatus();
}
