package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * Log translator class. Translates English log messages to the target Locale.
 */
class Translator {

	/**
	 * Maps message texts from the registered Messages classes to their field names, each prefixed
	 * with its class name; outKeyToValue maps those names to target-locale texts.
	 */
	private Map inValueToKey;

	private Map outKeyToValue;

	private Map<String, Pattern> inValueToPattern;

	private final Locale targetLocale;

	private Class[] messages;

	public static final String EXPORT_MESSAGES = "exportMessages"; //$NON-NLS-1$
	public static final String CLASS = "class"; //$NON-NLS-1$

	private int numMatch = 0;

	private int numStops = 0;

	/**
	 * Constructor.
	 * 
	 * @param targetLocale Target Locale of the message transaltion
	 */
	public Translator(Locale targetLocale) {
		// Must run first: initializeMessageMap reads messages, and initializePatternMap reads the
		// map it builds.
		getMessagesClasses();
		this.targetLocale = targetLocale;
		initializeMessageMap();
		initializePatternMap();
	}

	private void getMessagesClasses() {
		IExtensionRegistry er = Platform.getExtensionRegistry();
		IExtensionPoint ep = er.getExtensionPoint(ComIbmCicCommonCorePlugin.getPluginId(), EXPORT_MESSAGES);
		List messageClasses = new ArrayList();

		for (IExtension extension : ep.getExtensions()) {
			String bundleId = extension.getContributor().getName();
			Bundle bundle = Platform.getBundle(bundleId);
			for (IConfigurationElement ce : extension.getConfigurationElements()) {
				try {
					// A contributor whose class fails to load is logged and skipped, leaving the
					// other classes usable.
					messageClasses.add(bundle.loadClass(ce.getAttribute(CLASS)));
				} catch (InvalidRegistryObjectException e) {
					ExceptionUtil.debugLogToReview(e);
				} catch (ClassNotFoundException e) {
					ExceptionUtil.debugLogToReview(e);
				}
			}
		}
		messages = (Class[]) messageClasses.toArray(new Class[messageClasses.size()]);
	}

	private void initializePatternMap() {
		inValueToPattern = new HashMap<String, Pattern>();

		final Pattern hasNLS = Pattern.compile("\\{\\d+\\}"); //$NON-NLS-1$
		Matcher m = hasNLS.matcher(""); //$NON-NLS-1$

		for (Iterator it = inValueToKey.keySet().iterator(); it.hasNext();) {
			String nlsValue = (String) it.next();

			// Regex metacharacters of the message (other than the braces of {n}) are escaped
			// before the regex is built.
			m = m.reset(nlsValue.replaceAll("[\\\\.\\[\\]()*+?^$|]", "\\\\$0")); //$NON-NLS-1$ //$NON-NLS-2$
			if (m.find()) {
				m.reset();
				// Each {n} becomes a capture group, e.g. "Copied {0} to {1}." becomes "(\s*)Copied
				// (.+) to (.+)\.(\s*)".
				StringBuffer reBuf = new StringBuffer(m.replaceAll("(.+)")); //$NON-NLS-1$

				// The added whitespace groups are always group 1 and the last group, so argument
				// groups are 2 to groupCount()-1.
				reBuf.insert(0, "(\\s*)").append("(\\s*)"); //$NON-NLS-1$ //$NON-NLS-2$
				String re = reBuf.toString();
				try {
					inValueToPattern.put(nlsValue, Pattern.compile(re));
				} catch (PatternSyntaxException e) {
					ExceptionUtil.debugLogIllegalArgumentException(e);
				}

			}
		}

	}

	/**
	 * Translates message from target Locale to English and then to target
	 * Locale again.
	 * 
	 * @param inValue Message stored in target Locale
	 * @return Message stored in English and then target Locale
	 */
	public String retranslate(String inValue) {
		// Blank lines are dropped because consecutive newline characters yield no empty tokens.
		StringTokenizer tokenzier = new StringTokenizer(inValue, LogUtil.NEWLINE);
		StringBuffer result = new StringBuffer();

		while (tokenzier.hasMoreTokens()) {
			result.append(translate(tokenzier.nextToken(), 0));
			if (tokenzier.hasMoreTokens()) {
				result.append(LogUtil.NEWLINE);
			}
		}

		return result.toString();

	}

