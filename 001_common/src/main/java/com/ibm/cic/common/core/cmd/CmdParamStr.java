/*
 * Stores the current argument as the raw string value and consumes it. In test mode it neither
 * stores nor consumes, and it always reports OK.
 */
package com.ibm.cic.common.core.cmd;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A command element that represents the '-param' switch
 */
public class CmdParamStr extends ACmdParam {

	public CmdParamStr(String id, String header) {
		super(id, header);
	}
	
	@Override
	protected IStatus loadCommandLineData(CmdIterator cmdData, boolean testOnly) {
		if (!testOnly) {
			setStrValue(cmdData.getCurrentArg());
			cmdData.consumeCurrentArg();
		}
		return Status.OK_STATUS;
	}

	@Override
	public CmdParamStr makeCopy() {
		assert getStrVal() == null;
		return new CmdParamStr(id(), getHeader());		
	}

	/**
	 * With no header only the id is returned, whereas the inherited version would append the text
	 * "null".
	 */
	@Override
	public String getHeaderInfo() {
		if (getHeader() == null) {
			return id();
		} else {
			return id() + "\n" + "            " + getHeader(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
