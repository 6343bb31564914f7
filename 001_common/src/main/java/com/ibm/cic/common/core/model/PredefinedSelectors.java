package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;

/**
 * Provides access to the predefined selector types and values.
 * 
 */
public class PredefinedSelectors {

    /**
     * Selector name id for the operating system.
     */
    public static final String OS = "os"; //$NON-NLS-1$

    /**
     * Selector name id for the version of the operating system.
     * 
     */
    public static final String OS_VERSION = "os_version"; //$NON-NLS-1$

    /**
     * Selector name id for the architecture.
     */
    public static final String ARCH = "arch"; //$NON-NLS-1$

    /**
     * Selector name id for the window system.
     */
    public static final String WS = "ws"; //$NON-NLS-1$

    /**
     * Selector name id for the locale.
     */
    public static final String NL = "nl"; //$NON-NLS-1$

    /**
     * Selector name id for the access rights mode.
     */
    public static final String ACCESS_RIGHTS = "accessRights"; //$NON-NLS-1$

    /**
     * Selector name id for the beta mode.
     */
    public static final String IS_BETA = "isBeta";

    /**
     * Selector name id for the portable mode.
     */
    public static final String PORTABLE = "portable";

    /**
     * All of the selector name ids.
     */
    public static final String[] SEL_IDs = new String[] { OS, OS_VERSION, ARCH, WS, NL, ACCESS_RIGHTS, IS_BETA,
            PORTABLE };

    /**
     * Preference names are this prefix plus the selector id, for example "cic.selector.os".
     */
    private static final String PROP_NAME_PREFIX = "cic.selector."; //$NON-NLS-1$

    /**
     * Preference name for the operating system selection.
     */
    public static final String PROP_NAME_OS = PROP_NAME_PREFIX + OS;

    /**
     * Preference name for the operating system version selection.
     */
    public static final String PROP_NAME_OS_VERSION = PROP_NAME_PREFIX + OS_VERSION;

    /**
     * Preference name for the architecture selection.
     */
    public static final String PROP_NAME_ARCH = PROP_NAME_PREFIX + ARCH;

    /**
     * Preference name for the window system selection.
     */
    public static final String PROP_NAME_WS = PROP_NAME_PREFIX + WS;

    /**
     * Preference name for the locale selection.
     */
    public static final String PROP_NAME_NL = PROP_NAME_PREFIX + NL;

    /**
     * Preference name for the access rights mode.
     */
    public static final String PROP_NAME_ACCESS_RIGHTS = PROP_NAME_PREFIX + ACCESS_RIGHTS;

    /**
     * Preference name for the beta mode.
     */
    public static final String PROP_NAME_IS_BETA = PROP_NAME_PREFIX + IS_BETA;

    /**
     * Preference name for the portable mode.
     */
    public static final String PROP_NAME_PORTABLE = PROP_NAME_PREFIX + PORTABLE;

    /**
     * Must stay index-aligned with SEL_IDs: makeOverridesMap pairs PROP_NAMES[i] with SEL_IDs[i].
     */
    private static final String[] PROP_NAMES = new String[] { PROP_NAME_OS, PROP_NAME_OS_VERSION, PROP_NAME_ARCH,
            PROP_NAME_WS, PROP_NAME_NL, PROP_NAME_ACCESS_RIGHTS, PROP_NAME_IS_BETA, PROP_NAME_PORTABLE };

    /**
     * Operating system version value used when running on Windows Vista.
     */
    public static final String OS_VERSION_WIN32_VISTA = "win32_vista";//$NON-NLS-1$

    /**
     * Indicates that, for a given selector, all defined values will be selected.
     */
    public static final String MATCH_ANY_VALUE = "*"; //$NON-NLS-1$

    /**
     * Indicates that, for a given selector, no previously defined values will be selected.
     */
    public static final String DONT_MATCH_VALUE = ""; //$NON-NLS-1$

    /**
     * Prefix that marks a selector id as a variable.
     */
    public static final String VARIABLE_PREFIX = "${";  //$NON-NLS-1$

    /**
     * Filled once in the static block, then replaced by an unmodifiable view.
     */
    private static Map predefineds;

