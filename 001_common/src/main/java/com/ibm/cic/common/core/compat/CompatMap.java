package com.ibm.cic.common.core.compat;

import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Comparators;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.VersionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * A collection of compatibility information. Typed accessors and mutators translate
 * between internal and external forms, but do little if any validation.
 */
public class CompatMap {
    /**
     * A single offering. Note that this uses 'outer' and 'inner' versions.
     * Views an offering as a set of version ranges, each associated with
     * a set of inner offerings with their own ranges.
     */
    public static class OuterOffering {
        private final String id;
        private final boolean isExtension;
        private Information information = Information.NULL;
        /**
         * Keys are the ranges themselves, ordered by Comparators.VERSION_RANGE. Two versions whose
         * ranges compare equal replace each other on put, so addVersion overwrites rather than
         * merges.
         */
        private final Map versions = new TreeMap(Comparators.VERSION_RANGE); //OuterVersion, key=range, sorted ascending

        OuterOffering(String id, boolean isExtension) {
            this.id = id;
            this.isExtension = isExtension;
        }
        
        public String toString() {
            return addCount("Offering " +getId()+(isExtension()? " extension" : ""), getVersions().size(), "versions");
        }
        
        public String getId() {return id;}
        public boolean isExtension() {return isExtension;}
        public Information getInformation() {return information;}
        void setInformation(Information information) {this.information = information;}

        /** set of OuterVersion */
        public Collection getVersions() {return Collections.unmodifiableCollection(versions.values());}
        void addVersion(OuterVersion thatVersion) {
            versions.put(thatVersion.getRange(), thatVersion);            
        }

        /**
         * Merges another offering with the same id into this one. A mismatch in the extension flag
         * is reported as an error but does not stop the merge, and this offering keeps its own
         * flag.
         */
        IStatus mergeIn(OuterOffering that) {
            assert this.id.equals(that.id);
            
            CicMultiStatus result = Statuses.ST.createMultiStatus(NLS.bind(Messages.CompatMap_For_Offering, this.id));
            
            if (this.isExtension != that.isExtension)
                result.add(Statuses.ERROR.get(Messages.CompatMap_Inconsistent_IsExtension));
            
            // Information.NULL is the shared sentinel and must never be merged into, because that
            // would change it for every offering. An unset information is therefore replaced by
            // the other offering's information.
            if (information == Information.NULL) {
                setInformation(that.information);
            } else {
                result.add(information.mergeIn(that.information));
            }

            // getVersions is backed by that.versions; the private mergeIn only changes
            // this.versions, so iterating the other offering here stays valid unless both are the
            // same object.
            for (Iterator i = that.getVersions().iterator(); i.hasNext();) {
                OuterVersion version = (OuterVersion)i.next();
                result.add(mergeIn(version));
            }

            return result;
        }
        
