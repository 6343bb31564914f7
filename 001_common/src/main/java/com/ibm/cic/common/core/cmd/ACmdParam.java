/*
 * Base for parameter elements: subclasses parse the current argument and must provide an unloaded
 * copy for each new occurrence.
 */
package com.ibm.cic.common.core.cmd;

import org.eclipse.core.runtime.IStatus;

/**
 * A command element that represents the '-param' switch
 */
abstract class ACmdParam extends ACmdBase {

	protected ACmdParam(String id, String header) {
		super(id, header);
	}

	abstract ACmdParam makeCopy();
	
	/**
	 * Before loading this shows the id and header, and after loading it shows "id = value".
	 */
	@Override
	public String toString() {
		String value = getStrVal();
		if (value == null) {
			return getHeaderInfo();
		}
		return id() + " = " + value; //$NON-NLS-1$
	}	

	public String getHeaderInfo() {
		return id() + "\n" + "            " + getHeader(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected abstract IStatus loadCommandLineData(CmdIterator cmdIterator, boolean testOnly);
	
	/**
	 * Loading from the manager never runs in test mode.
	 */
	@Override
	public IStatus loadCommandLineData(ACmdManager cm,
			CmdIterator cmdIterator) {
		return loadCommandLineData(cmdIterator, false);
	}
}
