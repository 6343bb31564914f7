/*
 * Holds the process-wide preference look-up: a lazily built singleton whose handler list is
 * searched in order for each key. getInstance wires the handlers. It also publishes the current
 * handler's preferences to the downloads holder and registers the service repository utilities as
 * a change listener on them. Reads go through getHandlerFor, which runs a pass for enforced values
 * before a plain first-set pass. Writes always go to the current handler and are saved at once.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.ComposedPreferenceTag;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.PreferenceTag;
import com.ibm.cic.common.core.repository.ServiceRepositoryUtils;
import com.ibm.cic.common.downloads.PreferencesHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads preferences through an ordered list of preference handlers:
 * <ol>
 * <li>the current handler: the user's preference file
 * <code>&lt;application data&gt;/.settings/com.ibm.cic.common.core.prefs</code>, where changes are
 * saved;</li>
 * <li>the remote preferences at the location that the preference
 * {@link ICicPreferenceConstants#PREF_LOCATION} names, if any;</li>
 * <li>the built-in defaults.</li>
 * </ol>
 * A value is taken from the first handler that has it set, except that a value some handler
 * enforces (<code>&lt;key&gt;_ENFORCE=true</code>) wins over all others. Handlers that are not
 * valid or not ready are skipped. The current handler's preferences are also the global
 * preferences of the downloads ({@link PreferencesHolder}).
 */
public class CicPreferenceManager {

	/**
	 * Built once under the class lock in getInstance and never replaced.
	 */
	private static CicPreferenceManager s_instance;

	private final ICicPreferenceHandler m_currentHandler;

	/**
	 * The handlers in look-up order; the current handler comes first.
	 */
	private final List<ICicPreferenceHandler> m_handlers = new ArrayList<ICicPreferenceHandler>();

	private CicPreferenceManager(ICicPreferenceHandler currentHandler) {
		m_currentHandler = currentHandler;
		addHandler(currentHandler);
	}

	/**
	 * Returns the preference manager of the process, created on the first call from the
	 * application data location of {@link CicCommonSettings}.
	 * 
	 * @return the preference manager
	 */
	public static synchronized CicPreferenceManager getInstance() {
		if (s_instance == null) {
			String prefFile = CicCommonSettings.getApplicationPreferenceLocation()
					.append(ComIbmCicCommonCorePlugin.getPluginId() + ICicPreferenceConstants.PREFERENCES_FILE_EXTENSION).toOSString();
			// The order of the addHandler calls here is the look-up order: the file handler, then
			// the location handler, then the constant defaults.
			CicPreferenceManager manager = new CicPreferenceManager(new CicDirPreferenceHandler(prefFile));
			manager.addHandler(new CicLocationPreferenceHandler());
			manager.addHandler(new CicConstantPreferenceHandler());
			// Runs only while the singleton is built, so the holder and the listener are attached
			// once to the preferences object used for the life of the process.
			PreferencesHolder.INSTANCE.add(manager.m_currentHandler.getPreferences());
			manager.m_currentHandler.getPreferences().addPreferenceChangeListener(ServiceRepositoryUtils.INSTANCE);
			s_instance = manager;
		}
		return s_instance;
	}

	/**
	 * The handler is initialized before it joins the list, so a handler that reads preferences
	 * through the manager while initializing sees only the handlers before it.
	 */
	private void addHandler(ICicPreferenceHandler handler) {
		handler.init(this);
		m_handlers.add(handler);
	}

	/**
	 * Copies the value of a preference, with all its array values and the preferences under
	 * them, from one handler to another.
	 * 
	 * @param tag
	 *            the preference to copy
	 * @param from
	 *            the handler to read
	 * @param to
	 *            the handler to write
	 */
	public static void copyPreferences(PreferenceTag tag, ICicPreferenceHandler from, ICicPreferenceHandler to) {
		String key = tag.key();
		String[] values = from.getStringArray(key);
		// The target's old value is removed first, so an earlier array entry does not survive next
		// to the copied value.
		to.remove(key, null);
		// Only two or more values are written as an array. One value, or none, is copied as a
		// plain string through from.getString.
		if (values.length > 1) {
			to.setValues(key, values);
		} else {
			to.setValue(key, from.getString(key));
		}
		// Sub-preferences are keyed per value. For each value and each sub tag, a
		// ComposedPreferenceTag is built, and sub keys set in the source are copied recursively.
		// With values {a, b} and one sub tag s, the keys composed from (tag, a, s) and (tag, b, s)
		// are visited.
		for (String value : values) {
			for (PreferenceTag subPref : tag.subPrefs()) {
				ComposedPreferenceTag subTag = new ComposedPreferenceTag(tag, value, subPref);
				if (from.isSet(subTag.key())) {
					copyPreferences(subTag, from, to);
				}
			}
		}
	}

	/**
	 * @return the handler where preferences are changed and saved
	 */
	public ICicPreferenceHandler getCurrentPreferenceHandler() {
		return m_currentHandler;
	}

	/**
	 * @return false if a valid handler is not ready, for example when the remote preferences
	 *         cannot be read
	 */
	public boolean isReady() {
		for (ICicPreferenceHandler handler : m_handlers) {
			// Handlers that are not valid do not count against readiness.
			if (handler.isValid() && !handler.isReady()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the handler whose value of the key is used, or null if no handler has it set
	 */
	private ICicPreferenceHandler getHandlerFor(String key) {
		for (ICicPreferenceHandler handler : m_handlers) {
			// An enforcing handler wins here even when an earlier handler sets the key. Example:
			// the current handler sets k, and the location handler sets and enforces k, so this
			// pass returns the location handler. When no handler enforces k, the second loop
			// returns the first valid, ready handler that sets it.
			if (handler.isValid() && handler.isReady() && handler.isEnforced(key) && handler.isSet(key)) {
				return handler;
			}
		}
		for (ICicPreferenceHandler handler : m_handlers) {
			if (handler.isValid() && handler.isReady() && handler.isSet(key)) {
				return handler;
			}
		}
		return null;
	}

	/**
	 * @return the value of the key, or an empty string if it is not set
	 */
	public String getString(String key) {
		ICicPreferenceHandler handler = getHandlerFor(key);
		return handler == null ? "" : handler.getString(key); //$NON-NLS-1$
	}

	/**
	 * @return the values of an array preference, or an empty array if it is not set
	 */
	public String[] getStringArray(String key) {
		ICicPreferenceHandler handler = getHandlerFor(key);
		return handler == null ? new String[0] : handler.getStringArray(key);
	}

	/**
	 * @return the value of the key, or false if it is not set
	 */
	public boolean getBoolean(String key) {
		ICicPreferenceHandler handler = getHandlerFor(key);
		// An unset key reads as false.
		return handler != null && handler.getBoolean(key);
	}

	/**
	 * Sets the value in the current handler and saves it.
	 */
	public void setBoolean(PreferenceTag tag, boolean value) {
		m_currentHandler.setValue(tag.key(), value);
		// Saved at once, so each setBoolean reaches the store without a separate save call.
		m_currentHandler.save();
	}
}