        /**
         * @param thatVersion to merge into this offering
         * @return the resulting status
         */
        private IStatus mergeIn(OuterVersion thatVersion) {
            // Splits overlapping ranges so each stored range maps to one merged set of inner
            // offerings. Only the first existing range that equals or intersects thatRange is
            // handled, and the method returns right after it; parts of thatRange that overlap
            // later stored ranges are not merged further.
            VersionRange thatRange = thatVersion.getRange();

            //look for this range in this installable's version map
            for (Iterator i = this.versions.values().iterator(); i.hasNext();) {
                OuterVersion thisVersion = (OuterVersion)i.next();
                VersionRange thisRange = thisVersion.getRange();

                if (thisRange.equals(thatRange))
                    //exact match; merge into the existing version
                    return thisVersion.mergeIn(thatVersion);

                //look for intersections of these ranges
                VersionRange intersection = VersionUtil.computeIntersection(thisRange, thatRange);
                if (intersection != null) {
                    //there's an intersection between these version ranges
                    CicMultiStatus result = Statuses.ST.createMultiStatus();

                    //find the remaining range before/after the intersection
                    VersionRange lower = VersionUtil.lowerComplement(thisRange, thatRange);
                    VersionRange upper = VersionUtil.upperComplement(thisRange, thatRange);
                    
                    //replace the intersection of the existing range 
                    if (thisRange.equals(intersection)) {
                        //fold into the existing range
                        result.add(thisVersion.mergeIn(thatVersion));
                    } else {
                        //remove the existing range
                        i.remove();
                        OuterVersion newVersion = new OuterVersion(intersection);
                        // The existing version's inner offerings (a copy) are merged first and the
                        // incoming ones second, so the new intersection range holds both sides.
                        result.add(newVersion.mergeIn(new OuterVersion(thisVersion)));
                        result.add(newVersion.mergeIn(thatVersion));
                        addVersion(newVersion);
                    }
                    // Each complement carries the offerings of the range it is part of.
                    if (lower != null) {
                        OuterVersion newVersion = new OuterVersion(lower);
                        result.add(newVersion.mergeIn(VersionUtil.hasIntersection(thisRange, lower) ? new OuterVersion(thisVersion) : thatVersion));
                        addVersion(newVersion);
                    }
                    if (upper != null) {
                        OuterVersion newVersion = new OuterVersion(upper);
                        result.add(newVersion.mergeIn(VersionUtil.hasIntersection(thisRange, upper) ? new OuterVersion(thisVersion) : thatVersion));
                        addVersion(newVersion);
                    }

                    return result;
                }
                //no intersection between these versions; keep looking
            }

            //couldn't find a matching range to merge, so just add it -- simple case
            addVersion(thatVersion);
            return Status.OK_STATUS;
        }

        /**
         * Finds a range for this offering's versions that conflicts with
         * the given version range, if any.
         * @param range a VersionRange to compare
         * @return first conflicting OuterVersion range, or null if there are none
         */
        VersionRange getConflictingRange(VersionRange range) {
            // The empty range is compared by identity, so only the shared VersionRange.emptyRange
            // constant is skipped. Empty ranges never count as conflicting on either side.
            if (range == VersionRange.emptyRange)
                return null;
            for (Iterator it = getVersions().iterator(); it.hasNext();) {
                OuterVersion version = (OuterVersion)it.next();
                VersionRange conflicting = version.getRange();
                if (conflicting != VersionRange.emptyRange && VersionUtil.hasIntersection(conflicting, range))
                    return conflicting;
            }
            return null;
        }
    }

	/**
	 * Localized names are collections of <String,String> pairs (language key, name).
	 */
	private static class LocalizedName {
	    public static final String DEFAULT_LANG = "en"; //$NON-NLS-1$
	    private static final String LOCALE_LANGUAGE;
        private static final String LOCALE_LANGUAGE_COUNTRY;
        static {
            Locale locale = Locale.getDefault();
            LOCALE_LANGUAGE = locale.getLanguage();
            // Computed once from the default locale when the class loads, so later changes to the
            // default locale are not seen.
            LOCALE_LANGUAGE_COUNTRY = LOCALE_LANGUAGE + '_' +locale.getCountry();
	    }
		private final Map names = new TreeMap(); //key = locale, value = the name for that language
		
		public String toString() {
		    return getName(DEFAULT_LANG);
		}

		/**
		 * Returns the name for the current locale, or DEFAULT_LANG if not available.
		 * @return the name, or null
		 */
		public String getName() {
		    // Lookup falls back from language plus country (for example "fr_CA") to language
		    // ("fr") and then to "en". When no "en" name exists either, the result is null.
		    String name = (String)names.get(LOCALE_LANGUAGE_COUNTRY);
		    if (name == null) {
		        name = (String)names.get(LOCALE_LANGUAGE);
		        if (name == null) {
		            name = getName(DEFAULT_LANG);
		        }
		    }
		    return name;
		}

        /**
         * Returns the name for the given locale, or DEFAULT_LANG if not available.
         * @param lang2 the locale key
         * @return the name, or null
         */
        public String getName(String lang2) {
            String result = (String)names.get(lang2);
            return result == null? (String)names.get(DEFAULT_LANG) : result;
        }

        /**
         * Adds a name to the map.
         * @param name the name value
         * @param lang2 the locale key; null is treated as DEFAULT_LANG
         */
		void addName(String name, String lang2) {
		    Assert.isNotNull(name);
		    // A null language key is stored under "en", so adding a name without a language
		    // replaces any existing English name.
		    names.put(lang2 == null? DEFAULT_LANG : lang2, name);
		}

