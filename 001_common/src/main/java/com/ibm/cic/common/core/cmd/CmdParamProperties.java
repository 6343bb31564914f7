/*
 * Reads a list parameter and turns each entry into a key and value, split at its first '='. The
 * pairs go into a map that keeps entry order. The superclass loads the list first, and any entry
 * without '=' makes the load fail with error 8006.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CmdParamProperties extends CmdParamList {

	private Map<String, String> value;

	public CmdParamProperties(String id, String header) {
		super(id, header);
	}

	@Override
	public Object getObjVal() {
		return value;
	}	
	
	@Override
	protected IStatus loadCommandLineData(CmdIterator cmdData, boolean testOnly) {
		IStatus status = super.loadCommandLineData(cmdData, testOnly);
		if (!status.isOK())
			return status;

		List<String> listValue = (List<String>) super.getObjVal();
		value = new LinkedHashMap<String, String>(listValue.size());
		List<String> invalidKeys = new ArrayList<String>();
		for (String entry : listValue) {
			// Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". A repeated key
			// overwrites the earlier value but keeps its first position.
			int charIndex = entry.indexOf("="); //$NON-NLS-1$
			if (charIndex == -1) {
				invalidKeys.add(entry);
			} else {
				// In test mode the format is checked but the map stays empty.
				if (!testOnly) {
					value.put(entry.substring(0, charIndex), entry.substring(charIndex + 1));
				}
			}
		}
			
		if (!invalidKeys.isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(NLS.bind(Messages.Cmd_Error_Incorrect_Parameter_Format, id(), getStrVal()));
			// The list of keys without values is appended only when more than one entry was given.
			if (listValue.size() > 1) {
				errMsg.append(CommonDef.EOL);
				errMsg.append(NLS.bind(Messages.Cmd_Error_Incorrect_Parameter_KeyNoValue, //
						Util.toString(invalidKeys, new Util.Formatter())));
			}
			return Statuses.ERROR.get(8006, errMsg.toString(), new Object[0]);
		}

		return Status.OK_STATUS;
	}
		
	@Override
	public CmdParamProperties makeCopy() {
		assert value == null;
		return new CmdParamProperties(id(), getHeader());		
	}
	
	/**
	 * Clears the map along with the list state kept by the superclass.
	 */
	@Override
	public void reset() {
		super.reset();
		value.clear();
	}
}
