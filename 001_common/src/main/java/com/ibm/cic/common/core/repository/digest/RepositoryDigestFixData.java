/*
 * Describes one fix in a repository digest, either tied to a single offering id and version or an
 * enhanced fix that lists several applicable offerings. An enhanced fix is marked by storing a
 * sentinel offering identity and version, and isEnhancedFix tests for that sentinel. The
 * applicable offerings travel as one semicolon-separated property: addUntranslatedProperty parses
 * it into a list when reading, and writeUntranslatedProperties joins the list back when writing.
 * NULL is a shared placeholder whose mutators throw.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.FixApplicableOffering;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.utils.XMLWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class RepositoryDigestFixData extends RepositoryDigestOfferingOrFixData  {
    /**
     * Property key that is parsed into m_applicableOfferings instead of being kept as an ordinary
     * untranslated property.
     */
    private static final String APPLICABLE_OFFERING = "applicable.offerings"; //$NON-NLS-1$

    private static final SimpleIdentity ENHANCED_DUMMY_ID = new SimpleIdentity("EnhancedFix"); //$NON-NLS-1$
    private static final Version ENHANCED_DUMMY_VERSION = new Version("0.0.0.EnhancedFix"); //$NON-NLS-1$

    /**
     * The null fix.  Most methods are not-implemented because they make no sense in this case.
     * Declared after the sentinels, which its constructor reads.
     */
    public static final RepositoryDigestFixData NULL = new NullRepositoryDigestFixData();

    private final IIdentity m_offeringIdentity;
    private final Version m_offeringVersion;

    private final List<IFixApplicableOffering> m_applicableOfferings = new ArrayList<IFixApplicableOffering>();

    /**
     * The offering id and version passed in are stored exactly as given, sentinel included.
     */
    RepositoryDigestFixData(IIdentity id, Version version, IIdentity offeringId, Version offeringVersion) {
        super(id, version);
        m_offeringIdentity = offeringId;
        m_offeringVersion = offeringVersion;
    }

    RepositoryDigestFixData(String id, String version, String offeringId, String offeringVersion) {
        // The version strings go through OSGi Version parsing, so a malformed version throws
        // IllegalArgumentException.
        this(new SimpleIdentity(id), new Version(version), new SimpleIdentity(offeringId), new Version(offeringVersion));
    }

    // enhanced fix constructor
    RepositoryDigestFixData(IIdentity id, Version version, List applicableOfferings) {
        // The sentinel offering id is what later makes isEnhancedFix return true. A null or empty
        // list leaves the applicable offerings empty.
        this(id, version, ENHANCED_DUMMY_ID, ENHANCED_DUMMY_VERSION);
        if ((applicableOfferings != null) && !applicableOfferings.isEmpty()) {
            m_applicableOfferings.addAll(applicableOfferings);
        }
    }

	/**
     * Get the offering Id
     * @return the Id of the offering to which this fix applies, or null if is an enhanced fix
     */
    public IIdentity getOfferingId() {
        // Hides the sentinel: enhanced fixes report null here instead of the dummy identity.
        return isEnhancedFix() ? null : m_offeringIdentity;
    }

	/**
     * Get the offering version
     * @return the version of the offering to which this fix applies, or null if is an enhanced fix
     */
    public Version getOfferingVersion() {
        return isEnhancedFix() ? null : m_offeringVersion;
    }

    void addUntranslatedProperty(String key, Object value) {
        // Example: "a.b [1.0.0,2.0.0);c.d 3.0.0" yields two applicable offerings instead of one
        // stored property.
        if (key.equals(APPLICABLE_OFFERING)) {
            addFixApplicableOffering(value.toString());
        } else {
            super.addUntranslatedProperty(key, value);
        }
    }

    private void addFixApplicableOffering(String applicableOfferingValue) {
        String[] applicableOfferings = applicableOfferingValue.split(";"); //$NON-NLS-1$
        for (String applicableOffering : applicableOfferings) {
            String[] appOffering =  applicableOffering.split(" "); //$NON-NLS-1$
            // Each entry must be an identity, one space, then a version range string. Text before
            // the first space is the identity and the second token is parsed as a VersionRange.
            m_applicableOfferings.add(new FixApplicableOffering(new SimpleIdentity(appOffering[0]), new VersionRange(appOffering[1])));
        }
    }

    void emitXML(XMLWriter writer) {
        writer.start("fix"); //$NON-NLS-1$
        writer.attribute("id", getIdentity()); //$NON-NLS-1$
        writer.attribute("version", getVersion()); //$NON-NLS-1$
        // Writes the raw fields, so an enhanced fix carries the sentinel identity and version in
        // the XML rather than null.
        writer.attribute("offeringId", m_offeringIdentity); //$NON-NLS-1$
        writer.attribute("offeringVersion", m_offeringVersion); //$NON-NLS-1$
        emitCommonXML(writer);
        writer.end("fix"); //$NON-NLS-1$
    }

    void writeUntranslatedProperties(XMLWriter writer) {
        // Reverses addFixApplicableOffering: pairs are joined as "identity tolerance" and
        // separated by ";" with no leading separator. The result is written before the inherited
        // properties.
        if (!m_applicableOfferings.isEmpty()) {
            StringBuilder appOfferingsValue = new StringBuilder();
            String delimiter = ""; //$NON-NLS-1$
            for (IFixApplicableOffering fao : m_applicableOfferings) {
                appOfferingsValue.append(delimiter);
                appOfferingsValue.append(fao.getIdentity() + (" ") + fao.getTolerance()); //$NON-NLS-1$
                delimiter = ";"; //$NON-NLS-1$
            }
            writer.writeProperty(APPLICABLE_OFFERING, appOfferingsValue.toString() );
        }
        super.writeUntranslatedProperties(writer);

    }

	public boolean isEnhancedFix() {
        // Compares against the sentinel set by the enhanced constructor, so NULL, built through
        // that constructor, also counts as enhanced.
        return m_offeringIdentity.equals(ENHANCED_DUMMY_ID);
    }

	/**
	 * Get the fix applicable offerings (for enhanced fix)
	 * @return the applicable offerings
	 */
	public List<IFixApplicableOffering> getApplicableOfferings() {
        // Returns a read-only view, so callers see later additions but cannot add or remove
        // entries themselves.
        return Collections.unmodifiableList(m_applicableOfferings);
    }

    private static class NullRepositoryDigestFixData extends RepositoryDigestFixData {
        NullRepositoryDigestFixData() {
            // Null id and version with an empty list go through the enhanced-fix constructor, so
            // the offering fields hold the sentinels.
            super((IIdentity)null, (Version)null, Collections.EMPTY_LIST);
        }
        public String toString() {
            return "No fix data"; //$NON-NLS-1$
        }
        /**
         * Emits nothing, so NULL never appears in a saved digest. The overridden package methods
         * below throw, so the shared instance cannot be filled through them.
         */
        void emitXML(XMLWriter writer) {
            // Do nothing
        }
        void setInformation(String name, String version) {
            throw new UnsupportedOperationException();
        }
        void setInformation(Information information) {
            throw new UnsupportedOperationException();
        }
        void performNlUpdate() {
            throw new UnsupportedOperationException();
        }
        void addDictionary(RepositoryDigestDictionary a_dict) {
            throw new UnsupportedOperationException();
        }
        void addUntranslatedProperty(String key, Object value) {
            throw new UnsupportedOperationException();
        }
        void addTocEntryList(ICicLocation fileLocation,
                IContentRepository subRepository) {
            throw new UnsupportedOperationException();
        }
        void setParent(RepositoryDigestRepositoryData rep) {
            throw new UnsupportedOperationException();
         }
        Collection addUntranslatedProperties(IOfferingOrFix a_ofOrFix, String[] keys) {
            throw new UnsupportedOperationException();
        }
        void addRepositoryDigestDictionaryList(ArrayList translatable, IContentRepository contRep) {
            throw new UnsupportedOperationException();
        }
    }
}
