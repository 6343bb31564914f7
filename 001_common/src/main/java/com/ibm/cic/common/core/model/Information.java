package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.internal.IXMLConstants;
import com.ibm.cic.common.core.utils.XMLUtil;

/**
 * Contains the information for an .xml or .clm element
 */
public class Information implements IXMLConstants {

    private String name;

    private String nameKey;

    private String version;

    private String versionKey;

    private String description;

    private String descriptionKey;

    private String provider;

    private String providerKey;

    /**
     * Constructor
     * 
     * @param i_nameKey the name key at the current locale
     */
    public Information(String i_nameKey) {
        // Name and key begin equal, so when no translation is applied the key doubles as the
        // display name.
        nameKey = i_nameKey;
        name = nameKey;
    }

    /**
     * Constructor
     * 
     * @param i_nameKey the name key at the current locale
     * @param i_descriptionKey the description key
     */
    public Information(String i_nameKey, String i_descriptionKey) {
        // Chains to the single-key constructor so the name/key defaulting is set up in one place.
        this(i_nameKey);
        descriptionKey = i_descriptionKey;
        description = descriptionKey;
    }

    /**
     * Constructor
     * 
     * @param i_nameKey the name
     * @param i_versionKey the version
     * @param i_descriptionKey the description
     * @param i_providerKey the provider
     */
    public Information(String i_nameKey, String i_versionKey, String i_descriptionKey, String i_providerKey) {
        // Each localized value starts out equal to its key, for example version "1.0" gives
        // versionKey "1.0" and version "1.0".
        this(i_nameKey, i_descriptionKey);
        versionKey = i_versionKey;
        version = versionKey;
        providerKey = i_providerKey;
        provider = providerKey;
    }

    /**
     * Constructor
     */
    public Information() {
        //do nothing
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the name key
     * 
     * @return the name key
     */
    public String getNameKey() {
        return nameKey;
    }

    /**
     * Sets the name at the current locale
     * 
     * @param i_name the name
     */
    public void setName(String i_name) {
        // The key is filled only when it is still null, so a localized name set after a key never
        // overwrites the key. A call with null clears the name but leaves the key unchanged.
        this.name = i_name;
        if (nameKey == null)
            nameKey = i_name;
    }

    /**
     * Sets the name key
     * 
     * @param i_nameKey the key
     */
    public void setNameKey(String i_nameKey) {
        // The same defaulting in reverse: the display name takes the key only while it has no
        // value of its own.
        this.nameKey = i_nameKey;
        if (name == null)
            name = i_nameKey;
    }

    /**
     * Gets the version
     * 
     * @return the version at the current locale
     */
    public String getVersion() {
        return version;
    }

    /**
     * Gets the version key
     * 
     * @return the version key
     */
    public String getVersionKey() {
        return versionKey;
    }

    /**
     * Sets the version at the current locale
     * 
     * @param i_version the version
     */
    public void setVersion(String i_version) {
        this.version = i_version;
        // Same rule as for name: the first non-null value filled in either way serves for both
        // fields.
        if (versionKey == null)
            versionKey = i_version;
    }

    /**
     * Sets the version key
     * 
     * @param i_versionKey the key
     */
    public void setVersionKey(String i_versionKey) {
        this.versionKey = i_versionKey;
        if (version == null)
            version = i_versionKey;
    }

    /**
     * Gets the provider
     * 
     * @return the provider
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Gets the provider key
     * 
     * @return the key
     */
    public String getProviderKey() {
        return providerKey;
    }

    /**
     * Sets the provider at the current locale
     * 
     * @param i_provider the provider
     */
    public void setProvider(String i_provider) {
        this.provider = i_provider;
        // Same rule as for name: the first value set also fills the other field while it is null.
        if (providerKey == null)
            providerKey = i_provider;
    }

    /**
     * Sets the provider key
     * 
     * @param i_providerKey the key
     */
    public void setProviderKey(String i_providerKey) {
        this.providerKey = i_providerKey;
        if (provider == null)
            provider = i_providerKey;
    }

    /**
     * Gets the description at the current locale
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the description key
     * 
     * @return the key
     */
    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * Sets the description at the current locale
     * 
     * @param i_description the description
     */
    public void setDescription(String i_description) {
        this.description = i_description;
        // Same rule as for name: the first value set also fills the other field while it is null.
        if (descriptionKey == null)
            descriptionKey = i_description;

    }

    /**
     * Sets the description key
     * 
     * @param i_description the key
     */
    public void setDescriptionKey(String i_description) {
        this.descriptionKey = i_description;
        if (description == null)
            description = i_description;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the keys, not the localized values, as one "information" XML element.
        return toXML();
    }

    private String toXML() {
        return XMLUtil.simpleElement("information", getAttributePairs()); //$NON-NLS-1$
    }

    private String[] getAttributePairs() {
        // Pairs alternate attribute name and value. Only the description is shortened, since it
        // can be long.
        return new String[] { "name", nameKey, "version", versionKey, "provider", providerKey, "description", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                leading(40, descriptionKey) };
    }

    /**
     * Returns a string of length num perhaps with trailing periods
     * 
     * @param num the max length
     * @param s the current string
     * @return a changed string
     */
    private String leading(int num, String s) {
        // Strings of num characters or more become num-1 characters plus "...". With num 40, a
        // 50-character key becomes 39 characters and "...", 42 in all. A 39-character string and
        // null are returned unchanged.
        return ((s != null) && (s.length() >= num)) ? s.substring(0, num - 1) + "..." : s; //$NON-NLS-1$
    }
}
