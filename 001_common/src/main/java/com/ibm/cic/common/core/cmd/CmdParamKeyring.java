/*
 * Command-line parameter that accepts only an absolute path, keeps it as a string and returns it
 * as a File; a relative path yields error status 8050.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CmdParamKeyring extends ACmdParam {

	public CmdParamKeyring(String a_id, String a_header) {
		super(a_id, a_header);
	}

	@Override
	public Object clone() {
		// The copy gets the string value only when one is set, so cloning an unset parameter
		// leaves it unset.
		CmdParamKeyring return_value = new CmdParamKeyring(id(), getHeader());
		if (getStrVal() != null) {
			return_value.setStrValue(getStrVal());
		}
		return return_value;
	}

	@Override
	CmdParamKeyring makeCopy() {
		return (CmdParamKeyring) clone();
	}
	
	@Override
	public Object getObjVal() {
		return new File(getStrVal());
	}

	@Override
	protected IStatus loadCommandLineData(CmdIterator cmdData, boolean testOnly) {

		IStatus return_value = Status.OK_STATUS;
		File file = new File(cmdData.getCurrentArg());
		if (file.isAbsolute()) {
			if (!testOnly) {
				this.setStrValue(cmdData.getCurrentArg());
			}
		} else {
			return_value = Statuses.ERROR.get(8050,
					Messages.Agent_keyRingPathRelative, new Object[0]);
		}

		// The argument is consumed even when it is rejected as relative, so parsing moves past it;
		// in test mode nothing is stored or consumed.
		if (!testOnly) {
			cmdData.consumeCurrentArg();
		}

		return return_value;
	}

}