        /**
         * Merges the given localized name into this one.
         * @param that the localized name to merge in
         * @return the status of the merge
         */
        IStatus mergeIn(LocalizedName that) {
            return mergeInMap("names", this.names, that.names); //$NON-NLS-1$
        }
	}

    /**
     * The non-version-specific information about an offering.
     */
    public static class Information {
        /**
         * Shared placeholder for offerings with no information. The mutators are package-private,
         * and callers must avoid using them on this instance.
         */
        public static final Information NULL = new Information();
        
        private final LocalizedName localizedName = new LocalizedName();
        private final Map versions = new TreeMap(); //key = Version (internal), value = String (external)
        private final Map features = new TreeMap(); //key = feature ID, value = Feature
        
        Information() {
        }
        
        public String toString() {
            return addCount(addCount(localizedName.toString(), versions.size(), "versions"), features.size(), //$NON-NLS-1$ //$NON-NLS-2$
                            "features"); //$NON-NLS-1$
        }
        
        public String getName() {
            return localizedName.getName();
        }
        public String getName(String lang) {
            return localizedName.getName(lang);
        }

        /** Returns the internal versions for this offering */
        public Collection getInternalVersions() {
            return Collections.unmodifiableCollection(versions.keySet());
        }
        public String getExternalVersion(Version internal) {
            return (String)versions.get(internal);
        }

        public Feature getFeature(String id) {
            return (Feature)features.get(id);
        }
        public Collection getFeatures() {
            // Returns the live collection of values, unlike the other getters, so callers can see
            // later additions.
            return features.values();
        }

        void addName(String name, String lang) {
            localizedName.addName(name, lang);
        }
        void addVersion(String external, Version internal) {
            versions.put(internal, external);
        }
        void addFeature(Feature feature) {
            features.put(feature.getId(), feature);
        }

        /**
         * Merges information from another offering into this one.
         * @param that the information to merge in
         * @return the status of the merge
         */
        IStatus mergeIn(Information that) {
            CicMultiStatus result = Statuses.ST.createMultiStatus();
            
            //merge the localized names
            result.add(localizedName.mergeIn(that.localizedName));

            //merge the versions (external forms)
            result.add(mergeInMap("versions", this.versions, that.versions)); //$NON-NLS-1$

            //merge the features
            for (Iterator i = that.features.keySet().iterator(); i.hasNext();) {
                String id = (String)i.next();
                Feature thatFeature = that.getFeature(id);
                Feature thisFeature = this.getFeature(id);
                if (thisFeature == null) {
                    addFeature(thatFeature);
                } else {
                    result.add(thisFeature.mergeIn(thatFeature));
                }
            }

            return result;
        }
    }

    /**
     * A single feature: an (ID, name) pair.
     */
    public static class Feature {
        private final String id;
        private final LocalizedName localizedName = new LocalizedName();

        Feature(String id) {
            Assert.isNotNull(id);
            this.id = id;
        }

