package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.logging.LogUtil;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * This class emits trace for method entry/exit, including the arguments
 * and return values, and for caught and thrown exceptions.
 * 
 * It may be used to turn trace on/off for any plugin; the plugin id
 * passed in decides which debug options are consulted.
 */
public class CicCommonCorePluginTrace extends CicCommonCoreTrace {
	
	protected static final String PARENTHESIS_OPEN = "("; //$NON-NLS-1$
	protected static final String PARENTHESIS_CLOSE = ")"; //$NON-NLS-1$
	
	protected static final String PREFIX_CATCHING = "CAUGHT "; //$NON-NLS-1$
	protected static final String PREFIX_THROWING = "THROWN "; //$NON-NLS-1$
	protected static final String PREFIX_ENTERING = "ENTERING "; //$NON-NLS-1$
	protected static final String PREFIX_EXITING = "EXITING "; //$NON-NLS-1$

	protected static final String SEPARATOR_METHOD = "#"; //$NON-NLS-1$
	protected static final String SEPARATOR_PARAMETER = ", "; //$NON-NLS-1$
	protected static final String SEPARATOR_RETURN = ":"; //$NON-NLS-1$
	protected static final String SEPARATOR_SPACE = " "; //$NON-NLS-1$

	private static final int CLASS_INDEX = 0;
	private static final int METHOD_INDEX = 1;
	
	public boolean traceEntering;
	public boolean traceExiting;
	public boolean traceCatching;
	public boolean traceThrowing;

	private static final String DEBUG_OPTION = "/debug/"; //$NON-NLS-1$

	/**
	 * These are suffixes, unlike the full keys in CicCommonCoreDebugOptions; the plugin id is put
	 * in front at lookup.
	 */
	public static final String METHODS_ENTERING = "/debug/methods/entering"; //$NON-NLS-1$
	public static final String METHODS_EXITING = "/debug/methods/exiting"; //$NON-NLS-1$
	public static final String EXCEPTIONS_CATCHING = "/debug/exceptions/catching"; //$NON-NLS-1$
	public static final String EXCEPTIONS_THROWING = "/debug/exceptions/throwing"; //$NON-NLS-1$

	public CicCommonCorePluginTrace(Plugin plugin) {
		super(plugin);
		String pluginId = plugin.getBundle().getSymbolicName();
		traceEntering = isEnabled(pluginId, METHODS_ENTERING);
		traceExiting = isEnabled(pluginId, METHODS_EXITING);
		traceCatching = isEnabled(pluginId, EXCEPTIONS_CATCHING);
		traceThrowing = isEnabled(pluginId, EXCEPTIONS_THROWING);
	}
	
	/**
	 * This constructor leaves all four trace flags false, so entry, exit and exception trace is
	 * off.
	 */
	public CicCommonCorePluginTrace(String pluginSymbolicName) {
		super(pluginSymbolicName);
	}

	/**
	 * Check the debugging options to see if an option is enabled
	 * for a given plugin id and/or a given attribute.  The headless log
	 * attributes are also considered, allowing the typical log
	 * mechanism to work in tandem with the debugging options system.
	 * 
	 * @param pluginId
	 * @param attr
	 * @return true iff <code>pluginId</code> + <code>attr</code> is enabled.
	 */
	private boolean isEnabled(String pluginId, String attr) {
		// Depends on the base class having set enabled before this is called from the constructor.
		if ( ! enabled )
			return false;
		
		if (Boolean.TRUE.toString().equalsIgnoreCase(
				Platform.getDebugOption(pluginId + attr)
		)) {
			return true;
		}
		
		assert attr.startsWith(DEBUG_OPTION);
		if (Boolean.TRUE.toString().equalsIgnoreCase(
				log.getAttr(attr.substring(DEBUG_OPTION.length()))
		)) {
			return true;
		}
		
		return false;
	}
	
	protected static String getArgumentString(Object argument) {
		return String.valueOf(argument);
	}
	
