/*
 * Parses a package argument of the form id, optional "_version", optional ",features" into an
 * IdVersionFeatures. getStrVal and getObjVal then expose that parsed value rather than the raw
 * string.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CmdParamPackage extends ACmdParam {
	private static final String VERSION_SEP = "_"; //$NON-NLS-1$
	private static final String FEATURE_SEP = ","; //$NON-NLS-1$
	/**
	 * The id is matched lazily, so the first "_" followed by a numeric version ends it. For
	 * example, "com.x_1.2.3,f1,f2" gives id "com.x", version "1.2.3" and features "f1,f2".
	 * "my_pkg" stays whole as the id because "_pkg" is not numeric.
	 */
	private static final Pattern PATTERN = Pattern.compile("(.+?)" + "(?:" + VERSION_SEP //$NON-NLS-1$ //$NON-NLS-2$
			+ "(\\d+(?:\\.\\d+(?:\\.\\d+(?:\\.[-_a-zA-Z0-9]*)?)?)?))?" + "(?:" + FEATURE_SEP + "(.*))?$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private IdVersionFeatures value;

	public CmdParamPackage(String id, String header) {
		super(id, header);
	}
	
	/**
	 * Copies are made from the template, which must not hold a parsed value.
	 */
	@Override
	public CmdParamPackage makeCopy() {
		assert value == null;
		return new CmdParamPackage(id(), getHeader());
	}

	@Override
	public Object getObjVal() {
		return value;
	}
	
	@Override
	public String getStrVal() {
		return value == null ? null : value.toString();
	}

	@Override
	protected IStatus loadCommandLineData(CmdIterator cmdData, boolean testOnly) {
		String arg = cmdData.getCurrentArg();
		// In test mode the argument is left unconsumed, but value is still parsed and set.
		if (!testOnly) {
			cmdData.consumeCurrentArg();
		}
		value = IdVersionFeatures.parse(arg);
		// The id group needs at least one character, so an empty argument does not match and
		// yields error 8009.
		if (value == null) {
			return Statuses.ERROR.get(8009, //
					Messages.Cmd_Error_Incorrect_Parameter_BadPackage, //
					new Object[] { arg });
		}

		return Status.OK_STATUS;
	}
	
	public static class IdVersionFeatures {
		public final String id;
		public final String version;
		public final String features;

		public static IdVersionFeatures parse(String arg) {
			Matcher matcher = PATTERN.matcher(arg);
			if (!matcher.matches()) {
				return null;
			}
			return new IdVersionFeatures(matcher.group(1), matcher.group(2), matcher.group(3));
		}

		public IdVersionFeatures(String id, String version, String features) {
			this.id = id;
			this.version = version;
			this.features = features;
		}
		
		/**
		 * Rejoins the parts with the same separators, so a parsed argument comes back in its
		 * original form.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(id);
			if (version != null) {
				sb.append(VERSION_SEP).append(version);
			}
			if (features != null) {
				sb.append(FEATURE_SEP).append(features);
			}
			return sb.toString();
		}
		
	}
}
