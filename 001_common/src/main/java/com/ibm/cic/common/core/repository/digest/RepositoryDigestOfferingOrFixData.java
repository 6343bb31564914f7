/*
 * Holds what a digest stores for one offering or fix: identity, version, display information,
 * untranslated properties, per-language dictionaries, a table of contents, a platform slice and an
 * unavailable reason. Parsing and building code fill it through the package-private add and set
 * methods. emitCommonXML then writes the shared parts in a fixed order, and subclasses extend
 * writeUntranslatedProperties. Translation uses the dictionaries: resolveNL looks each NL key up
 * across the languages in LANG_LIST order. getTranslatedProperties caches its result after the
 * first call.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.repository.nls.NLSUtils;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.XMLWriter;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

public abstract class RepositoryDigestOfferingOrFixData {
    /**
     * Fixed language order used by resolveNL; the first language here whose dictionary has the key
     * wins.
     */
    private final static List<String> LANG_LIST =  new ArrayList<String>(NLSUtils.calculateBundleNames("default")); //$NON-NLS-1$

    private final IIdentity m_identity;

    private final Version m_version;

    private Information m_information;

    /**
     * Keyed by language and kept in insertion order, which is also the order dictionaries are
     * written to XML.
     */
    private final Map<String, RepositoryDigestDictionary> m_dictionaries = new LinkedHashMap<String, RepositoryDigestDictionary>();

    private final LinkedProperties m_untranslatedProperties = new LinkedProperties();

    /**
     * the properties of the offering translated to the current locale.
     */
    private LinkedProperties m_translatedProperties = null;

    private final RepositoryDigestToc m_tableOfContents = new RepositoryDigestToc();
    private RepositoryDigestRepositoryData m_parent = null;

    /**
     * Object that stores the data pertaining to a platform slice
     */
    private PlatformSlice m_platformSlice = PlatformSlice.NULL;

    /**
     * If not null, then the key "Unavailable" exists in the properties file
     */
    private String m_unavailable = null;

    /**
     * Constructor
     * @param id
     * @param version
     */
    RepositoryDigestOfferingOrFixData(IIdentity id, Version version) {
        m_identity = id;
        m_version = version;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the same runtime class, so a fix and an offering with equal id and version are
        // never equal. Only identity and version are compared.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final RepositoryDigestOfferingOrFixData that = (RepositoryDigestOfferingOrFixData) obj;
        if (m_identity.equals(that.m_identity) && m_version.equals(that.m_version)) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects always hash alike.
        return m_identity.hashCode() ^ m_version.hashCode();
    }

    /**
     * Output order is information, untranslated properties, dictionaries, then table of contents
     * entries. Subclasses add their own properties by overriding writeUntranslatedProperties.
     */
    void emitCommonXML(XMLWriter writer) {
        if (m_information != null) {
            writer.start("information"); //$NON-NLS-1$
            writer.attribute("name", m_information.getNameKey()); //$NON-NLS-1$
            writer.attribute("version", m_information.getVersionKey()); //$NON-NLS-1$
            String description = m_information.getDescriptionKey();
            if (description != null) {
            	//always use cdata since it's easier to read by humans.
                writer.cdataLines(description, true);
            }
            writer.end("information"); //$NON-NLS-1$
        }
        writeUntranslatedProperties(writer);
        for (RepositoryDigestDictionary dict : m_dictionaries.values()) {
            dict.emitXML(writer);
        }
        for (RepositoryDigestTocEntry entry : getToc().getEntries()) {
            entry.emitXML(writer);
        }
    }

    void writeUntranslatedProperties(XMLWriter writer) {
        writer.write(m_untranslatedProperties);
    }

    public String getName() {
        if (m_information != null) {
            String name = m_information.getName();
            // Falls back to the identity's id when there is no information or its name is null or
            // empty.
            if (name != null && name.length() != 0) {
                return name;
            }
        }
        return m_identity.getId();
    }

    public Information getInformation() {
        return m_information;
    }

    public Version getVersion() {
        return m_version;
    }

    public IIdentity getIdentity() {
        return m_identity;
    }

    void setInformation(String name, String version) {
        m_information = new Information(name);
        m_information.setVersion(version);
    }

    void setInformation(Information information) {
        m_information = information;
    }

    public void addToSiteProperties(LinkedProperties siteProperties) {
        // The key is derived from identity and version. An empty slice value removes the key
        // instead of storing an empty entry.
        String key = PlatformSlice.getPropertyKey(m_identity, m_version);
        String value = m_platformSlice.toPropertyValue();
        if (value.length() == 0) {
            siteProperties.remove(key);
        } else {
            siteProperties.setProperty(key, value);
        }
    }

    public void removeFromSiteProperties(LinkedProperties siteProperties) {
        String key = PlatformSlice.getPropertyKey(m_identity, m_version);
        siteProperties.remove(key);
    }

    public boolean isPlatformSlice() {
        // Compares by reference with the shared NULL slice.
        if (m_platformSlice != PlatformSlice.NULL) {
            return true;
        }
        return false;
    }

    public void setPlatformSlice(LinkedProperties siteProperties) {
        String key = PlatformSlice.getPropertyKey(m_identity, m_version);
        // Reads back what addToSiteProperties stores; a missing key resets the slice to NULL.
        if (siteProperties.containsKey(key)) {
            m_platformSlice = new PlatformSlice(siteProperties.getProperty(key));
        } else {
            m_platformSlice = PlatformSlice.NULL;
        }
    }

    public void setPlatformSlice(String os, String arch) {
        m_platformSlice = new PlatformSlice(os, arch);
    }

    public void clearPlatformSlices() {
        m_platformSlice = PlatformSlice.NULL;
    }

    public void addPlatformSlices(RepositoryDigestOfferingOrFixData other) {
        // add returns a combined slice that replaces the current one; the other object's slice is
        // only read.
        m_platformSlice = m_platformSlice.add(other.m_platformSlice);
    }

    public IStatus checkPlatformSlice(String os, String arch) {
        return m_platformSlice.checkPlatform(os, arch);
    }

    public List<String> getListOfPlatformSlices() {
        return m_platformSlice.getPlatformSliceDisplayNames();
    }

    public String getUnavailableReason() {
        return m_unavailable;
    }

    public void setUnavailableReason(LinkedProperties siteProperties) {
        // Stays null when no key matches, and getUnavailableToString then reports "Available".
        m_unavailable = getPropertyIgnoreCase("Unavailable", siteProperties); //$NON-NLS-1$
    }

    /**
     * Get the value of a specific property, ignoring the case of its name.
     * @param property the name of the property
     * @param properties the properties object
     * @return the String containing the value corresponding to the name specified.  It will return null if the name does not exist
     */
    private String getPropertyIgnoreCase(String property, LinkedProperties properties) {
        // Linear scan where the first key matching case-insensitively wins. For example, a key
        // "unavailable" matches the name "Unavailable". The value is returned trimmed.
        Set<Map.Entry<String,String>> entrySet = properties.entrySet();
        for (Iterator<Map.Entry<String,String>> it = entrySet.iterator(); it.hasNext(); ) {
            Map.Entry<String,String> entry = it.next();
            if (entry.getKey().equalsIgnoreCase(property)) {
                return entry.getValue().trim();
            }
        }
        return null;
    }

    private String getUnavailableToString() {
        if (m_unavailable != null) {
            return "Unavailable: " + getUnavailableReason(); //$NON-NLS-1$
        }
        return "Available"; //$NON-NLS-1$
    }

    /**
     * Replaces name and description with their translations. The version is not translated here.
     */
    void performNlUpdate() {
        if (m_information != null) {
        	m_information.setName(resolveNL(m_information.getName()));

        	m_information.setDescription(resolveNL(m_information.getDescription()));
        }
    }

    private String resolveNL(String val) {
        // Values that are not NL keys pass through unchanged. For a key, the lookup uses the value
        // without its first character and stops at the first language in LANG_LIST whose
        // dictionary has it. If none has it, the original value is returned.
        if (NLSUtils.isNLKey(val)) {
            // See if you can find it in any of the dictionaries.
            for (Iterator<String> it = LANG_LIST.iterator(); it.hasNext();) {
                String lang = it.next();
                if (m_dictionaries.containsKey(lang)) {
                    RepositoryDigestDictionary dict = m_dictionaries.get(lang);
                    String val1 = dict.getProperty(val.substring(1));
                    if (val1 != null) {
                        val = val1;
                        break;
                    }
                }
            }
        }
        return val;
    }

    void addDictionary(RepositoryDigestDictionary a_dict) {
        // A dictionary for a language already present replaces the earlier one.
        m_dictionaries.put(a_dict.getLang(), a_dict);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String parentString = (getParent() == null) ? "No Parent" : getParent().toSimpleString(); //$NON-NLS-1$
        return NLS.bind("{0}_{1}: {2} dictionaries\n  Info: {3}\n  Properties: {4}\n  {5}\n  {6} \n Parent: {7}", //$NON-NLS-1$ //$NON-NLS-2$
                        new Object[] {m_identity, m_version, new Integer(m_dictionaries.size()), m_information, m_untranslatedProperties, getUnavailableToString(), m_platformSlice, parentString} );
    }

    /**
     * Get the properties of the offering translated to the current locale
     * @return the translated properties
     */
    public LinkedProperties getTranslatedProperties() {
        // Resolved once and cached. Properties or dictionaries added after the first call are not
        // reflected in the returned object.
        if (m_translatedProperties == null) {
            m_translatedProperties = new LinkedProperties();
            for (Iterator iter = m_untranslatedProperties.getPropertyKeysCollection().iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                m_translatedProperties.setProperty(key, resolveNL(m_untranslatedProperties.getProperty(key)));
            }
        }
        return m_translatedProperties;
    }

    void addUntranslatedProperty(String key, Object value) {
        m_untranslatedProperties.put(key, value);
    }

    /**
     * Get the table of contents
     * @return the table of contents
     */
    public RepositoryDigestToc getToc() {
        return m_tableOfContents;
    }

    void addTocEntryList(ICicLocation fileLocation, IContentRepository subRepository) {
        IContentInfo contentInfo = subRepository.getElementContentInfo();
        HashMap secondary = subRepository.getSecondaryContentInfoMap();

        // The main file is added first, with the element content info, and getLocation reads back
        // that first entry. Secondary content is placed beside it: each map key is appended to
        // fileLocation with its last segment removed.
        ICicLocation path = fileLocation.removeLastSegment();
        m_tableOfContents.addEntry(new RepositoryDigestTocEntry(fileLocation, null, contentInfo));
        for (Iterator iter = secondary.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            m_tableOfContents.addEntry(new RepositoryDigestTocEntry(path.append((String)entry.getKey()), null, (IContentInfo) entry.getValue()));
        }
    }

    public ICicLocation getLocation() {
        return m_tableOfContents.getFirstEntryFileName();
    }

    void setParent(RepositoryDigestRepositoryData rep) {
        m_parent = rep;
    }

    RepositoryDigestRepositoryData getParent() {
        return m_parent;
    }

    /**
     * For each key, the NL-key form from getPropertyKeys is preferred, and any NL key found is
     * added to the returned collection. Otherwise the plain property value is used. The value
     * stored is always a non-null string.
     */
    Collection addUntranslatedProperties(IOfferingOrFix a_ofOrFix, String[] keys) {
        ArrayList return_value = new ArrayList();
        for (String key : keys) {
            String val = (String) a_ofOrFix.getPropertyKeys().get(key);

            if (val != null) {
                NLSUtils.addKeyToCollectionIfNlKey(val, return_value);
            } else {
                val = (String) a_ofOrFix.getProperties().get(key);
            }
            // In order to make the XML valid we can't pass a property value back as null.
            if (val == null) {
                val = ""; //$NON-NLS-1$
            }
            addUntranslatedProperty(key, val);
        }
        return return_value;
    }

    void addRepositoryDigestDictionaryList(ArrayList translatable,
            IContentRepository contRep) {
        // Does nothing unless there is at least one translatable key and a content repository to
        // read NLS files from.
        if ((translatable != null) && !translatable.isEmpty() && (contRep != null)) {
            // There are files here that contain translations.
            String[] fileList = contRep.getNLSFileList();
            for (String element : fileList) {
                Properties prop = new Properties();
                InputStream nlsStream;
                try {
                    nlsStream = contRep.openNLSFileStream(element);
                    try {
                        prop.load(nlsStream);
                    } finally {
                        FileUtil.close(nlsStream);
                    }

                    String lang;
                    // The language comes from the file name. With no underscore it is "default";
                    // otherwise it is the text between the first underscore and the last dot, so
                    // "plugin_de.properties" gives "de" and "plugin_pt_BR.properties" gives
                    // "pt_BR".
                    int underscoreIndex = element.indexOf('_');
                    if (underscoreIndex == -1) {
                        lang = "default"; //$NON-NLS-1$
                    } else {
                        int dotIndex = element.lastIndexOf('.');
                        lang = element.substring(underscoreIndex + 1, dotIndex);
                    }
                    RepositoryDigestDictionary dict = new RepositoryDigestDictionary(lang);
                    // Only the translatable keys are copied, and a dictionary with none of them
                    // present is not added.
                    for (Iterator iter = translatable.iterator(); iter.hasNext(); ) {
                        String name = (String) iter.next();
                        String val = prop.getProperty(name);
                        if (val != null) {
                            // There are some values that have keys that have
                            // no matching properties so the value is null.
                            dict.addProperty(name, val);
                        }
                    }
                    if (!dict.isEmpty()) {
                        addDictionary(dict);
                    }
                } catch (IOException ioe) {
                    // A failure on one NLS file is printed and skipped, and the loop goes on with
                    // the remaining files.
                    ioe.printStackTrace();
                }
            }
        }
    }
}