    static {
        // Sized to the id count with load factor 1 so it never rehashes.
        Map map = new HashMap(SEL_IDs.length, 1/*load-factor*/);
        map.put(OS, CicCommonSettings.getOs());
        // On systems other than Vista the OS version is the empty DONT_MATCH_VALUE, so a selector
        // value only matches on Vista.
        map.put(OS_VERSION, CicCommonSettings.isWindowsVista() ? OS_VERSION_WIN32_VISTA : DONT_MATCH_VALUE);  
        map.put(ARCH, CicCommonSettings.getArch());
        map.put(WS, CicCommonSettings.getWs());
        map.put(NL, CicCommonSettings.getNl());
        map.put(ACCESS_RIGHTS, CicCommonSettings.getAccessRightsMode().toString()); 
        map.put(IS_BETA, Boolean.toString(CicCommonSettings.isBeta()));
        map.put(PORTABLE, Boolean.toString(CicCommonSettings.isPortable()));
        // Catches a new id added to SEL_IDs but not given a value here, or a duplicate key.
        Assert.isTrue(map.size() == SEL_IDs.length, "Wrong number of predefineds"); //$NON-NLS-1$
        // Unmodifiable, so elements() and getIDs() can hand it out directly.
        predefineds = Collections.unmodifiableMap(map);
    }

    private static final char VALUE_SEP = ',';

    /**
     * Returns true if SelIdStr is one of the predefined selectors.
     * 
     * @param selIdStr the selector ID in question
     * @return whether the selIdStr is indeed predefined
     */
    public static boolean contains(String selIdStr) {
        return predefineds.containsKey(selIdStr);
    }

    /**
     * Checks whether the given selector value matches the predefined value of the selector.
     * 
     * @param selIdStr the non-null selector ID
     * @param selValStr the non-null selector value
     * @return true if it matches
     */
    public static boolean matches(String selIdStr, String selValStr) {
        String value = valueOf(selIdStr);
        // For isBeta only, a null value is allowed and matches exactly when beta mode is on. Every
        // other id needs a non-null value or the checks below throw.
        if (selIdStr.equals(IS_BETA) && selValStr == null) {
            if (value != null && value.equals("true"))
                return true;
            return false;
        }
        // sparcv9 and sparc64 are treated as the same architecture, in both directions.
        if (selIdStr.equals(ARCH) //
                && (value != null && value.equals("sparcv9")) //$NON-NLS-1$
                && (selValStr.equals("sparc64"))) { //$NON-NLS-1$
            return true;
        }
        if (selIdStr.equals(ARCH) //
                && (value != null && value.equals("sparc64")) //$NON-NLS-1$
                && (selValStr.equals("sparcv9"))) { //$NON-NLS-1$
            return true;
        }
        // An exact match wins. Otherwise, for nl only, a prefix match is tried, so a given "en"
        // matches a current value of "en_US".
        return (value != null && value.equals(selValStr)) ||
                (NL.equals(selIdStr) && matchesNL(value, selValStr));
    }

