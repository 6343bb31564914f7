package com.ibm.cic.common.core.console.manager;

import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.OutputFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 *
 * Simple manager of console input and output.
 * 
 *
 */
public class ConIOSimple implements IConIO {
	/**
	 * Last line returned by retrieveInput; null before the first getUserInput.
	 */
	private String				m_inputLine;
	/**
	 * Internal status indicating something is off. If m_status is OK then everything is
	 * ok. If m_status has an error string then the m_status.toString() needs to
	 * be used instead of a key press.
	 */
	private IStatus	m_status;

	/**
	 * Creates a empty IO console manager
	 */
	public ConIOSimple(){
		// Starts as OK. createErrorStatus replaces it, and no code here sets it back.
		m_status = Status.OK_STATUS;
	}
	
	/**
	 * 
	 * Get the input in a String format.
	 * 
	 * @return The last known input. May return null if the method {@link
	 *         #getUserInput(IConManager)} has not been called.
	 */
	@Override
	public String getString() {
		return m_inputLine;
	}

	/**
	 * 
	 * Get the last user input in an integer format.
	 * 
	 * @return The last know input. May return -1 if {@link #getUserInput(IConManager)}
	 *         method is not called.
	 */
	@Override
	public int getInteger() {
		// Also -1 for null, non-numeric text or values beyond int range, such as "2147483648". A
		// typed "-1" cannot be told apart from these cases.
		int return_value = -1;
		try {
			return_value = Integer.parseInt(getString());
		} catch (NumberFormatException e) {
			// do nothing right now
		}
		return return_value;
	}

	/**
	 * <p>
	 * Gets input from the given user interface
	 * </p>
	 * 
	 * @param a_conManager The Console Manager
	 * @return an IStatus indicating the current status.
	 */
	@Override
	public final IStatus getUserInput(IConManager a_conManager) {
		// Repeats until retrieveInput gives a non-null line. A subclass that can fail must
		// therefore return non-null text, as this class and ConIOJunit return their status text.
		m_inputLine = null;
		do{
			m_inputLine = retrieveInput(a_conManager);		
		}while(m_inputLine==null);
		
		return getStatus();
	}

	@Override
	public String toString() {
		return (new StringBuilder("\n")).append(m_status.toString()).append('\n') .toString();//$NON-NLS-1$
	}

	@Override
	public IStatus display(OutputFormatter a_of) {
		return display(a_of.toString());
	}

	/**
	 * Prints the given text to the standard output.
	 */
	public IStatus display(String s) {
		System.out.print(s);
		return Status.OK_STATUS;
	}

	/**
	 * One reader for all calls and instances, so lines read ahead from piped input are not lost.
	 */
	private static BufferedReader s_stdin;

	protected String retrieveInput(IConManager a_conManager){
		String return_value = null;
		// At end of stream or on an IOException an error status is set and its text returned, so
		// getUserInput does not ask again.
		if (s_stdin == null) s_stdin = new BufferedReader(new InputStreamReader(System.in));
		try {
			return_value = s_stdin.readLine();
		} catch (IOException e) {	//Honor the Console contract of returning a String and an error in status
		}
		if (return_value == null) {
			createErrorStatus(6453, Messages.ConIOSimple_InputEnded);
			return_value = getStatus().toString();
		}
		return return_value;
	}
	
	@Override
	public IStatus getStatus() {
		return m_status;
	}

	protected void setStatus(IStatus a_status) {
		m_status = a_status;
	}

	/**
	 * The code identifies the failure; ConIOJunit uses 6450 to 6452, and end of input is 6453. The
	 * status carries the plugin id and has no exception attached.
	 */
	protected void createErrorStatus(int a_statusCode, String a_message){
		IStatus status = new Status(IStatus.ERROR,
								  ComIbmCicCommonCorePlugin.getPluginId(),
								  a_statusCode, a_message, null);
		setStatus(status);
	}
}
