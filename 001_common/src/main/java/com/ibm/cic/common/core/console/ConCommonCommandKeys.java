package com.ibm.cic.common.core.console;

/**
 * List of common user input. 
 */
public class ConCommonCommandKeys {
	/**
	 * Key pressed by the user when he/she does not care what keys are pressed.
	 */
	public static final String AnyKey = ""; //$NON-NLS-1$
	
	/**
	 * Key pressed to select all options or to accept.
	 */
	private static final String key_A = "A"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Back button.
	 * 
	 * @see Messages#WizardPage_Back
	 */
	public static final String key_B = "B"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Cancel button.
	 * 
	 * @see Messages#WizardPage_Cancel
	 */
	public static final String key_C = "C"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Decline radio button.
	 * 
	 * @see Messages#General_Decline
	 */
	public static final String key_D = "D"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Finish button.
	 */
	public static final String key_F = "F"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Help button.
	 */
	private static final String key_H = "H"; //$NON-NLS-1$
	/**
	 * Key pressed to select the Next button.
	 * 
	 * @see Messages#WizardPage_Next
	 */
	public static final String key_N = "N"; //$NON-NLS-1$

	/**
	 * Key pressed to select none of the options or the OK button.
	 */
	private static final String key_O = "O"; //$NON-NLS-1$

	/**
	 * Key "R".
	 */
	public static final String key_R = "R"; //$NON-NLS-1$

	/**
	 * Key pressed to go one page up.
	 */
	public static final String key_U = "U"; //$NON-NLS-1$

	/**
	 * Key pressed to connect with Windows credentials.
	 */
	public static final String key_W = "W"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Exit button.
	 */
	public static final String key_X = "X"; //$NON-NLS-1$

	/**
	 * Key pressed to select the Yes radio button.
	 * 
	 * @see Messages#General_Yes
	 */
	private static final String key_Y = "Y"; //$NON-NLS-1$

	/**
	 * Key pressed to provide credentials.
	 */
	private static final String key_P = "P"; //$NON-NLS-1$

	/**
	 * Key pressed for help on the current context
	 */
	private static final String key_QUESTION_MARK = "?"; //$NON-NLS-1$

	/**
	 * Key pressed to select nothing
	 */
	private static final String key_ZERO = "0"; //$NON-NLS-1$
	
	// 		These are list of commonly used user input/key presses.

	/**
	 * No keys.
	 */
	public final static String[]	keys_NoKeys				= new String[] {};

	/**
	 * Key pressed to select all options.
	 */
	public final static String[]	keys_All					= new String[] {key_A}; 

	/**
	 * Key pressed to select the Back button.
	 * 
	 * @see Messages#WizardPage_Back
	 */
	public final static String[]	keys_Back				= new String[] {key_B};

	/**
	 * Key pressed to select the Cancel button.
	 * 
	 * @see Messages#WizardPage_Cancel
	 */
	public final static String[]	keys_Cancel					= new String[] {key_C};
	
	/**
	 * Key pressed to select the Accept radio button.
	 */
	public final static String[]	keys_Accept					= new String[] {key_A}; 

	/**
	 * Key pressed to select the Decline radio button.
	 * 
	 * @see Messages#General_Decline
	 */
	public final static String[]	keys_Decline				= new String[] {key_D}; 

	/**
	 * Key pressed to select the Finish button.
	 */
	public final static String[]	keys_Finish					= new String[] {key_F}; 
	
	/**
	 * Key pressed to select the Help button.
	 */
	public final static String[]	keys_Help					= new String[] {key_H, key_QUESTION_MARK}; 

	/**
	 * Key pressed to select the Next button.
	 * 
	 * @see Messages#WizardPage_Next
	 */
	public final static String[]	keys_Next				= new String[] {key_N};

	/**
	 * Key pressed to select none of the options.
	 */
	public final static String[]	keys_None					= new String[] {key_ZERO, key_O}; 

	/**
	 * Key pressed to select the OK button.
	 * 
	 * @see Messages#General_Ok
	 * @see Messages#General_Dlg_Ok
	 */
	public final static String[]	keys_OK					= new String[] {key_O}; 

	/**
	 * Key pressed to select the Exit button.
	 */
	public final static String[]	keys_Exit					= new String[] {key_X}; 

	/**
	 * Key pressed to select the Yes radio button.
	 * 
	 * @see Messages#General_Yes
	 */
	public final static String[]	keys_Yes					= new String[] {key_Y}; 

	/** 
	 * Key pressed to go to the next page.
	 */
	public final static String[]	keys_Page_Down				= new String[] {key_D}; 

	/** 
	 * Key pressed to go to the previous page.
	 */
	public final static String[]	keys_Page_Up				= new String[] {key_U}; 

	/**
	 * Key pressed to select the No radio button.
	 * 
	 * @see Messages#General_No
	 */
	public final static String[]	keys_No					= new String[] {key_N};
	
	/**
	 * The keys that to provide credentials: P
	 */
	public final static String[] keys_ProvideCredentials = new String[] {key_P};
	
	/**
	 * The keys that to connect with windows credentials: W
	 */
	public final static String[] keys_ConnectWithWindowsCredentials = new String[] {key_W};
}