    private static boolean matchesNL(String expected, String given) {
        // Matches when expected starts with given: "en_US" matches "en", but "en" does not match
        // "en_US". Null on either side gives false.
        if (expected != null && given != null && expected.startsWith(given)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether any value of the set matches the given locale.
     * 
     * @param selIdStr the non-null selector ID
     * @param valueSet non-null set of valid values, the installation's side
     * @param given the locale that the selector asks for
     * @return true if a match is found
     */
    public static boolean matchesNL(String selIdStr, Set valueSet, String given) {
        if (NL.equals(selIdStr)) {
            for (Iterator iter = valueSet.iterator(); iter.hasNext();) {
                String selValStr = (String) iter.next();
                // Each set value is the expected side, so it matches when it starts with the given
                // locale.
                if (matchesNL(selValStr, given))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the collection of IDs of the predefined selectors.
     * 
     * @return the collection of IDs of the predefined selectors
     */
    public static Collection getIDs() {
        return predefineds.keySet();
    }

    /**
     * Returns the predefined value of a selector id.
     * 
     * @param selIdStr selector id
     * @return {@code selector value} if selIdStr is a predefined selector; {@code null} otherwise
     */
    public static String valueOf(String selIdStr) {
        return (String) predefineds.get(selIdStr);
    }

    /**
     * Collects the selector properties from "owned", falling back to "inherited" ones.
     */
    public static LinkedProperties collectOverrides(LinkedProperties owned, LinkedProperties inherited) {
        LinkedProperties inheritable = new LinkedProperties();
        LinkedProperties overrideable = new LinkedProperties();

        // For each selector property, the owned value takes priority; the inherited one is kept
        // only where owned has none.
        for (String element : PROP_NAMES) {
            String s = owned.getProperty(element);
            if (s != null) {
                overrideable.setProperty(element, s);
            }
            else {
                s = inherited.getProperty(element);
                if (s != null) {
                    inheritable.setProperty(element, s);
                }
            }
        }

        // When nothing is owned, returns the inherited values, or null if there are none either.
        if (overrideable.isEmpty())
            return inheritable.isEmpty() ? null : inheritable;
        
        // Key sets are disjoint by construction, so this loop and the putAll below both just merge
        // the inherited entries.
        for (Iterator iter = inheritable.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (! overrideable.containsKey(entry.getKey()))
                overrideable.put(entry.getKey(), entry.getValue());
        }
        overrideable.putAll(inheritable);
        return overrideable;
    }

    /**
     * Returns the given map, or null if it is empty or equals the predefined selectors map.
     */
    public static Map makeOverridesMap(Map map) {
        // Returns null both for an empty map and for one equal to the defaults, so that either
        // case means nothing was overridden.
        if (map.isEmpty() || map.equals(predefineds))
            return null;
        return map;
    }

    /**
     * Returns a Map from selector ids to the sets of values given by the properties.
     *
     * @param properties the properties to use (null OK)
     * @param enableIfNotOverridden if true, a map is always returned and missing values match anything
     * @return Map, or null if nothing is overridden and enableIfNotOverridden is false
     */
    public static Map makeOverridesMap(Map properties, boolean enableIfNotOverridden) {
        // With enableIfNotOverridden set, a null argument becomes empty properties, so every
        // selector matches anything.
        if (properties == null) {
            if (! enableIfNotOverridden) {
                return null;
            }
            properties = new LinkedProperties();
        }
        
        int overridesCount = 0;
        Map map = new HashMap(predefineds.size(), 1/*load-factor*/);
        for (int i = 0; i < PROP_NAMES.length; i++) {
            // The default is "*" when enabled, otherwise the current predefined value. An override
            // is counted only when it differs from that default.
            String defaultValue = enableIfNotOverridden ? MATCH_ANY_VALUE : valueOf(SEL_IDs[i]);
            Object value = properties.get(PROP_NAMES[i]);
            String overrides = (String) ((value == null) ? defaultValue : value);
            if (!defaultValue.equals(overrides)) {
                overridesCount++;
            }
            map.put(SEL_IDs[i], makeSet(overrides, defaultValue));
        }
        // Even when nothing is overridden, the map is returned if enabled, because its "*" sets
        // are still needed.
        return (overridesCount == 0 && ! enableIfNotOverridden) ? null : map;
    }

    /**
     * Overrides are comma separated. "*" gives {"*"}. A leading "+" also adds the default, so with
     * default "win32", "+linux" gives {linux, win32} and "+" alone gives {win32}.
     */
    private static Set makeSet(String overrides, String defaultValue) {
        overrides = overrides.trim();
        if (overrides.equals(MATCH_ANY_VALUE))
            return Collections.singleton(MATCH_ANY_VALUE);
        boolean includeDefaultValue = false;
        String plus = "+"; //$NON-NLS-1$
        if (overrides.startsWith(plus)) {
            overrides = overrides.substring(1);
            if (overrides.length() == 0)
                // "+" by itself means the default value
                return Collections.singleton(defaultValue);
            includeDefaultValue = true;
        }
        Set set = null;
        // a little special handling for combined sparcv9,sparc64
        if ("solaris".equals(Platform.getOS()) && //$NON-NLS-1$
                (overrides.equals("sparcv9") || overrides.equals("sparc64"))) { //$NON-NLS-1$ //$NON-NLS-2$
            // On Solaris, either SPARC name expands to both, so the two names are interchangeable
            // here as in matches.
            set = Util.toOrderedSet("sparcv9,sparc64", VALUE_SEP, //$NON-NLS-1$
                    (includeDefaultValue ? defaultValue : null));
        }
        else {
            set = Util.toOrderedSet(overrides, VALUE_SEP, (includeDefaultValue ? defaultValue : null));
        }
        return set;
    }

    /**
     * Returns a map of the predefined selector ids to their values.
     * 
     * @return a map of the predefined selectors
     */
    public static Map elements() {
        return predefineds;
    }
    
    /**
     * Returns a copy of the {@link Map} where all String values are replaced by singleton
     * {@link Set}s.
     * @param map
     * @return a {@link Map} where all the values are {@link Set}<String>
     */
    public static Map fixMap(Map map) {
        // Keeps the order of the input map and leaves the original unchanged. Values that are not
        // strings are copied as they are.
        Map result = new LinkedHashMap(map);
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            Object value = entry.getValue();
            if (value instanceof String)
                result.put(entry.getKey(), Collections.singleton(value));
        }
        return result;
    }

    /**
     * Returns true if the given id refers to a variable.
     * @param idStr
     * @return true if the given id refers to a variable
     */
    public static boolean isVariable(String idStr) {
        // Only the "${" prefix is checked; the closing brace is not.
        if (idStr != null && idStr.startsWith(VARIABLE_PREFIX)) {
            return true;
        }
        return false;
    }
}