	private String translate(String inValue, int depth) {

		// Arguments are retranslated one level deep only; deeper nesting is returned unchanged.
		if (depth == 2) {
			numStops++;
			return inValue;
		}

		String outValue = inValue.trim();
		// Exact lookup uses the untrimmed text, while a miss falls back to the trimmed text.
		Object key = inValueToKey.get(inValue);
		if (key != null && outKeyToValue.containsKey(key)) {
			outValue = (String) outKeyToValue.get(key);
		} else {
			for (Map.Entry<String, Pattern> entry : inValueToPattern.entrySet()) {
				String value = entry.getKey();

				Pattern p = entry.getValue();
				Matcher m = p.matcher(inValue);
				numMatch++;
				// More than 2 groups means at least one {n} argument besides the two whitespace
				// groups.
				if (m.matches() && m.groupCount() > 2) {
					String leadWS = m.group(1);
					String trailWS = m.group(m.groupCount());
					String[] groups = new String[m.groupCount() - 2];
					// retranslate all the params of value
					for (int i = 2; i < m.groupCount(); ++i) {
						groups[i - 2] = translate(m.group(i), depth + 1);
					}
					// Matching the pattern against its own source text captures the literal "{n}"
					// placeholders, which gives the argument order.
					m.reset(value);
					numMatch++;
					if (m.matches()) {
						int[] order = new int[m.groupCount() - 2]; // arrays are 0 based
						int size = 0;
						// reorder the parameters if necessary, m.group begins at 1
						for (int i = 2; i < m.groupCount(); ++i) {
							String subOrder = m.group(i).trim();
							subOrder = subOrder.substring(1, subOrder.length() - 1); // remove { and }
							order[i - 2] = Integer.parseInt(subOrder);
							size = Math.max(size, order[i - 2] + 1);
						}
						// reorder the groups
						String[] orderedGroups = new String[size];
						for (int i = 0; i < order.length; ++i) {
							// Reorders captured arguments to their placeholder index, e.g. a
							// template "{1} then {0}" puts the first capture at index 1.
							orderedGroups[order[i]] = groups[i];
						}
						// retranslate the value
						String newMessage = (String) outKeyToValue.get(inValueToKey.get(value));
						if (newMessage == null) {
							newMessage = value;
						}
						StringBuffer message = new StringBuffer(leadWS).append(newMessage).append(trailWS);
						return NLS.bind(message.toString(), orderedGroups);
					}
				}
			}
		}
		return outValue;
	}

	private void initializeMessageMap() {
		inValueToKey = new HashMap();
		outKeyToValue = new HashMap();
		final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;
		final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;

		for (Class message : messages) {
			Field[] keys = message.getDeclaredFields();

			for (Field key : keys) {
				try {
					// Public static non-final String fields are taken, which is how NLS message
					// fields are declared.
					if ((key.getModifiers() & MOD_MASK) == MOD_EXPECTED && key.getType() == String.class) {
						Object value = key.get(null);
						if (value != null) {
							// If two fields hold the same text, the later one's name wins.
							inValueToKey.put(value, message.getName() + '.' + key.getName());
						}
					}
				} catch (IllegalAccessException e) {
					ExceptionUtil.debugLogToReview(e);
				}
			}

			try {
				ClassLoader loader = message.getClassLoader();
				String packagePath = message.getPackage().getName().replace('.', '/');

				for (String variant : buildVariants(packagePath + '/' + "messages", targetLocale)) { //$NON-NLS-1$
					InputStream stream = loader.getResourceAsStream(variant);
					if (stream != null) {
						//load a resource bundle
						Properties targetKeys = new Properties();
						targetKeys.load(stream);
						for (String name : targetKeys.stringPropertyNames()) {
							outKeyToValue.put(message.getName() + '.' + name, targetKeys.getProperty(name));
						}
						// Only the most specific existing properties file is loaded; less specific
						// ones do not fill its gaps.
						break;
					}
				}

			} catch (IOException e) {
				ExceptionUtil.debugLogIOException(e);
			}
		}

		removeBadKeys();
	}

	private void removeBadKeys() {
		Set toRemove = new HashSet();
		for (Iterator it = inValueToKey.keySet().iterator(); it.hasNext();) {

			String in = (String) it.next();
			// Texts that are only placeholders, digits or whitespace would match almost any line,
			// so they are not translated.
			if (in.matches("\\{\\d+\\}") || in.matches("([\\{\\}0-9]|\\s)+")) { //$NON-NLS-1$//$NON-NLS-2$
				toRemove.add(in);
			}

		}
		for (Iterator it = toRemove.iterator(); it.hasNext();) {
			String in = (String) it.next();
			inValueToKey.remove(in);
		}

	}

	/**
	 * For locale de_CH gives messages_de_CH.properties, messages_de.properties, then
	 * messages.properties.
	 */
	private static String[] buildVariants(String root, Locale target) {
		final String EXTENSION = ".properties"; //$NON-NLS-1$
		ArrayList variants = new ArrayList(4);
		String nl = target.toString();
		//add sequence of progressively less specific nl variants
		variants.add(root + '_' + nl + EXTENSION);
		while (true) {
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			nl = nl.substring(0, lastSeparator);
			variants.add(root + '_' + nl + EXTENSION);
		}
		//add the empty variant (the default)
		variants.add(root + EXTENSION);
		return (String[]) variants.toArray(new String[variants.size()]);
	}

	/**
	 * Get the number of times the Matcher.matches was called during
	 * translations. A measure of performance
	 */
	public int getNumMatch() {
		return numMatch;
	}

	/**
	 * Get the number of times the translate method returned at a depth of 2
	 */
	public int getNumStops() {
		return numStops;
	}
}