        public String toString() {return id;}

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Feature)) {
                return false;
            }
            Feature that = (Feature)obj;
            return this.id.equals(that.id);
        }
        public int hashCode() {return id.hashCode();}

        public String getId() {return id;}
        /**
         * Returns the localized name for the feature, or the ID if there is no name.
         * @return this feature's name; will be non-null.
         */
        public String getName() {
            String result = localizedName.getName();
            // Falls back to the id so that a feature name is never null, even when no localized
            // name is present.
            return result == null? id : result;
        }

        public String getName(String lang) {
            String result = localizedName.getName(lang);
            return result == null? id : result;
        }

        void addName(String name, String lang) {
            localizedName.addName(name, lang);
        }

        IStatus mergeIn(Feature that) {
            CicMultiStatus result = Statuses.ST.createMultiStatus(NLS.bind(Messages.CompatMap_For_Feature,id));
            result.add(localizedName.mergeIn(that.localizedName));
            return result;
        }
    }
    
    /**
     * A version range of an outer offering, together with a map of dependent
     * offerings (which have their own ranges).
     */
    public static class OuterVersion {
        private final VersionRange range;
        private final Map offerings = new TreeMap(); //key=id, value=InnerOffering

        OuterVersion(VersionRange range) {
            this.range = range;
        }
        /**
         * A deep copy: each inner offering, and through it each inner version, is copied, so
         * merging into the copy leaves the source unchanged.
         */
        OuterVersion(OuterVersion that) {
            this(that.range);
            for (Iterator it = that.offerings.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                InnerOffering innerOffering = (InnerOffering)entry.getValue();
                offerings.put(entry.getKey(), new InnerOffering(innerOffering));
            }
        }

        public String toString() {
            return addCount(getRange(), getOfferings().size(), "offerings"); //$NON-NLS-1$
        }
        
        public VersionRange getRange() {return range;}
        public InnerOffering getOffering(String id) {return (InnerOffering)offerings.get(id);}
        public Collection getOfferings() {return Collections.unmodifiableCollection(offerings.values());}

        void addOffering(InnerOffering offering) {
            offerings.put(offering.getId(), offering);
        }
        
        IStatus mergeIn(OuterVersion that) {
            CicMultiStatus result = Statuses.ST.createMultiStatus();
            
            for (Iterator i = that.offerings.keySet().iterator(); i.hasNext();) {
                String id = (String)i.next();
                InnerOffering thatOffering = that.getOffering(id);
                InnerOffering thisOffering = this.getOffering(id);
                if (thisOffering == null) {
                    // A copy, so merging into it later changes no other range or map.
                    addOffering(new InnerOffering(thatOffering));
                } else {
                    //need to merge the offerings
                    result.add(thisOffering.mergeIn(thatOffering));
                }
            }
            
            return result;
        }
    }

    /**
     * A dependent offering with its version ranges, within an OuterVersion.
     */
    public static class InnerOffering {
        private final String id;
        private final boolean isBase;
        private final List versions = new ArrayList();

        InnerOffering(String id, boolean isBase) {
            this.id = id;
            this.isBase = isBase;
        }
        InnerOffering(InnerOffering offering) {
            this(offering.id, offering.isBase);
            for (Iterator it = offering.versions.iterator(); it.hasNext();) {
                InnerVersion innerVersion = (InnerVersion)it.next();
                this.versions.add(new InnerVersion(innerVersion));
            }
        }
        
        public String toString() {
            return addCount("offering " + getId() + (isBase() ? " base" : ""), versions.size(), "versions"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        public String getId() {return id;}
        public boolean isBase() {return isBase;}
        public List getVersions() {return Collections.unmodifiableList(versions);}
        
        void addVersion(InnerVersion version) {
            versions.add(version);
        }

        /**
         * Finds a range for this offering's versions that conflicts with
         * the given version range, if any.
         * @param range a VersionRange to compare
         * @return first conflicting InnerVersion range, or null if there are none
         */
        VersionRange getConflictingRange(VersionRange range) {
            if (range == VersionRange.emptyRange)
                return null;
            for (Iterator it = this.versions.iterator(); it.hasNext();) {
                InnerVersion version = (InnerVersion)it.next();
                VersionRange conflicting = version.getRange();
                if (conflicting != VersionRange.emptyRange && VersionUtil.hasIntersection(conflicting, range))
                    return conflicting;
            }
            return null;
        }

        IStatus mergeIn(InnerOffering that) {
            assert this.id.equals(that.id);
            
            CicMultiStatus result = Statuses.ST.createMultiStatus(NLS.bind(Messages.CompatMap_For_Dependent_Offering, this.id));
            
            if (this.isBase != that.isBase)
                result.add(Statuses.ERROR.get(Messages.CompatMap_Inconsistent_IsBase));

            //simply add the additional versions -- hopefully there aren't any duplicates
            for (Iterator i = that.versions.iterator(); i.hasNext();) {
                InnerVersion version = (InnerVersion)i.next();
                addVersion(version);
            }

            return result;
        }
    }

    /**
     * A range within an InnerOffering, which lists the IDs of features
     * associated with that range.
     */
    public static class InnerVersion {
        private final VersionRange range;
        private final List features = new ArrayList(); //values of type String (feature IDs)
        
        InnerVersion(VersionRange range) {
            this.range = range;
        }
        InnerVersion(InnerVersion version) {
            this(version.range);
            features.addAll(version.features);
        }
        
        public String toString() {
            return addCount(getRange(), getFeatures().size(), "features"); //$NON-NLS-1$
        }
        
        public VersionRange getRange() {return range;}
        public List getFeatures() {return Collections.unmodifiableList(features);}

        void addFeature(String id) {
            features.add(id);
        }
    }

    private final Map offerings = new TreeMap(); //key=id, value=OuterOffering
    
    CompatMap() {}

    public String toString() {
        return addCount("CompatMap", offerings.size(), "offerings"); //$NON-NLS-1$
    }

    public OuterOffering getOffering(String id) {return (OuterOffering)offerings.get(id);}    
    void addOffering(OuterOffering offering) {
        offerings.put(offering.getId(), offering);        
    }

    /**
     * Returns information for the given offering.
     * @param offeringId the ID of an offering to check; must be non-null
     * @return information for the offering, or Information.NULL if offeringId is not known
     */
    public Information getInformation(String offeringId) {
        OuterOffering offering = getOffering(offeringId);
        return offering == null? Information.NULL : offering.getInformation();
    }

    /**
     * Answers the question: are the given offering and versions compatible?
     * @param offeringId1 the ID of a first offering to check; must be non-null
     * @param version1 the VERSION of the first offering to check; must be non-null
     * @param offeringId2 the ID of a second offering to check; must be non-null
     * @param version2 the VERSION of the second offering to check; must be non-null
     * @return true if the offering and version are compatible, false otherwise
     */
    public boolean isCompatible(String offeringId1, Version version1, String offeringId2, Version version2) {
        OuterOffering offering1 = getOffering(offeringId1);        
        if (offering1 == null)
            return false;
        
        for (Iterator i = offering1.getVersions().iterator(); i.hasNext();) {
            OuterVersion outerVersion = (OuterVersion)i.next();
            // A version can fall inside more than one outer range, so every matching range is
            // examined before the method returns false.
            if (!outerVersion.getRange().isIncluded(version1))
                continue;
            
            //there's an outer range that matches; now look for an id2 dep
            InnerOffering innerOffering = outerVersion.getOffering(offeringId2);
            if (innerOffering == null)
                continue;
            
            for (Iterator j = innerOffering.getVersions().iterator(); j.hasNext();) {
                InnerVersion innerVersion = (InnerVersion)j.next();
                if (innerVersion.getRange().isIncluded(version2))
                    return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the list of compatible inner versions for a given offering and version.
     * @param offeringId1 the ID of a first offering to check; must be non-null
     * @param version1 the VERSION of the first offering to check; must be non-null
     * @param offeringId2 the ID of a second offering to check; must be non-null
     * @return an unmodifiable list of inner versions for offeringId2, empty if none
     */
    public List getCompatible(String offeringId1, Version version1, String offeringId2) {
        OuterOffering offering1 = getOffering(offeringId1);
        if (offering1 == null)
            return Collections.EMPTY_LIST;
        
        List result = new ArrayList();
        for (Iterator i = offering1.getVersions().iterator(); i.hasNext();) {
            OuterVersion outerVersion = (OuterVersion)i.next();
            if (!outerVersion.getRange().isIncluded(version1))
                continue;
            
            //there's an outer range that matches; now look for an id2 dep
            InnerOffering innerOffering = outerVersion.getOffering(offeringId2);
            if (innerOffering == null)
                continue;
            
            // Results from all matching outer ranges are concatenated in range order and may
            // contain duplicates.
            result.addAll(innerOffering.getVersions());
        }
        
        return Collections.unmodifiableList(result);
    }

    /**
     * Merges another compatibility map into this one. Use this to create a (sensible)
     * superset of all known mappings.
     * @param that the map to merge in
     * @return OK status if the merge resulted in a consistent set of information
     */
    public IStatus mergeIn(CompatMap that) {
        Assert.isNotNull(that);
        // Every nested status is collected under one parent. When none of them reports a problem,
        // the caller gets the plain OK_STATUS instead of an empty multi-status.
        CicMultiStatus result = Statuses.ST.createMultiStatus(Messages.CompatMap_Inconsistent_Information);

        for (Iterator i = that.offerings.values().iterator(); i.hasNext();) {
            OuterOffering thatOffering = (OuterOffering)i.next();
            OuterOffering thisOffering = this.getOffering(thatOffering.getId());
            if (thisOffering == null) {
                //no current offering information -- simply add the new information
                addOffering(thatOffering);
            } else {
                //need to merge the offerings
                result.add(thisOffering.mergeIn(thatOffering));
            }
        }
        
        // If the multi-status is OK it is replaced by the shared OK_STATUS, so callers cannot rely
        // on getting a multi-status back.
        return result.isOK()? Status.OK_STATUS : (IStatus)result;
    }

    public String toDebugString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(this);
        for (Iterator i = this.offerings.values().iterator(); i.hasNext();) {
            OuterOffering o1 = (OuterOffering)i.next();
            sb.append("\nOffering: ").append(o1.toString()); //$NON-NLS-1$
            Information info = o1.getInformation();
            sb.append("\n Name: ").append(info.getName()); //$NON-NLS-1$
            for (Iterator j = info.getFeatures().iterator(); j.hasNext();) {
                Feature feature = (Feature)j.next();
                sb.append("\n Feature ").append(feature.getId()).append(' ').append(feature.getName());
                // getName never returns null, because Feature.getName falls back to the id. This
                // check is always true, and when there is no "es" or "en" name the output shows
                // the id.
                if (feature.getName("es") != null) //$NON-NLS-1$
                    sb.append(" (es: ").append(feature.getName("es")).append(')'); //$NON-NLS-1$
            }
            for (Iterator j = info.getInternalVersions().iterator(); j.hasNext();) {
                Version internal = (Version)j.next();
                String external = info.getExternalVersion(internal);
                sb.append("\n  Version: ").append(external).append(' ').append(internal); //$NON-NLS-1$
            }
            for (Iterator j = o1.getVersions().iterator(); j.hasNext();) {
                OuterVersion v1 = (OuterVersion)j.next();
                sb.append("\n Version: ").append(v1); //$NON-NLS-1$
                for (Iterator k = v1.getOfferings().iterator(); k.hasNext();) {
                    InnerOffering o2 = (InnerOffering)k.next();
                    sb.append("\n  ").append(o2); //$NON-NLS-1$
                    for (Iterator l = o2.getVersions().iterator(); l.hasNext();) {
                        InnerVersion v2 = (InnerVersion)l.next();
                        sb.append("\n   ").append(v2); //$NON-NLS-1$
                        for (Iterator m = v2.getFeatures().iterator(); m.hasNext();) {
                            String feature = (String)m.next();
                            sb.append("\n    ").append(feature); //$NON-NLS-1$
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Formats as "object (count what)", for example "Offering a (2 versions)".
     */
    private static String addCount(final Object object, final int count, final String what) {
        return object + " (" + count + ' ' + what + ')';
    }

    /**
     * @param what short name of the map contents, used for error message;
     *        for example, "versions"
     * @param thisMap the map to merge into and report diffs with
     * @param thatMap the map to merge in and report diffs against
     * @return merge status
     */
    static IStatus mergeInMap(String what, Map thisMap, Map thatMap) {
        // Keys present only in thatMap are copied in. Keys whose values differ keep this map's
        // value, and each conflict is reported as an error that names the key and both values.
        // Equal values are skipped silently.
        CicMultiStatus result = Statuses.ST.createMultiStatus();
        for (Iterator i = thatMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            Object key = entry.getKey();
            Object thisValue = thisMap.get(key);
            Object thatValue = entry.getValue();
            if (thisValue == null) {
                thisMap.put(key, thatValue);
            } else if (!thisValue.equals(thatValue)) {
                result.add(Statuses.ERROR.get(Messages.CompatMap_Inconsistent_Something,
                                new Object[]{what, key, thisValue, thatValue}));
            }
        }
        return result;
    }
}
