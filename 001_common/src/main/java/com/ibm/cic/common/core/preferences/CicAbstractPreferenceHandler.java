package com.ibm.cic.common.core.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public abstract class CicAbstractPreferenceHandler extends ICicPreferenceConstants implements ICicPreferenceHandler {
	private static final String ENFORCE = "_ENFORCE"; //$NON-NLS-1$

	private static final String EDITABLE = "_EDITABLE"; //$NON-NLS-1$

	private static final boolean DEFAULT_BOOLEAN = false;

	private IEclipsePreferences m_preferences;

	private CicPreferenceManager m_preferenceManager;

	private static final String INDEX_SEPARATOR = "_"; //$NON-NLS-1$

	private final Map<PreferenceTag, Set<String>> temporaryPrefs = new HashMap<PreferenceTag, Set<String>>();

	public void backup(ICicPreferenceHandler remoteHandler) {
	}

	public void init(CicPreferenceManager prefMan) {
		m_preferenceManager = prefMan;
		refresh();
	}

	public CicPreferenceManager getPrefMan() {
		return m_preferenceManager;
	}

	public void setPreferences(IEclipsePreferences preferences) {
		m_preferences = preferences;
	}

	public IEclipsePreferences getPreferences() {
		return m_preferences;
	}

	public String getString(String key) {
		return m_preferences.get(key, "");
	}

	public boolean isSet(String key) {
		if(m_preferences.get(key, null) != null)
			return true;
		else
			return false;
	}

	public boolean isSetEditable(String key) {
		return isSet(key + EDITABLE);
	}

	public void removeBackup() {
	}

	public void restoreBackup() {
	}

	public void setValue(String key, String value) {
		m_preferences.put(key, value);
	}

	public void setValue(String key, boolean value) {
		m_preferences.putBoolean(key, value);
	}

	public boolean isEditable(PreferenceTag tag) {
		return isEditable(tag.key());
	}

	public boolean isEditable(String tag) {
		return getBoolean(tag + EDITABLE);
	}

	public boolean isEnforced(String name) {
		return getBoolean(name + ENFORCE);
	}

	public void setEditable(String name, boolean isEditable) {
		setValue(name + EDITABLE, isEditable);
	}

	public String[] getStringArray(String name) {
		String val;
		ArrayList return_value = new ArrayList();

		/* Get the key for the first entry */

		val = getString(name);

		/* Add all valid entries to the array we will return */

		if(val.length() > 0) {
			return_value.add(val);

			// Reading stops at the first missing or empty entry, so an empty string stored
			// mid-array cuts off the values after it.
			for(int i = 1; (val = getString(createIndexedName(name, i))).length() > 0; i++)
				return_value.add(val);
		}

		/* Return the array */

		return (String[])return_value.toArray(new String[return_value.size()]);
	}

	public boolean isArray(String name) {
		/* String array detection is based just on whether there is a value at
		 * the first index.
		 */

		if(getString(createIndexedName(name, 1)).length() > 0)
			return true;
		else
			return false;
	}

	public void setValues(String name, String[] value) {
		int oldLength = getStringArray(name).length;
		for(int i = 0; i < value.length; i++)
			setValue(createIndexedName(name, i), value[i]);
		for(int i = value.length; i < oldLength; i++)
			m_preferences.remove(createIndexedName(name, i));
	}

	public boolean getBoolean(PreferenceTag tag) {
		return getBoolean(tag.key());
	}

	public boolean getBoolean(String tag) {
		return m_preferences.getBoolean(tag, DEFAULT_BOOLEAN);
	}

	public void addValue(String name, String value) {
		int index;
		String[] vals;

		vals = getStringArray(name);
		// The new value goes at the current length, which is the first free index.
		index = vals.length;
		setValue(createIndexedName(name, index), value);
	}

	public void addFirstValue(PreferenceTag tag, String value) {
		String[] vals;
		if(value != null) {
			vals = getStringArray(tag.key());
			// insertion happens the value in first position
			setValue(createIndexedName(tag.key(), 0), value); // set the first
			// value as the
			// new value
			// secondly shift all the rest of the values in one position
			for(int i = 0; i < vals.length; i++) {
				setValue(createIndexedName(tag.key(), i + 1), vals[i]);
			}
		}
	}

	public void addFirstValue(PreferenceTag tag, String value, boolean isTemporary) {
		String[] vals;
		if(value != null) {
			vals = getStringArray(tag.key());
			// insertion happens the value in first position
			setValue(createIndexedName(tag.key(), 0), value); // set the first
			// value as the
			// new value
			// secondly shift all the rest of the values in one position
			for(int i = 0; i < vals.length; i++) {
				setValue(createIndexedName(tag.key(), i + 1), vals[i]);
			}

			if(isTemporary) {
				// remember this value so removeTemporaryValues() can drop it
				Set<String> values = this.temporaryPrefs.get(tag);
				if(values == null) {
					values = new HashSet<String>();
					temporaryPrefs.put(tag, values);
				}
				values.add(value);
			}
		}
	}

	public void removeTemporaryValues() {
		for(Map.Entry<PreferenceTag, Set<String>> entry : temporaryPrefs.entrySet()) {
			PreferenceTag tag = entry.getKey();
			Set<String> values = entry.getValue();
			for(String value : values) {
				remove(tag, value);
			}
		}
		temporaryPrefs.clear();
	}

	public void remove(PreferenceTag tag) {
		remove(tag, null);
	}

	public void remove(String key) {
		m_preferences.remove(key);
	}

	public void remove(PreferenceTag tag, String value) {
		String[] vals;

		/* Get all values in the array */
		vals = getStringArray(tag.key());

		int lastIndex = vals.length - 1;
		for(int i = 0; i < vals.length; i++) {
			String val = vals[i];
			// With a null value every entry is removed; a lone entry that matches is also removed
			// here, since there is nothing to shift.
			if(value == null || (lastIndex == 0 && value.equals(val))) {
				// we need to remove the value and all its subprefs
				m_preferences.remove(createIndexedName(tag.key(), i));
				for(PreferenceTag subPref : tag.subPrefs()) {
					ComposedPreferenceTag subTag = new ComposedPreferenceTag(tag, val, subPref);
					remove(subTag, null);
				}
			} else if(val.equals(value)) {
				// we need to remove the value and all its subprefs
				for(PreferenceTag subPref : tag.subPrefs()) {
					ComposedPreferenceTag subTag = new ComposedPreferenceTag(tag, val, subPref);
					remove(subTag, null);
				}
				// we need to move all the other ones one position before
				for(int k = i; k < lastIndex; k++) {
					setValue(createIndexedName(tag.key(), k), vals[k + 1]); // shift
					// the
					// values,
					// each
					// one
					// to
					// the
					// previous
					// index
				}
				// now remove the last index value
				m_preferences.remove(createIndexedName(tag.key(), lastIndex));
				break; // stop the loop there
			}
		}

		// An empty array may still leave the bare key, for example one set to an empty string, so
		// it is removed directly.
		if(vals.length == 0) {
			m_preferences.remove(tag.key());
		}

	}

	public void remove(String key, String value) {
		String[] vals;

		/* Get all values in the array */
		vals = getStringArray(key);

		int lastIndex = vals.length - 1;
		for(int i = 0; i < vals.length; i++) {
			if(value == null || (lastIndex == 0 && value.equals(vals[i]))) {
				m_preferences.remove(createIndexedName(key, i));
			} else if(vals[i].equals(value)) {
				/* Move each value after this one up one spot */
				for(int k = i; k < lastIndex; k++)
					setValue(createIndexedName(key, k), vals[k + 1]);

				/* Remove the key/value at the end */

				m_preferences.remove(createIndexedName(key, lastIndex));
				break;
			}
		}

		if(vals.length == 0) {
			m_preferences.remove(key);
		}

	}

	public void moveDown(PreferenceTag tag, String value) {
		int i;
		String[] vals;

		if(value != null) {

			/* Get all values in the array */

			vals = getStringArray(tag.key());

			/* Scan through the array */

			for(i = 0; i < vals.length - 1; i++)
				/* Check for the value */

				if(vals[i].equals(value)) {
					/* Swap with the 'next' value in the array */

					setValue(createIndexedName(tag.key(), i + 1), vals[i]);
					setValue(createIndexedName(tag.key(), i), vals[i + 1]);
				}
		}

	}

	public void moveUp(PreferenceTag tag, String value) {
		int i;
		String[] vals;

		if(value != null) {
			/* Get all values in the array */

			vals = getStringArray(tag.key());

			/* Scan through the array */

			for(i = 1; i < vals.length; i++)
				/* Check for the value */

				if(vals[i].equals(value)) {
					/* Swap with the 'previous' value in the array */
					setValue(createIndexedName(tag.key(), i - 1), vals[i]);
					setValue(createIndexedName(tag.key(), i), vals[i - 1]);
				}
		}

	}

	/**
	 * Index 0 maps to the bare name, so an array "x" is stored as x, x_1, x_2 and so on.
	 */
	protected String createIndexedName(String name, int i) {
		if(i > 0)
			return name + INDEX_SEPARATOR + i;
		else
			return name;
	}

	public boolean isReady() {
		return true;
	}

	public IStatus getStatus() {
		return Status.OK_STATUS;
	}

	public boolean refresh() {
		return false;
	}

}
