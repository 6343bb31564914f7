package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.PreferenceTag;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Contract for a preference handler that a CicPreferenceManager drives: it is bound to a manager,
 * given a preferences node, then read, edited and committed with save().
 */
public interface ICicPreferenceHandler {


	/**
	 * One logger shared by every implementation, since interface fields are implicitly static and
	 * final.
	 */
	static final Logger log = Logger.getLogger(ICicPreferenceHandler.class, ComIbmCicCommonCorePlugin.getDefault());
		
	/**
	 * Binds the handler to the manager that owns it; this is the first call the handler receives.
	 */
	void init(CicPreferenceManager manager);
	
	/**
	 * Requests that this extension discards internal cached data and invalidates its
	 * state. Returns a boolean that tells if a complete refresh is needed to
	 * continue on this service. Returning true has the same effect of removing and
	 * adding this preference service to the manager.
	 * 
	 * @return true if the service needs to be completely discarded and recreated by the
	 *         Manager to continue; false if the discard action has been performed and the
	 *         service can continue with its cleaned state.
	 */
	boolean refresh();

	/**
	 * This method assigns a set of preferences identified by the passed
	 * {@link IEclipsePreferences} to this preference handler. Assigning preferences
	 * to a preference handler will allow the handler to access and modify a
	 * hierarchy of {@link IEclipsePreferences} that are overridden in a response
	 * file or in an ini file. In particular the handler will be able to set,
	 * remove, export, etc., the value of single property, retrieve all attributes
	 * of the property value (enabled, forced, etc.), and importantly discover the
	 * origin of property values. This method will be called by the Manager when the
	 * preference files are parsed and set to the Manager.
	 * 
	 * @param preferences
	 *            The top-most preferences node for this handler
	 *            storage.
	 */
	void setPreferences(IEclipsePreferences preferences);

	/**
	 * Returns the node last passed to setPreferences, the root of this handler's storage.
	 */
	IEclipsePreferences getPreferences();

	/**
	 * Reports whether the handler's state can still be used, as opposed to isReady, which checks
	 * for required values.
	 */
	boolean isValid();

	/**
	 * Tells if all the required preferences to start the installation are available.
	 * <br>
	 * Note: you can call this method only after {@link #setPreferences(IEclipsePreferences)} has been
	 * called
	 * 
	 * @return true if all preferences are valid
	 */
	boolean isReady();

	/**
	 * Status that explains the current validity or readiness result.
	 */
	IStatus getStatus();

	/**
	 * Reads a single value by its full key.
	 */
	String getString(String key);

	/**
	 * Reads an array preference as its ordered values.
	 */
	String[] getStringArray(String key);
	
	boolean getBoolean(String key);
	
	/**
	 * Typed variant that looks up the value by the tag's key.
	 */
	boolean getBoolean(PreferenceTag pt);

	/**
	 * Writes a single value; editability rules apply, see setEditable.
	 */
	void setValue(String key, String value);
	
	void setValue(String key, boolean value);

	/**
	 * Sets a value in ordered array format. The caller is responsible to pass only
	 * valid keys of ordered arrays
	 * 
	 * @param key
	 *            a valid <code>ordered array</code> key
	 * @param values
	 *            an new array of values that replace the existing one
	 */
	void setValues(String key, String[] values);
	
	/**
	 * Finds the key and checks that it is in the enforced valued map
	 */
	boolean isEnforced(String key);

	/**
	 * Tells if a preference is editable using a preference tag key
	 * @param tag the preference tag
	 * @return true if the preference is editable, false otherwise
	 */
	boolean isEditable(PreferenceTag tag);

	/**
	 * Finds the key and checks that it is in editable map
	 */
	boolean isEditable(String key);
	
	/**
	 * Tells whether the key has a value at all, independent of whether it may be changed.
	 */
	boolean isSet(String key);

	/**
	 * Tells whether the editable flag has been set explicitly for the key.
	 */
	boolean isSetEditable(String key);

	/**
	 * Sets a value of a property to read-only or editable. It is possible that a
	 * value set by an <code>extension point</code> is set to editable
	 * <code>false</code> so it won't accept external changes. The only way to
	 * change it is with an extension point service enabled and with the <b>force</b>
	 * option set to true. Note that you need to set the editable value to false in
	 * the extension point with {@code setEditable(key, false)} if you don't want to
	 * allow the value to change again.
	 * 
	 * @param key
	 *            the key of the value to restrict
	 * @param editable
	 *            true to set the value editable, false otherwise
	 * @see #setValue
	 */
	void setEditable(String key, boolean editable);

	/**
	 * True for keys holding ordered arrays, the only keys valid for addValue, setValues and the
	 * array remove and move methods.
	 */
	boolean isArray(String key);

	/**
	 * Adds a value to the existing list. In case an enforced value of equal content
	 * but of different origin is present, it will be removed. On the other hand if
	 * the new value is not enabled it will be straight discarded.
	 * 
	 * @param key
	 *            a valid array key
	 * @param value
	 *            the new value to be added
	 */
	void addValue(String key, String value);

	/**
	 * Puts the value at the head of the array, so it takes precedence over existing entries.
	 */
	void addFirstValue(PreferenceTag tag, String value);

	/**
	 * Same as the two-argument form, but lets the caller add the value as not enabled.
	 */
	void addFirstValue(PreferenceTag tag, String value, boolean enabled);

	/**
	 * Drops uncommitted temporary values without moving them into the main values, unlike save().
	 */
	void removeTemporaryValues();
	
	/**
	 * Remove all values of an array preference referenced by its valid static key.
	 * Protected values are not removed.
	 * 
	 * @param prefTag
	 *            the static field name of the reference PREFERENCE_* tag
	 */
	void remove(PreferenceTag prefTag);

	/**
	 * String-key form of remove(PreferenceTag), kept for callers that only have the key.
	 */
	void remove(String key);
	
	/**
	 * Removes a value from an array preference referenced by its valid array key.
	 * The removal is done on the main values and there is no de-activate
	 * performed. At the commit, the temporary values that correspond to the
	 * enforced ones are removed, thus leaving only the main values.
	 * 
	 * @param prefTag
	 *            a valid array tag preference key
	 * @param value
	 *            the value to remove
	 */
	void remove(PreferenceTag prefTag, String value);

	/**
	 * To support the backward compatibility the Key can be passed as strings as
	 * well.
	 */
	void remove(String key, String value);

	/**
	 * Moves the value one position toward the head of the array, raising its precedence.
	 */
	void moveUp(PreferenceTag prefTag, String value);

	/**
	 * Moves the value one position toward the tail of the array.
	 */
	void moveDown(PreferenceTag prefTag, String value);
	
	/**
	 * Commit all the modifications to the in-stored preferences. Temporary values
	 * are removed and moved to the main ones.
	 */
	void save();

	/**
	 * Sets a back-up to the preference for future restore. Backup and restore
	 * actions are safe only if no modification was made to the parent set. If you
	 * modify the parent preference service before a backup/restore, there is risk
	 * to lose important data
	 * 
	 * @param backup
	 *            the back-up version of the parent preference service to save for a
	 *            restore action
	 */
	void backup(ICicPreferenceHandler backup);

	/**
	 * Restores the preference service to a previous saved status (back-up
	 * version). A back-up needs to be set before you can do a restore and this
	 * action will not modify the current back-up file.
	 */
	void restoreBackup();
	
	/**
	 * Removes the current back-up version of its preferences, if present.
	 */
	void removeBackup();

}
