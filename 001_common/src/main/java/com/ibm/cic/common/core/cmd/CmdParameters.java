package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stores all parameters located behind a command. For example 'help param1 param2'
 */
public class CmdParameters {

	private final ACmdParam templateParam;
	private final List<ACmdParam> parameters;
	/**
	 * Minimum needed parameters
	 */
	private final int minParams;
	/**
	 * Max number of parameters allowed to a command. If is 1 we allow 1 '-param'
	 * switch (more '-param' switches are not allowed), if = 0 we allow only
	 * param (for example -q), else we allow => 1 arguments (for example,
	 * -import a b c will 'load' a, b and c as param values)
	 */
	private final int maxParams;

	public CmdParameters(ACmdParam parameter) {
		this(parameter, 1, 1);
	}
	
	public CmdParameters(ACmdParam parameter, int minParams) {
		this(parameter, minParams, Integer.MAX_VALUE);
	}
	
	public CmdParameters(ACmdParam templateParam, int minParams, int maxParams) {
		this.minParams = minParams;
		this.maxParams = maxParams;
		this.templateParam = templateParam;
		// maxParams 0 gives an immutable empty list, so no parameter can ever be added. The
		// capacity is capped at 8, so a limit of Integer.MAX_VALUE does not allocate a huge array.
		this.parameters = maxParams == 0 ? Collections.<ACmdParam>emptyList() : new ArrayList<ACmdParam>(Math.min(
				maxParams, 8));
	}
	
	/**
	 * Copies only the configuration; loaded parameters are not shared.
	 */
	CmdParameters(CmdParameters original) {
		this(original.templateParam, original.minParams, original.maxParams);
	}
	
	void reset() {
		parameters.clear();
	}
	
	IStatus loadCommandLineData(ACmdManager cm, CmdIterator cmdData) {
		// A reload starts from an empty list, so values from an earlier load never accumulate.
		parameters.clear();
		while (cmdData.hasMoreArgs()) {
			if (parameters.size() >= maxParams) {
				break;
			} else if (maxParams > 1 && cm.getRegisteredCommand(cmdData.getCurrentArg()) != null) {
				// cmd + multi-param -- starts a new command, stop
				break;
			}

			// Each value gets a fresh copy of the template, so the template itself stays empty.
			ACmdParam param = templateParam.makeCopy();
			IStatus status = param.loadCommandLineData(cm, cmdData);
			// The first bad value aborts the load; the values added before it stay in the list.
			if (!status.isOK()) {
				return status;
			}
			parameters.add(param);
		}
			
		// Error 8005 reports the required count and the found count, e.g. min 2 with only 1 value
		// found.
		if (parameters.size() < minParams) {
			return new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 8005, NLS.bind(
					Messages.Cmd_Error_Incorrect_Parameter_Nr, Integer.valueOf(minParams),
					Integer.valueOf(parameters.size())), null);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Only valid for a single-value parameter at index 0.
	 */
	String getParamStrVal(int i) {
		assert (i == 0);
		assert (maxParams == 1);
		return parameters.isEmpty() ? null : parameters.get(0).getStrVal();
	}

	Object getParamObjVal(int i) {
		assert (i == 0);
		// For several values this returns a new list of each value in argument order, or an empty
		// list if none was loaded.
		if (maxParams > 1) {
			List<Object> result = new ArrayList<Object>(parameters.size());
			for (ACmdParam param : parameters) {
				result.add(param.getObjVal());
			}
			return result;
		} else {
			assert (maxParams == 1);
			return parameters.isEmpty() ? null :  parameters.get(0).getObjVal();
		}
	}

	boolean setParamVal(int i, String val) {
		assert (i == 0);
		assert (maxParams == 1);
		// This returns false when no parameter was loaded, because there is nothing to overwrite.
		if (! parameters.isEmpty()) {
			parameters.get(0).setStrValue(val);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return getId();
	}

	String getId() {
		return templateParam.id();
	}

	String getHeaderInfo() {
		return templateParam.getHeaderInfo();
	}
}
