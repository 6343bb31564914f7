package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.utils.LinkedProperties;

/**
 * The properties of an offering or fix reference. getCachedProperty answers from the properties
 * recorded in the repository digest without loading the full model.
 */
public abstract class LinkedPropertiesProxy extends LinkedProperties {

	/**
	 * @param key the property name
	 * @param defaultValue the value when the property is not recorded
	 * @return the recorded value, or defaultValue
	 */
	public abstract String getCachedProperty(String key, String defaultValue);
}
