/*
 * Reads named properties of an offering or fix through static helpers, and a null offering or fix
 * always yields the given default. The boolean helpers pass the default as a string fallback and
 * compare the result with CommonDef.True ignoring case. The cached variants go through a
 * LinkedPropertiesProxy lookup when the properties object is one. Locked-module settings are
 * stored as ';'-separated text.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.model.IOfferingFixProperties;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.proxy.LinkedPropertiesProxy;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.Util;

import java.util.List;
import java.util.Set;

public class OfferingOrFixProperty implements IOfferingFixProperties
{

	static protected String getProperty(IOfferingOrFix oof, String prop, String defValue)
	{
		if (oof == null)
			return defValue;
		return oof.getProperties().getProperty(prop, defValue);
	}

	/**
	 * Same as getProperty, except that when the properties object is a LinkedPropertiesProxy the
	 * lookup goes through its getCachedProperty. Any other LinkedProperties falls back to a plain
	 * getProperty.
	 */
	static protected String getCachedProperty(IOfferingOrFix a_oof, String a_prop, String defValue)
	{
		if (a_oof == null)
			return defValue;

		LinkedProperties properties = a_oof.getProperties();
		if (properties instanceof LinkedPropertiesProxy)
		{
			LinkedPropertiesProxy cached_properties = (LinkedPropertiesProxy) properties;
			return cached_properties.getCachedProperty(a_prop, defValue);
		}

		return properties.getProperty(a_prop, defValue);
	}

	/**
	 * A missing property yields String.valueOf(a_defaultValue), which is then compared with
	 * CommonDef.True like any stored value. Stored text that does not match CommonDef.True,
	 * ignoring case, gives false.
	 */
	static protected boolean getBooleanProperty(IOfferingOrFix a_oof, String a_prop,
			boolean a_defaultValue)
	{
		return CommonDef.True.equalsIgnoreCase(getProperty(a_oof, a_prop,
				String.valueOf(a_defaultValue)));
	}

	static protected boolean getCachedBooleanProperty(IOfferingOrFix a_oof, String a_prop,
			boolean defValue)
	{

		return CommonDef.True.equalsIgnoreCase(getCachedProperty(a_oof, a_prop,
				String.valueOf(defValue)));
	}

	public static boolean supportsPortable(IOfferingOrFix oof)
	{
		return getCachedBooleanProperty(oof, "supports.portable", false); //$NON-NLS-1$
	}

	public static boolean supportsWebUI(IOfferingOrFix oof)
	{
		return getCachedBooleanProperty(oof, "supports.web.ui", false); //$NON-NLS-1$
	}

	public static boolean checkForLockedModules(IOfferingOrFix a_oof)
	{
		return getBooleanProperty(a_oof, "check.locked.modules", false); //$NON-NLS-1$
	}

	/**
	 * An absent property gives the empty string, which Util.toOrderedSet splits with ';' as
	 * separator.
	 */
	public static Set<String> getLockedModulesDirectories(IOfferingOrFix a_oof)
	{
		Set return_value = Util.toOrderedSet(
				getProperty(a_oof, "check.locked.modules.filesAndDirectories", ""), //$NON-NLS-1$ //$NON-NLS-2$
				';');
		return return_value;
	}

	public static List<String> getLockedModulesFilter(IOfferingOrFix a_oof)
	{
		List<String> return_value = Util.toList(getProperty(a_oof,
				"check.locked.modules.processFilter", ""), //$NON-NLS-1$ //$NON-NLS-2$
				';', null);
		return return_value;
	}

}