	/**
	 * Null gives an empty string; elements are joined with ", " and nothing follows the last one.
	 */
	protected static String getArgumentsString(Object[] arguments) {
		StringBuffer buffer = new StringBuffer();
		if (arguments!=null) {
			for (int i=0;i<arguments.length;++i) {
				buffer.append(getArgumentString(arguments[i]));
				if (i < arguments.length-1) {
					buffer.append(SEPARATOR_PARAMETER);
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Finds the first stack frame outside this class and Throwable, which is the traced caller.
	 */
	protected static String[] getStackTraceInfo () {
		String methodName = null;
		String className = null;

		// get the stack trace info
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();

		// ignore our own stack trace
		String traceName = CicCommonCorePluginTrace.class.getName();
		String throwableName = Throwable.class.getName();

		// set method and class names
		for (StackTraceElement stackTraceElement : stackTrace) {
			className = stackTraceElement.getClassName();
			if (!className.equals(traceName) && !className.equals(throwableName)) {
				methodName = stackTraceElement.getMethodName();
				break;
			}
		}
		
		// If every frame is skipped, the class is the last frame seen and the method is null.
		return new String[] { className, methodName };
	}

	protected void printStackTrace(Throwable throwable) {
		StringBuffer sb = new StringBuffer();
		LogUtil.appendStackTrace(-1, sb, 0, throwable);
		println(sb.toString());
	}

	/** 
	 * Traces a caught throwable together with its stack trace.
	 */
	public void catching(Throwable throwable) {
		if (traceCatching) {
			String[] traceInfo = getStackTraceInfo();	
			// getMessage() may be null, and then "null" is printed.
			println(PREFIX_CATCHING + throwable.getMessage()
					+ SEPARATOR_SPACE
					+ PARENTHESIS_OPEN
					+ traceInfo[CLASS_INDEX]
					+ SEPARATOR_METHOD
					+ traceInfo[METHOD_INDEX]
					+ PARENTHESIS_CLOSE
					);
			printStackTrace(throwable);
		}
	}
	
	/**
	 * Like catching, for thrown exceptions.
	 */
	public void throwing(Throwable throwable) {
		if (traceThrowing) {
			String[] traceInfo = getStackTraceInfo();	
			println(PREFIX_THROWING + throwable.getMessage()
					+ SEPARATOR_SPACE
					+ PARENTHESIS_OPEN
					+ traceInfo[CLASS_INDEX]
					+ SEPARATOR_METHOD
					+ traceInfo[METHOD_INDEX]
					+ PARENTHESIS_CLOSE
					);
			printStackTrace(throwable);
		}
	}

	/**
	 * For calls with no arguments.  
	 * Even though no args are printed, 
	 * the "()" is still printed after the method name.
	 */
	public void entering() {
		if (traceEntering) {
			// The guard avoids building the array when tracing is off.
			entering(new Object[]{});
		}
	}
	
	/**
	 * For calls with one argument
	 */
	public void entering(Object parameter) {
		if (traceEntering) {
			entering(new Object[]{parameter});
		}
	}
	
	/**
	 * For calls with multiple arguments
	 */
	public void entering(Object[] parameters) {
		if (traceEntering) {
			String[] traceInfo = getStackTraceInfo();	
			println(PREFIX_ENTERING + 
					traceInfo[METHOD_INDEX] +
					PARENTHESIS_OPEN + 
					getArgumentsString(parameters)+ 
					PARENTHESIS_CLOSE);
		}
	}
	
	/**
	 * For calls returning an array.
	 */
	public void exiting(Object[] returnValue) {
		// An exiting call with an array return value resolves to this overload instead of the
		// Object one.
		if (traceExiting) {
			String[] traceInfo = getStackTraceInfo();	
			println(PREFIX_EXITING + traceInfo[METHOD_INDEX]
			        + SEPARATOR_RETURN 
			        + getArgumentsString(returnValue));	
		}
	}
	
	/**
	 * For calls with an object return value.
	 */
	public void exiting(Object returnValue) {
		if (traceExiting) {
			String[] traceInfo = getStackTraceInfo();	
			println(PREFIX_EXITING + traceInfo[METHOD_INDEX]
			        + SEPARATOR_RETURN 
			        + getArgumentString(returnValue));	
		}
	}
	
	/**
	 * For calls with scalar (void or primitive) return values.
	 */
	public void exiting() {
		if (traceExiting) {
			String[] traceInfo = getStackTraceInfo();	
			println(PREFIX_EXITING + traceInfo[METHOD_INDEX]);
		}
	}
}
