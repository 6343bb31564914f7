/*
 * A parameter that splits its single argument at commas into a list that can be changed.
 */
package com.ibm.cic.common.core.cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A parameter holding a comma separated list, for example 'a,b,c'. Its object value is the list
 * of the entries.
 */
public class CmdParamList extends ACmdParam {

	private static final String SEPARATOR = ","; //$NON-NLS-1$

	private List<String> value;

	public CmdParamList(String id, String header) {
		super(id, header);
	}

	@Override
	public Object getObjVal() {
		return value;
	}

	@Override
	protected IStatus loadCommandLineData(CmdIterator cmdData, boolean testOnly) {
		String arg = cmdData.getCurrentArg();
		// The list is built even in test mode, so the parsed value stays until reset. String.split
		// drops trailing empty entries, so "a,b," gives [a, b].
		value = new ArrayList<String>(Arrays.asList(arg.split(SEPARATOR)));
		// In test mode the argument is neither stored nor consumed, so the real load can read it
		// again.
		if (!testOnly) {
			setStrValue(arg);
			cmdData.consumeCurrentArg();
		}
		return Status.OK_STATUS;
	}

	@Override
	public CmdParamList makeCopy() {
		// Copies only the definition; the assertion expects the parameter to be unloaded.
		assert value == null;
		return new CmdParamList(id(), getHeader());
	}

	@Override
	public void reset() {
		super.reset();
		value = null;
	}
}
