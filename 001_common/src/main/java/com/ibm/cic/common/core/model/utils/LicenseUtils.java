package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.proxy.IOfferingOrFixReference;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.licensing.common.core.ILicenseCheckProvider;
import com.ibm.cic.licensing.common.core.LicenseCheckerFactory;
import com.ibm.cic.licensing.common.core.Messages;
import com.ibm.cic.licensing.common.util.LicenseStatus;
import com.ibm.cic.licensing.common.util.PolicyManager;
import com.ibm.cic.licensing.common.util.ProductInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * This class contains static methods related to licensed offerings.
 * 
 */
public class LicenseUtils
{
    private static final Logger log = Logger.getLogger(LicenseUtils.class);

    /** License type floating. **/
    public static final String LICENSE_TYPE_FLOATING = Messages.LicenseType_Floating;

    /** License type perm. **/
    public static final String LICENSE_TYPE_PERM = Messages.LicenseType_Perm;

    /** License type term. **/
    public static final String LICENSE_TYPE_TERM = Messages.LicenseType_Term;

    /** License type trial. **/
    public static final String LICENSE_TYPE_TRIAL = Messages.LicenseType_Trial;

    /** License type nodelocked. **/
    public static final String LICENSE_TYPE_NODELOCKED = Messages.LicenseType_Nodelocked;

    /**
     * Flag indicating to include licensing kind and IPLA info from Offering.
     */
    public static final int LICENSED_OFFERINGS_FLAG = 1;

    /**
     * Flag indicating to include licensing kind and IPLA info from Feature.
     */
    public static final int LICENSED_FEATURES_FLAG = 2;

    /**
     * Flag indicating to include licensing kind and IPLA info from both Offerings and Features.
     */
    public static final int LICENSED_ALL_FLAG = LICENSED_OFFERINGS_FLAG | LICENSED_FEATURES_FLAG;

    /**
     * The default LUM version if not specified in offering
     * 
     * <P>
     * This will make the default be a 7.0 LUM.
     * </P>
     */
    public static final Version LICENSE_LUM_VERSION_DEFAULT = new Version("7.0.200"); //$NON-NLS-1$

    /**
     * This shared formatter gives every "AsString" and comma-list method the same ", " delimiter.
     * For example, ["perm", "term"] becomes "perm, term".
     */
    private static final Util.Formatter FORMATTER = new Util.Formatter(", "); //$NON-NLS-1$

    /**
     * Determine if offering is a PEK offering or not.
     * 
     * @param offering
     * @return true, if the offering is a PEK offering.
     */
    public static boolean isPEKOffering(IOffering offering)
    {
        String type = offering.getProperties().getProperty("offering.type"); //$NON-NLS-1$
        // The comparison is case-sensitive, so "PEK" is not a PEK offering.
        return ("pek".equals(type)); //$NON-NLS-1$
    }

    /**
     * The default 7.0.200 applies when the offering is null, or when the property is missing or
     * empty. A non-empty value that is not a valid OSGi version makes the Version constructor
     * throw IllegalArgumentException.
     */
    public static Version getOfferingLumVersion(IOffering of)
    {
        Version return_value = LICENSE_LUM_VERSION_DEFAULT;

        if (of != null)
        {
            String lumVersion = of.getProperty("license.lum.version"); //$NON-NLS-1$
            if (lumVersion != null && lumVersion.length() > 0)
            {
                return_value = new Version(lumVersion);
            }
        }
        return return_value;
    }

    /**
     * Determine if offering or fix is a PEK offering or not. A fix is never a PEK.
     * 
     * @param offeringOrFix
     * @return true, if the offering is a PEK offering.
     * <BR>
     * false if an offering is not a PEK or if a fix is supplied and not an offering.
     */
    public static boolean isPEKOffering(IOfferingOrFix offeringOrFix)
    {
        //  FIXES are not PEKs
        if (offeringOrFix instanceof IFix)
        {
            return false;
        }
        // Anything that is not an IFix is treated as an IOffering by this cast.
        return isPEKOffering ((IOffering) offeringOrFix);
    }

    /**
     * Return the ID of the offering that the PEK applies to, if it exists
     * 
     * @param offering
     * @return the offering ID, or null the PEK does not support a specific offering.
     */
    public static String getIdOfOfferingThatPekAppliesTo(IOffering offering)
    {
        String type = offering.getProperties().getProperty("offering.type"); //$NON-NLS-1$
        if (!"pek".equals(type)) //$NON-NLS-1$
        {
            return null;
        }
        IInstallableUnit[] iplaUnits = LicenseUtils.getIplaUnits(offering);
        // Only offering-level IPLA units count, and exactly one is required. Zero, or two
        // different unit ids, give null.
        if (iplaUnits.length != 1)
        {
            return null;
        }
        return iplaUnits[0].getProperties().getProperty("enablement.offering.id"); //$NON-NLS-1$
    }

    /**
     * Return the license name that the PEK applies to, if it exists
     * 
     * @param pek
     *            The PEK offering
     * @param prod
     *            The specific offering supported by the PEK
     * @return the license name, of the supported product, or {@code null} if the PEK does not support the specified
     *         product.
     */
    public static String getLicenseNameThatPekAppliesTo(IOffering pek, IOffering prod)
    {
        String peklumid = getPekLumId(pek);
        if (peklumid == null)
        {
            return null;
        }
        // All IPLA units of prod are searched, offering-level and feature. Only the LUM id is
        // compared, not the version, and the first match in getIplaUnits order gives the name.
        IInstallableUnit iplaUnits[] = getAllIplaUnits(prod);
        for (IInstallableUnit unit : iplaUnits)
        {
            String lumid = unit.getProperties().getProperty("enablement.lum.id"); //$NON-NLS-1$
            if (peklumid.equals(lumid))
            {
                return getLicenseName(unit);
            }
        }
        return null;
    }

    /**
     * Return the tolerance range of the offering that the PEK applies to
     * <em><b>The use of tolerance is deprecated</b></em>
     * 
     * @param offering
     * @return The {@link VersionRange#emptyRange} if offering is not PEK.
     * <BR>
     * null if the PEK does not have exactly one IPLA unit.
     * <BR>
     * The range of the product that the PEK references.
     */
    @Deprecated
    public static VersionRange getToleranceOfOfferingThatPekAppliesTo(IOffering offering)
    {
        String type = offering.getProperties().getProperty("offering.type"); //$NON-NLS-1$
        if (!"pek".equals(type)) //$NON-NLS-1$
        {
            return (VersionRange.emptyRange);
        }

        IInstallableUnit[] iplaUnits = LicenseUtils.getIplaUnits(offering);
        // null here is distinct from the empty range returned for a non-PEK, so callers can tell
        // the two cases apart.
        if (iplaUnits.length != 1)
        {
            return null;
        }
        // The tolerance string goes straight to the VersionRange constructor; a missing property
        // is not checked first.
        VersionRange return_value = new VersionRange(iplaUnits[0].getProperties().getProperty(
                "enablement.offering.tolerance")); //$NON-NLS-1$
        return return_value;
    }

    /**
     * Get the LUM ids of the offering.
     * 
     * @param offering
     * @return Empty array if no LUM IDs are found
     */
    public static String[] getOfferingLumIds(IOffering offering)
    {
        // The reference property takes precedence even if it is empty. In that case the result is
        // an empty array, and the IPLA units are not consulted.
        String lumIds = offering.getProperties().getProperty("OfferingReference.enablement.lum.id"); //$NON-NLS-1$
        if (lumIds != null)
        {
            return asArray(lumIds);
        }

        // Ids are collected from both offering-level and feature IPLA units. Units without an
        // enablement.lum.id are skipped, so the length can be less than the number of units.
        IInstallableUnit[] ofIus = getAllIplaUnits(offering);
        List list = new ArrayList(ofIus.length);
        for (IInstallableUnit ofIu : ofIus)
        {
            String lumId = ofIu.getProperties().getProperty("enablement.lum.id"); //$NON-NLS-1$
            if (lumId != null)
            {
                list.add(lumId);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Return LUM IDs as a string delimited by {@code ", "}.
     * 
     * @param offering
     * @return empty string if no LUM IDs.
     */
    public static String getOfferingLumIdsAsString(IOffering offering)
    {
        String[] lumIds = getOfferingLumIds(offering);
        return Util.toString(lumIds, FORMATTER);
    }

    /**
     * Get the LUM versions of the offering.
     * 
     * @param offering
     * @return Empty array if no LUM Versions are found
     */
    public static String[] getOfferingLumVersions(IOffering offering)
    {
        String lumVersions = offering.getProperties().getProperty("OfferingReference.enablement.lum.version"); //$NON-NLS-1$
        if (lumVersions != null)
        {
            return asArray(lumVersions);
        }
        // Nulls are skipped here independently of getOfferingLumIds. The two arrays line up by
        // index only when every unit has both properties or neither.
        IInstallableUnit[] ofIus = getAllIplaUnits(offering);
        List list = new ArrayList(ofIus.length);
        for (IInstallableUnit ofIu : ofIus)
        {
            String lumVersion = ofIu.getProperties().getProperty("enablement.lum.version"); //$NON-NLS-1$
            if (lumVersion != null)
            {
                list.add(lumVersion);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Return LUM versions as a string delimited by {@code ", "}.
     * 
     * @param offering
     * @return The LUM versions as a string. The Empty string if no LUM versions are found.
     */
    public static String getOfferingLumVersionsAsString(IOffering offering)
    {
        String[] lumVersions = getOfferingLumVersions(offering);
        return (Util.toString(lumVersions, FORMATTER));
    }

    /**
     * Returns true if the PEK's LUM Id and version are specified by the product. If more than one LUM is identified
     * then the product contributes to the overall license terms of each LUM. Product's LUM ID can also exist more than
     * once in this list, in which case product uses that LUM more than once.
     * 
     * @param pek
     *            The PEK offering.
     * @param prod
     *            The product that is being referenced by the PEK.
     * @return true, if the PEK has a LUM Id that is listed in the product's LUM ID list.
     */
    public static boolean isPekApplicableToOffering(IOffering pek, IOffering prod)
    {
        String peklumid = getPekLumId(pek);
        String peklumver = getPekLumVersion(pek);
        // A PEK must carry exactly one LUM id and exactly one LUM version; otherwise it applies to
        // nothing.
        if ((peklumid == null) || (peklumver == null))
        {
            return (false);
        }

        String prodlumids[] = getOfferingLumIds(prod);
        String prodlumvers[] = getOfferingLumVersions(prod);
        // Ids and versions are paired by index, so unequal lengths make the pairing meaningless.
        // The warning is logged and false is returned.
        if (prodlumids.length != prodlumvers.length)
        {
            log.warning("number of LUM ids not equal to number of LUM versions for offering \"{0}_{1}\"", //$NON-NLS-1$
                    prod.getIdentity().getId(), prod.getVersion());
            return (false);
        }

        // Walk through all product's LUM Ids looking for one identical to the LUM Id requested by the PEK.
        for (int i = 0; i < prodlumids.length; i++)
        {
            String prodlumid = prodlumids[i];
            String prodlumver = prodlumvers[i];
            // Both id and version must be equal strings. For example, "7.0.200" does not match
            // "7.0.201", and there is no range check.
            if (isMatchingLum(peklumid, peklumver, prodlumid, prodlumver))
            {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Returns true if the PEK's LUM Id and version are specified by an IPLA unit of the given feature.
     * 
     * @param pek
     *            The PEK offering.
     * @param prod
     *            The offering whose feature is referenced by the PEK.
     * @param featureOrGroup
     *            The licensed feature or feature group under consideration.
     * @return true, if the PEK has a LUM Id that is listed in the feature's LUM ID list.
     */
    public static boolean isPekApplicableToFeature(IOffering pek, IOffering prod, IFeatureBase featureOrGroup)
    {
        String peklumid = getPekLumId(pek);
        String peklumver = getPekLumVersion(pek);
        if ((peklumid == null) || (peklumver == null))
        {
            return (false);
        }
        // Only feature IPLA units of prod are searched. A match also needs the unit's
        // enablement.feature.id to identify featureOrGroup.
        IInstallableUnit iplaUnits[] = getFeatureIplaUnits(prod);
        for (IInstallableUnit unit : iplaUnits)
        {
            String prodlumid = unit.getProperties().getProperty("enablement.lum.id"); //$NON-NLS-1$
            String prodlumver = unit.getProperties().getProperty("enablement.lum.version"); //$NON-NLS-1$
            if ((isMatchingLum(peklumid, peklumver, prodlumid, prodlumver))
                    && (isMatchingFeatureOrGroup(unit, featureOrGroup)))
            {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Return the IPLA units associated with this offering if specified.
     * 
     * @param offering
     * @param criteria
     *            The flags values ( {@link #LICENSED_OFFERINGS_FLAG}, {@link #LICENSED_FEATURES_FLAG},
     *            {@link #LICENSED_ALL_FLAG}).
     * @return Zero length array if IPLA none are defined.
     */
    public static IInstallableUnit[] getIplaUnits(IOffering offering, int criteria)
    {
        List children = offering.getChildren();
        LinkedHashMap result = new LinkedHashMap();

        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            Object child = iter.next();
            if (child instanceof IInstallableUnit)
            {
                IInstallableUnit unit = (IInstallableUnit) child;
                String enablementKind = unit.getProperties().getProperty("enablement.kind"); //$NON-NLS-1$
                // Units with no enablement.kind are dropped for every criteria, so every unit
                // returned by this method has a kind.
                if (enablementKind == null)
                {
                    continue;
                }
                String featureId = unit.getProperties().getProperty("enablement.feature.id"); //$NON-NLS-1$
                // The criteria bits select units by whether they name a feature. 1 keeps only
                // units without enablement.feature.id, 2 keeps only units with one, 3 keeps both,
                // and 0 keeps none.
                if (((criteria & LICENSED_OFFERINGS_FLAG) == 0) && (featureId == null))
                {
                    continue;
                }
                if (((criteria & LICENSED_FEATURES_FLAG) == 0) && (featureId != null))
                {
                    continue;
                }
                String id = unit.getIdentity().getId();
                IInstallableUnit seenIpla = (IInstallableUnit) result.get(id);
                // seenIpla is null the first time an id appears. A unit replaces the stored one
                // only when compareVersion ranks it higher, so one unit per id survives.
                // LinkedHashMap keeps a key at the position where it was first inserted, so
                // replacing a unit with a newer version does not change the order of the result.
                if (unit.compareVersion(seenIpla) > 0)
                {
                    // This is the newer version
                    result.put(id, unit);
                }
            }
        }
        return (IInstallableUnit[]) result.values().toArray(new IInstallableUnit[result.size()]);
    }

    /**
     * Return the IPLA units associated with this offering if specified. This method will not return IPLA that require
     * features.
     * 
     * @param offering
     * @return Zero length array if IPLA none are defined.
     */
    public static IInstallableUnit[] getIplaUnits(IOffering offering)
    {
        return getIplaUnits(offering, LICENSED_OFFERINGS_FLAG);
    }

    /**
     * Return the IPLA units associated with this offering if specified. This method will only return IPLA that require
     * features.
     * 
     * @param offering
     * @return Zero length array if IPLA none are defined.
     */

    public static IInstallableUnit[] getFeatureIplaUnits(IOffering offering)
    {
        return getIplaUnits(offering, LICENSED_FEATURES_FLAG);
    }

    /**
     * Return all IPLA units associated with this offering if specified.
     * 
     * @param offering
     * @return Zero length array if IPLA none are defined.
     */
    public static IInstallableUnit[] getAllIplaUnits(IOffering offering)
    {
        return getIplaUnits(offering, LICENSED_ALL_FLAG);
    }

    /**
     * Return the localized term duration for term licensed enabled offerings
     * 
     * @param unit
     * @return {@code null} if a term license is not specified
     */
    public static String getLocalizedTermLicenseDuration(IInstallableUnit unit)
    {
        String expiration = unit.getProperties().getProperty("enablement.term.duration"); //$NON-NLS-1$
        if (expiration == null)
        {
            return null;
        }
        return (NLS.bind(com.ibm.cic.common.core.model.internal.Messages.LicenseUtils_enablementTermAndDuration,
                expiration));
    }

    /**
     * Return a localized version of the IPLA enablement.kind
     * 
     * @param unit
     * @return null if unit has no enablement.kind property
     */
    public static String getLocalizedLicenseKind(IInstallableUnit unit)
    {
        String enablementKind = unit.getProperties().getProperty("enablement.kind"); //$NON-NLS-1$
        return getLocalizedLicenseKind(enablementKind);
    }

    /**
     * Return a localized version of the IPLA enablement.kind
     * 
     * @param unlocalizedLicenseKind
     * @return the localized string, or {@code null} if unlocalizedLicenseKind is {@code null}
     */
    public static String getLocalizedLicenseKind(String unlocalizedLicenseKind)
    {
        String enablementKind = unlocalizedLicenseKind;
        if (enablementKind == null)
        {
            return null;
        }
        if (enablementKind.equals("perm")) //$NON-NLS-1$
        {
            return com.ibm.cic.common.core.model.internal.Messages.LicenseUtils_enablementPerm;
        }
        else if (enablementKind.equals("term")) //$NON-NLS-1$
        {
            return com.ibm.cic.common.core.model.internal.Messages.LicenseUtils_enablementTerm;
        }
        else if (enablementKind.equals("trial")) //$NON-NLS-1$
        {
            return com.ibm.cic.common.core.model.internal.Messages.LicenseUtils_enablementTrial;
        }
        else
        {
            // An unknown kind is returned wrapped in question marks rather than as null. For
            // example, "floating" becomes "?floating?".
            return "" + '?' + enablementKind + '?'; //$NON-NLS-1$
        }
    }

    /**
     * Return the runtime or localized license type.
     * <p>
     * If runtime information could be determined its returned. Otherwise, the getLocalizedLicenseKind is called.
     * </p>
     * 
     * @param unit
     * @return null if unit has no enablement.kind property and no runtime type is found
     */
    public static String getRuntimeLicenseKind(IInstallableUnit unit)
    {
        // The floating check runs first, so a floating offering reports floating even when LUM
        // would report another type. The lookup uses the license id, which is the feature id when
        // present, together with the parent's version.
        if (PolicyManager.isFlexEnabled())
        {
            String id = LicenseUtils.getLicenseId(unit);
            Version version = unit.getParent().getVersion();
            if (PolicyManager.getOffering(id, version) != null)
                return LICENSE_TYPE_FLOATING;//look for floating
        }

        LicenseStatus ls = getRuntimeLicenseStatus(unit);
        if (ls != null)
        {
            String result = ls.getLocalizedLicenseType();
            if (result != null)
                return result;
        }

        return getLocalizedLicenseKind(unit);
    }

    /**
     * Return the runtime LicenseStatus
     * 
     * @param unit
     * @return {@code null} if no license status can be retrieved
     */
    public static LicenseStatus getRuntimeLicenseStatus(IInstallableUnit unit)
    {
        String lumid = unit.getProperties().getProperty("enablement.lum.id"); //$NON-NLS-1$
        String lumversion = unit.getProperties().getProperty("enablement.lum.version"); //$NON-NLS-1$
        // Missing flex values are passed to ProductInformation as "", whereas a missing LUM id or
        // version is passed as null.
        String flexid = unit.getProperties().getProperty("enablement.flex.id"); //$NON-NLS-1$
        String flexversion = unit.getProperties().getProperty("enablement.flex.version"); //$NON-NLS-1$

        // A unit with neither a LUM id nor a flex id has no status, and callers that collect
        // statuses skip it.
        if (null == lumid && null == flexid)
        {
            return null;
        }
        String licenseid = getLicenseId(unit);
        String licensename = getLicenseName(unit);
        Version offeringversion = unit.getParent().getVersion();

        ProductInformation pi = new ProductInformation();
        pi.setProductId((null == licenseid) ? "" : licenseid); //$NON-NLS-1$
        pi.setProductVersion(offeringversion);
        pi.setProductName(licensename);
        pi.setLumProductId(lumid);
        pi.setLumVersionId(lumversion);
        pi.setFlexFeatureId((null == flexid) ? "" : flexid); //$NON-NLS-1$
        pi.setFlexVersionId((null == flexversion) ? "" : flexversion); //$NON-NLS-1$

        String lictype = "LUM"; //$NON-NLS-1$
        // When floating is known to the policy manager, the status is built from pi and returned
        // before any LUM check. A LUM id on the same unit is then never consulted.
        if (PolicyManager.isFlexEnabled()
                && PolicyManager.getOffering(licenseid, offeringversion) != null)
        {
            lictype = "FLEX"; //$NON-NLS-1$
            LicenseStatus lstatus = new LicenseStatus(pi);
            lstatus.setLocalizedLicenseType(LICENSE_TYPE_FLOATING);
            return lstatus;
        }

        LicenseStatus licstatus = null;
        // If the LUM id is present but the version is missing, licstatus stays null and the method
        // returns null, even though lumid passed the check above.
        if (lumid != null && lumversion != null)
        {
            // ask LUM for the status
            ILicenseCheckProvider licenseChecker = LicenseCheckerFactory.getLicenseChecker(lictype);
            licstatus = licenseChecker.checkStatus(pi, PolicyManager.getLicenseLocation());
            licstatus.setOfferingName(licensename);
        }

        // Special Case for PID 35
        // If the PID is 35 and the LUM license status returns a nodelocked license or an evaluation license
        // then check if PID 37 has a perm or term license attached to it.
        // If so return that status.
        // If not return the 35 license.
        if (lumid != null && lumversion != null && lumid.equals("35")) //$NON-NLS-1$
        {
            // Check LUM 35 status
            String lt35 = licstatus.getLocalizedLicenseType();

            // if pid 35 is nodelocked or trial then look for pid 37
            if ((LICENSE_TYPE_NODELOCKED.equals(lt35) || LICENSE_TYPE_TRIAL.equals(lt35))
                    && isPre75RbdLumVersion(lumversion))
            {
                // This changes pi in place, so it must come after the first status check. The
                // second check reuses the same product id, version and flex fields and swaps only
                // the LUM product id.
                pi.setLumProductId("37"); //$NON-NLS-1$
                ILicenseCheckProvider licenseChecker = LicenseCheckerFactory.getLicenseChecker(lictype);
                LicenseStatus ls37 = licenseChecker.checkStatus(pi, PolicyManager.getLicenseLocation());
                ls37.setOfferingName(licensename);

                String lt37 = ls37.getLocalizedLicenseType();

                // we want perm or term (no trial, no nodelocked ).
                if (LICENSE_TYPE_PERM.equals(lt37) || LICENSE_TYPE_TERM.equals(lt37))
                {
                    return ls37;
                }
            }
        }

        return licstatus;
    }

    /**
     * Return true if the lumversion is a pre 7.5 major version.
     * 
     * @param lumversion
     * @return true if lower than 7.5, false otherwise
     */
    public static boolean isPre75RbdLumVersion(String lumversion)
    {
        if (lumversion == null)
        {
            return false;
        }

        // Massage the version. versions with letters cause Version constructor to bomb out.
        // example 7.0.202z
        String massagedLumVersion = massageVersion(lumversion);

        // Make the massaged string a version
        Version version = new Version(massagedLumVersion);

        // restrict to 7.5.0 as that is the official RBD/term license version.
        Version base75 = new Version(7, 5, 0);

        // if we are less than 7.5 then return true
        if (version.compareTo(base75) < 0)
        {
            return true;
        }
        return false;
    }

    // Keep the leading digits with at most one dot; cut at the first other character
    private static String massageVersion(String lumversion)
    {
        int l = lumversion.length();
        boolean seenDot = false;
        for (int i = 0; i < l; i++)
        {
            char c = lumversion.charAt(i);
            if (Character.isDigit(c) == false)
            {
                // if not a dot fail
                if (c != '.')
                {
                    // The result is cut at the first character that is neither a digit nor a dot.
                    // For example, "7.0.202z" becomes "7.0", which is below 7.5.0. A string that
                    // starts with a letter yields "".
                    return (lumversion.substring(0, i));
                }
                // A second dot also cuts the string, so only major.minor reach the Version
                // constructor. "7.0.202" becomes "7.0", and the micro part is never compared.
                if (seenDot)
                {
                    return (lumversion.substring(0, i));
                }
                seenDot = true;
            }
        }
        return lumversion;
    }

    /**
     * Return a concatenation of all the unique enablement kinds associated with this offering, either localized as
     * defined in {@link #getLocalizedLicenseKind(IInstallableUnit)} or as the raw enablement.kind values.
     * 
     * <P>
     * The kinds are in the same order returned by : {@link #getLicenseKindsArray(IOffering[], boolean)} and
     * {@link #getLocalizedLicenseKindsArray(IOffering)}
     * </P>
     * 
     * @param offering
     * @param localized
     * @return The license types as a comma format delimited string. Empty string if no license types are found for the
     *         offering.
     */
    public static String getLicenseKinds(IOffering offering, boolean localized)
    {
        String[] kinds = (localized) ? getLocalizedLicenseKindsArray(offering) : getUnlocalizedLicenseKindsArray(offering);
        return (Util.toString(kinds, FORMATTER));
    }

    /**
     * Returns a comma delimitted string of license kinds for the offerings. Each kind is ordered first in the order of
     * the offerings, then of the kinds within those offerings.
     * <P>
     * This is useful for displaying a list of license kinds in the summary pages.
     * </P>
     * 
     * @param offerings
     * @param localized
     * @return The license types as a comma format delimited string. Empty string if no license types are found for the
     *         offering.
     */
    public static String getLicenseKinds(IOffering[] offerings, boolean localized)
    {
        String[] kinds = getLicenseKindsArray(offerings, localized);
        return Util.toString(kinds, FORMATTER);
    }

    /**
     * Returns an array of license kinds for the offerings. Each kind is ordered first in the order of the offerings,
     * then of the kinds within those offerings.
     * <P>
     * This is useful for displaying a list of license kinds in the summary pages.
     * </P>
     * 
     * @param offerings
     * @param localized
     * @return Zero length array if no offerings are specified.
     */
    public static String[] getLicenseKindsArray(IOffering offerings[], boolean localized)
    {
        // One set is shared across all offerings, so a kind that appears in several offerings is
        // listed once, at the position of its first occurrence.
        LinkedHashSet return_value = new LinkedHashSet();
        for (IOffering offering : offerings)
        {
            if (localized)
            {
                getLocalizedLicenseKindsArray(return_value, offering);
            }
            else
            {
                getUnlocalizedLicenseKindsArray(return_value, offering);
            }
        }
        String kinds[] = (String[]) return_value.toArray(new String[return_value.size()]);
        return (kinds);
    }

    /**
     * Return the license attributes for the specified offering as an array. For the array of enablement.kind of a
     * suite, use {@link #getLicenseKindsArray(IOffering[], boolean)}
     * <P>
     * This is useful for displaying a list of license kinds in the summary pages.
     * </P>
     * 
     * @param offering
     * @return A list of localized license types as a collection of unique license types. An empty array will be
     *         returned if there are no license types.
     */
    public static String[] getLocalizedLicenseKindsArray(IOffering offering)
    {
        LinkedHashSet return_value = new LinkedHashSet();
        getLocalizedLicenseKindsArray(return_value, offering);
        return ((String[]) return_value.toArray(new String[return_value.size()]));
    }

    private static void getLocalizedLicenseKindsArray(LinkedHashSet return_value, IOffering offering)
    {
        if (!(offering instanceof IOfferingOrFixReference))
        {
            IInstallableUnit[] iplaUnits = getAllIplaUnits(offering);
            for (IInstallableUnit unit : iplaUnits)
            {
                // getAllIplaUnits returns only units that have an enablement.kind, so the
                // localized value added here is never null.
                String enablementKind = getLocalizedLicenseKind(unit);
                return_value.add(enablementKind);
            }
            return;
        }
        IOfferingOrFixReference or = (IOfferingOrFixReference) offering;
        // A reference with an attached model is read like a full offering. Without one, the
        // comma-separated OfferingReference.LicensesKinds property is used, and if that property
        // is missing, nothing is added.
        if (or.hasModelAttached())
        {
            IInstallableUnit[] iplaUnits = getAllIplaUnits(offering);
            for (IInstallableUnit unit : iplaUnits)
            {
                String enablementKind = getLocalizedLicenseKind(unit);
                return_value.add(enablementKind);
            }
            return;
        }
        String licKinds = or.getProperties().getProperty("OfferingReference.LicensesKinds"); //$NON-NLS-1$
        if (licKinds != null)
        {
            List list = asList(licKinds);
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String kind = (String) iterator.next();
                return_value.add(getLocalizedLicenseKind(kind));
            }
            return;
        }
    }

    /**
     * Return the license attributes for the specified offering as an array. For the array of enablement.kind of a
     * suite, use {@link #getLicenseKindsArray(IOffering[], boolean)}
     * <P>
     * This is useful for getting the raw enablement.kind types that do not appear in the model, but appear in the
     * atomic catalogs, like 'trial'.
     * </P>
     * 
     * @param offering
     * @return A list of unlocalized license types as a collection of unique license types. An empty array will be
     *         returned if there are no license types.
     */
    public static String[] getUnlocalizedLicenseKindsArray(IOffering offering)
    {
        LinkedHashSet return_value = new LinkedHashSet();
        getUnlocalizedLicenseKindsArray(return_value, offering);
        return ((String[]) return_value.toArray(new String[return_value.size()]));
    }
    
    private static void getUnlocalizedLicenseKindsArray(LinkedHashSet return_value, IOffering offering)
    {
        // This branch tests IOfferingReference, while the localized variant tests
        // IOfferingOrFixReference. An offering that is one reference type but not the other takes
        // a different branch in each.
        if (!(offering instanceof IOfferingReference))
        {
            IInstallableUnit[] iplaUnits = getAllIplaUnits(offering);
            for (IInstallableUnit unit : iplaUnits)
            {
                String enablementKind = unit.getProperties().getProperty("enablement.kind"); //$NON-NLS-1$
                if (enablementKind != null)
                {
                    return_value.add(enablementKind);
                }
            }
            return;
        }
        IOfferingReference or = (IOfferingReference) offering;
        if (or.hasModelAttached())
        {
            IInstallableUnit[] iplaUnits = getAllIplaUnits(offering);
            for (IInstallableUnit unit : iplaUnits)
            {
                String enablementKind = unit.getProperties().getProperty("enablement.kind"); //$NON-NLS-1$
                if (enablementKind != null)
                {
                    return_value.add(enablementKind);
                }
            }
            return;
        }
        String licKinds = or.getProperties().getProperty("OfferingReference.LicensesKinds"); //$NON-NLS-1$
        if (licKinds != null)
        {
            // The raw kinds from the reference property are added unchanged, without the "?kind?"
            // wrapping that localization applies to unknown kinds.
            return_value.addAll(asList(licKinds));
            return;
        }
    }
    
    /**
     * Returns the license kinds of the runtime system as a comma delimited string for all license manager's (include
     * both FLEX and LUM licensing).
     * 
     * @param offering
     * @param criteria
     *            The various category of IPLA to search ( {@link #LICENSED_OFFERINGS_FLAG},
     *            {@link #LICENSED_FEATURES_FLAG}, {@link #LICENSED_ALL_FLAG}).
     * @return Empty string if offering does not have any IPLA units or does not have licensing
     */
    public static String getRuntimeLicenseKinds(IOffering offering, int criteria)
    {
        String kinds[] = getRuntimeLicenseKindsArray(offering, criteria);
        return Util.toString(kinds, FORMATTER);
    }

    /**
     * Returns the license kinds of the runtime system as a comma delimited string for all license manager's (include
     * both FLEX and LUM licensing), searching all IPLA units.
     * 
     * @return Empty string if offering does not have any IPLA units or does not have licensing
     */
    public static String getRuntimeLicenseKinds(IOffering offering)
    {
        return (getRuntimeLicenseKinds(offering, LICENSED_ALL_FLAG));
    }

    /**
     * Returns the license expiration date as a comma delimited string for all license managers (including both FLEX and
     * LUM licensing).
     * 
     * @return Empty string if offering does not have any IPLA units or does not have licensing
     */
    public static String getRuntimeLicenseExpiration(IOffering offering)
    {
        String expirations[] = getRuntimeLicenseExpirationArray(offering);
        return Util.toString(expirations, FORMATTER);
    }

    /**
     * Returns the license expiration date as an array for all license managers (including both FLEX and LUM licensing).
     * 
     * @return Empty array if offering does not have any IPLA units or does not have licensing
     */
    public static String[] getRuntimeLicenseExpirationArray(IOffering offering)
    {
        LicenseStatus statusArray[] = getRuntimeLicenseStatusArray(offering);
        LinkedHashSet result = new LinkedHashSet();
        for (LicenseStatus licenseStatus : statusArray)
        {
            String expdateStr = licenseStatus.getExpireDateString();
            // A trial with no expiration date contributes its status string instead. Statuses that
            // are not trials and have no date contribute nothing, and equal dates from several
            // units collapse into one entry.
            if (licenseStatus.isLumTrial() && expdateStr == null)
            {
                // trial without an expiration date: use its status string instead
                result.add(licenseStatus.getLocalizedStatusString());
            }
            else if (expdateStr != null)
            {
                result.add(expdateStr);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Returns the license kinds of the runtime system as an array, taking into account a possible external license
     * manager (see {@link #hasExternalLicenseManager(IOffering)}). In the case of an external license manager,
     * {@link Messages#LicenseExternallyManaged} is returned.
     * 
     * @param criteria
     *            The various category of IPLA to search ( {@link #LICENSED_OFFERINGS_FLAG},
     *            {@link #LICENSED_FEATURES_FLAG}, {@link #LICENSED_ALL_FLAG}).
     * @return Empty array if offering does not have any IPLA units or does not have licensing
     */
    public static String[] getRuntimeLicenseKindsArray(IOffering offering, int criteria)
    {
        LinkedHashSet result = new LinkedHashSet();
        // With an external license manager, the IPLA units are not examined at all. The single
        // localized "externally managed" message is the whole result.
        if (!hasExternalLicenseManager(offering))
        {
            IInstallableUnit[] iplaUnits = getIplaUnits(offering, criteria);

            for (IInstallableUnit unit : iplaUnits)
            {
                String enablementKind = getRuntimeLicenseKind(unit);
                /*
                 * Filter out the nodelocked license type for features
                 */
                String featureId;
                // A nodelocked kind is dropped only for units that name a feature. Offering-level
                // nodelocked kinds are still listed.
                if (!LICENSE_TYPE_NODELOCKED.equals(enablementKind)
                        || (featureId = unit.getProperties().getProperty("enablement.feature.id")) == null) //$NON-NLS-1$
                {
                    result.add(enablementKind);
                }
            }
        }
        else
        {
            result.add(Messages.LicenseExternallyManaged);
        }

        String[] kinds = (String[]) result.toArray(new String[result.size()]);
        return kinds;
    }

    public static LicenseStatus[] getRuntimeLicenseStatusArray(IOffering offering)
    {
        return getRuntimeLicenseStatusArray(offering, LICENSED_ALL_FLAG);
    }

    public static LicenseStatus[] getRuntimeLicenseStatusArray(IOffering offering, int criteria)
    {
        LinkedHashSet result = new LinkedHashSet();
        // With an external license manager, this returns an empty array rather than a marker
        // entry.
        if (!hasExternalLicenseManager(offering))
        {
            IInstallableUnit[] iplaUnits = getIplaUnits(offering, criteria);

            for (IInstallableUnit unit : iplaUnits)
            {
                LicenseStatus lstatus = getRuntimeLicenseStatus(unit);
                if (lstatus != null)
                {
                    result.add(lstatus);
                }
            }
        }
        return (LicenseStatus[]) result.toArray(new LicenseStatus[result.size()]);
    }

    /**
     * Returns true if the offering has enablement information that is associated with LUM.
     * 
     * <P>
     * This will only return true IFF the offering IPLA unit has a LUM id.
     * </P>
     * @param offering which should not be null.
     * @return true, if offering/s are LUM based.
     */
    public static boolean isOfferingLumApplicable(IOffering offering)
    {
        // As with the FlexLM check, a LUM id that exists only on feature IPLA units leaves this
        // false.
        IInstallableUnit iplaUnit = getOfferingIplaUnit(offering);
        if (iplaUnit == null)
        {
            return false;
        }
        String iplaLumId = iplaUnit.getProperties().getProperty("enablement.lum.id"); //$NON-NLS-1$
        if (iplaLumId != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the offering has no temporary licensing.
     * 
     * @param offering
     *            which should not be null.
     * @return true, if none of the runtime license statuses of the offering is temporary
     */
    public static boolean isOfferingLumPermanent(IOffering offering)
    {
        LicenseStatus ls[] = getRuntimeLicenseStatusArray(offering);
        for (LicenseStatus licstat : ls)
        {
            if (isLumTemporary(licstat))
            {
                return false; // found a temporary license
            }
        }
        // An offering with no runtime statuses, or one with an external license manager, has no
        // temporary license either, so it is reported as permanent.
        return true; // only have perm licenses so it is ok
    }

    private static boolean isLumTemporary(LicenseStatus licstat)
    {
        int daysleft = licstat.getDaysToExpire();
        // more than 60 days left, not a trial and not a term license: not temporary
        if (daysleft > 60 && !licstat.isLumTrial() && !LicenseStatus.isTermLicense(daysleft))
        {
            return false; // what we want
        }
        return true;
    }

    /**
     * Returns true if the offering feature has no temporary licensing.
     * 
     * @param featureOrGroup
     * @return true, if the feature IPLA has a runtime license status that is not temporary
     */
    public static boolean isFeatureLumPermanent(IOffering offering, IFeatureBase featureOrGroup)
    {
        IInstallableUnit unit = getFeatureIplaUnit(offering, featureOrGroup);
        if (unit == null)
        {
            // Unlike the offering variant, a missing feature IPLA unit or a missing status makes
            // the feature count as not permanent.
            return false;
        }
        
        // Ok do the get runtime. If True test if term or perm.
        LicenseStatus status = getRuntimeLicenseStatus(unit);
        if (status == null)
        {
            return false;
        }

        return !isLumTemporary(status);
    }

    /**
     * Returns true if the offering has enablement information that is associated with FlexLM.
     * 
     * <p>
     * Note that if an IPLA is associated with a feature, it will be ignored.
     * </p>
     * 
     * @param offering
     * @return true, if offering is FlexLM based.
     */
    public static boolean isOfferingFlexlmApplicable(IOffering offering)
    {
        // Only an offering-level IPLA unit is consulted, so enablement.flex.id on a feature IPLA
        // unit does not make the offering FlexLM based.
        IInstallableUnit iplaUnit = getOfferingIplaUnit(offering);
        if (iplaUnit == null)
        {
            return false;
        }
        String iplaFlexId = iplaUnit.getProperties().getProperty("enablement.flex.id"); //$NON-NLS-1$
        if (iplaFlexId != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if an offering is flex enabled.
     * @param offering
     * @return true if flex is enabled and the policy manager knows the offering
     */
    public static boolean isOfferingFloatingEnabled(IOffering offering)
    {
        boolean return_value = false;
        // This lookup uses the offering's own id and version, while getRuntimeLicenseKind uses the
        // unit's license id, which can be a feature id.
        if (PolicyManager.isFlexEnabled())
        {
            String id = offering.getIdentity().getId();
            Version version = offering.getVersion();
            if (PolicyManager.getOffering(id, version) != null)
            {
                return_value = true;
            }
        }
        return (return_value);
    }
    /**
     * Returns true if the offering feature has enablement information that is associated with FlexLM.
     * 
     * @param offering
     * @param featureOrGroup
     * @return true, if offering features are FlexLM based.
     */
    public static boolean isFeatureFlexlmApplicable(IOffering offering, IFeatureBase featureOrGroup)
    {
        IInstallableUnit iplaUnit = getFeatureIplaUnit(offering, featureOrGroup);
        if (iplaUnit == null)
        {
            return false;
        }
        String iplaFlexId = iplaUnit.getProperties().getProperty("enablement.flex.id"); //$NON-NLS-1$
        if (iplaFlexId != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Get valid offering IPLA unit for enablement.
     * 
     * <p>
     * For non PEK offerings, it returns the first IPLA unit whose enablement.offering.id is this offering's id.
     * </p>
     * <p>
     * For PEK offerings, it returns the first offering IPLA unit.
     * </p>
     * 
     * @param offering
     * @return the offering IPLA. <BR>
     *         {@code null} if the IPLA can't be retrieved.
     */
    public static IInstallableUnit getOfferingIplaUnit(IOffering offering)
    {
        String type = offering.getProperties().getProperty("offering.type"); //$NON-NLS-1$
        if ("pek".equals(type)) //$NON-NLS-1$
        {
            // For a PEK, the first offering-level IPLA unit is returned without comparing its
            // enablement.offering.id to the PEK's own id.
            return getIplaUnits(offering)[0];
        }

        IInstallableUnit[] iplaUnits = getIplaUnits(offering);
        for (IInstallableUnit iplaUnit : iplaUnits)
        {
            // Only offering-level units are searched here; feature IPLA units never match. The
            // first unit whose enablement.offering.id equals this offering's id wins, in
            // getIplaUnits order.
            if (iplaUnit.getProperties().getProperty("enablement.offering.id").equals( //$NON-NLS-1$
                    offering.getIdentity().getId()))
            {
                return iplaUnit;
            }
        }
        return null;
    }

    /**
     * Get valid feature IPLA unit for enablement.
     * 
     * @param featureOrGroup
     * @return the feature IPLA. <BR>
     *         {@code null} if the IPLA can't be retrieved.
     */
    public static IInstallableUnit getFeatureIplaUnit(IOffering offering, IFeatureBase featureOrGroup)
    {
        String type = offering.getProperties().getProperty("offering.type"); //$NON-NLS-1$
        if ("pek".equals(type)) //$NON-NLS-1$
        {
            // A PEK never has a feature IPLA unit by this method, whatever its children hold.
            return null;
        }

        IInstallableUnit[] iplaUnits = getFeatureIplaUnits(offering);
        for (IInstallableUnit iplaUnit : iplaUnits)
        {
            // Both the feature or group and the owning offering id must match. Among units that
            // pass, the first one in getIplaUnits order wins.
            if (isMatchingFeatureOrGroup(iplaUnit, featureOrGroup)
                    && iplaUnit.getProperties().getProperty("enablement.offering.id").equals( //$NON-NLS-1$
                            offering.getIdentity().getId()))
                return iplaUnit;
        }

        return null;
    }

    /**
     * Return the licensed features for the offering.
     * 
     * @param offering
     * @return the features that are licensed by this offering, or the empty array if none
     */
    public static IFeatureBase[] getLicensedFeatures(IOffering offering)
    {
        String type = offering.getProperties().getProperty("offering.type"); //$NON-NLS-1$
        if ("pek".equals(type)) //$NON-NLS-1$
        {
            return new IFeatureBase[0];
        }

        IInstallableUnit[] units = getFeatureIplaUnits(offering);
        if (units.length == 0)
        {
            return new IFeatureBase[0];
        }
        final LinkedHashSet featureIds = new LinkedHashSet(units.length);
        for (IInstallableUnit unit : units)
        {
            String featureId = unit.getProperties().getProperty("enablement.feature.id"); //$NON-NLS-1$
            // A unit may repeat a feature id; the set keeps each id once and in first-seen order.
            featureIds.add(featureId);
        }
        List features = offering.getFilteredFeatures(new IOffering.FeatureFilter()
        {
            @Override
            public boolean canAccept(IFeature feature)
            {
                return featureIds.contains(feature.getIdentity().getId());
            }
        });
        IFeatureBase result[] = (IFeatureBase[]) features.toArray(new IFeatureBase[features.size()]);
        /*
         * For required invisible features, return its parent
         */
        for (int i = 0; i < result.length; i++)
        {
            // Every element comes from getFilteredFeatures over IFeature, so the cast holds. A
            // required, invisible feature is replaced by its parent, so the array can mix features
            // and groups.
            IFeature feature = (IFeature) result[i];
            if (feature.isRequired() && !feature.isVisible())
            {
                result[i] = feature.getParent();
            }
        }
        return result;
    }

    /**
     * Returns the license manager offering property.
     * 
     * @param offering
     * @return true if offering has license manager property and has it set to true
     */
    public static boolean hasExternalLicenseManager(IOffering offering)
    {
        String prop = offering.getProperties().getProperty("license.manager.external"); //$NON-NLS-1$
        // The match is case-insensitive: "TRUE" enables the external manager, while "yes" or "1"
        // do not.
        if (prop != null && prop.equalsIgnoreCase("true")) //$NON-NLS-1$
            return true;
        
        return false;
    }

    /**
     * If an external license manager exists, this returns the description for the external license manager.
     * 
     * @param offering
     *            to check
     * @return description of the external license manager, or an error string if external license manager is not defined
     */
    public static String getExternalLicenseManagerDescription(IOffering offering)
    {
        String prop = offering.getProperties().getProperty("license.manager.external.description"); //$NON-NLS-1$
        if (prop != null)
            return prop;

        // A fixed, unlocalized text is returned instead of null, so callers cannot detect the
        // missing property by a null check.
        return "Internal Error: External License Manager not defined"; //$NON-NLS-1$
    }

    /**
     * If an external license manager exists, this returns the command label for the external license manager.
     * 
     * @param offering
     *            to check
     * @return command label of the external license manager or error string if not defined
     */
    public static String getExternalLicenseManagerCommandLabel(IOffering offering)
    {
        String prop = offering.getProperties().getProperty("license.manager.external.command.label"); //$NON-NLS-1$
        if (prop != null)
            return prop;

        // A fixed, unlocalized text is returned instead of null when the label property is
        // missing.
        return "Internal Error: External License Manager Command Label not defined"; //$NON-NLS-1$
    }

    /**
     * If an external license manager exists, this returns the command for the external license manager.
     * 
     * @param offering
     *            to check
     * @return the command of the external license manager or error string if not defined
     */
    public static String getExternalLicenseManagerCommand(IOffering offering)
    {
        String prop = offering.getProperties().getProperty("license.manager.external.command"); //$NON-NLS-1$
        if (prop != null)
            return prop;

        // A fixed, unlocalized text is returned instead of null when the command property is
        // missing.
        return "Internal Error: External License Manager Command not defined"; //$NON-NLS-1$
    }

    /*
     * Helper methods
     */
    private static boolean isMatchingFeatureOrGroup(IInstallableUnit iplaUnit, IFeatureBase featureOrGroup)
    {
        LinkedProperties iplaUnitProperties = iplaUnit.getProperties();
        String featureId;
        if (featureOrGroup instanceof IFeature)
        {
            IFeature feature = (IFeature) featureOrGroup;
            featureId = feature.getIdentity().getId();
        }
        else
        {
            // Any IFeatureBase that is not an IFeature is cast to IFeatureGroup. A group is
            // matched through the id of its first required, invisible feature, and a group with no
            // such feature never matches.
            IFeatureGroup group = (IFeatureGroup) featureOrGroup;
            featureId = getLicensedFeatureGroupId(group);
            if (featureId == null)
            {
                return false;
            }
        }

        String enablementFeatureId = iplaUnitProperties.getProperty("enablement.feature.id"); //$NON-NLS-1$
        if (enablementFeatureId == null)
        {
            return false;
        }

        if (!enablementFeatureId.equals(featureId))
        {
            return false;
        }

        return true;
    }

    private static String getLicensedFeatureGroupId(IFeatureGroup group)
    {
        List features = group.getFeatures();
        for (Iterator iterator = features.iterator(); iterator.hasNext();)
        {
            IFeature feature = (IFeature) iterator.next();
            // Only the first required, invisible feature of the group's direct features counts.
            // Nested groups are not searched.
            if (feature.isRequired() && !feature.isVisible())
            {
                return feature.getIdentity().getId();
            }
        }
        return null;
    }

    /**
     * Return the license id for the specified IPLA unit
     * 
     * @param unit
     * 
     * @return the license id, which is either a feature or offering id.
     */
    public static String getLicenseId(IInstallableUnit unit)
    {
        String offeringid = unit.getProperties().getProperty("enablement.offering.id"); //$NON-NLS-1$
        String featureid = unit.getProperties().getProperty("enablement.feature.id"); //$NON-NLS-1$
        // The feature id takes precedence, so a feature IPLA unit is identified by its feature id
        // even when it also carries an offering id.
        String licenseid = (featureid != null) ? featureid : offeringid;
        return (licenseid);
    }

    /**
     * Return the license name for the specified IPLA unit
     * 
     * @param unit
     * @return the name of the offering or its feature
     */
    public static String getLicenseName(IInstallableUnit unit)
    {
        String featureid = unit.getProperties().getProperty("enablement.feature.id"); //$NON-NLS-1$
        IInstallableUnitContainer parent = unit.getParent();
        // The offering or parent name is used whenever the unit has no feature id, its parent is
        // not an offering, or the feature cannot be found in the offering's feature tree.
        if (featureid == null || !(parent instanceof IOffering))
        {
            return parent.getName();
        }
        IOffering offering = (IOffering) parent;
        IFeatureBase featureOrGroup = getLicenseFeatureOrGroup(offering, featureid);
        if (featureOrGroup == null)
        {
            return parent.getName();
        }
        // Among the fallbacks, the feature or group's Information name comes first. A plain
        // feature without Information falls back to its id, and a group without Information falls
        // back to the parent name.
        Information info = featureOrGroup.getInformation();
        if (info != null)
        {
            return info.getName();
        }
        if (featureOrGroup instanceof IFeature)
        {
            IFeature feature = (IFeature) featureOrGroup;
            return feature.getIdentity().getId();
        }
        return parent.getName();
    }

    private static IFeatureBase getLicenseFeatureOrGroup(IOffering offering, String featureid)
    {
        return getLicenseFeatureOrGroup(offering.getFeatureGroup(), featureid);
    }

    private static IFeatureBase getLicenseFeatureOrGroup(IFeatureGroup group, String featureid)
    {
        List features = group.getFeatures();
        /*
         * First check the immediate level
         */
        for (Iterator iterator = features.iterator(); iterator.hasNext();)
        {
            IFeature feature = (IFeature) iterator.next();
            // The direct features of a group are checked before any subgroup. The search is
            // depth-first, and the first hit in that order is returned.
            if (feature.getIdentity().getId().equals(featureid))
            {
                // A required, invisible feature stands for its enclosing group. This mirrors
                // getLicensedFeatures and the group matching in isMatchingFeatureOrGroup.
                if (feature.isRequired() && !feature.isVisible())
                {
                    /*
                     * Return its parent, which is a feature group
                     */
                    return group;
                }
                return feature;
            }
        }
        /*
         * Now check each subgroup
         */
        List subgroups = group.getGroups();
        for (Iterator subgroupIterator = subgroups.iterator(); subgroupIterator.hasNext();)
        {
            IFeatureGroup subgroup = (IFeatureGroup) subgroupIterator.next();
            IFeatureBase featureOrGroup = getLicenseFeatureOrGroup(subgroup, featureid);
            if (featureOrGroup != null)
            {
                return featureOrGroup;
            }
        }
        /*
         * No match
         */
        return null;
    }

    private static String getPekLumId(IOffering pek)
    {
        String[] peklumids = getOfferingLumIds(pek);
        // Zero ids and several ids are both rejected with a warning, and then the PEK applies to
        // nothing.
        if (peklumids.length != 1)
        {
            log.warning("number of LUM ids not equal to 1 for PEK offering \"{0}_{1}\"", //$NON-NLS-1$
                    pek.getIdentity().getId(), pek.getVersion());
            return (null);
        }
        String peklumid = peklumids[0];
        return (peklumid);
    }

    private static String getPekLumVersion(IOffering pek)
    {
        String[] peklumvers = getOfferingLumVersions(pek);
        if (peklumvers.length != 1)
        {
            log.warning("number of LUM versions not equal to 1 for PEK offering \"{0}_{1}\"", //$NON-NLS-1$
                    pek.getIdentity().getId(), pek.getVersion());
            return (null);
        }
        String peklumver = peklumvers[0];
        return (peklumver);
    }

    private static boolean isMatchingLum(String peklumid, String peklumver, String prodlumid, String prodlumver)
    {
        // peklumid and peklumver are non-null at every call site, while the product values may be
        // null and then simply do not match.
        if (peklumid.equals(prodlumid) && peklumver.equals(prodlumver))
        {
            return (true);
        }
        else
        {
            return (false);
        }
    }

    private static List asList(String s)
    {
        List list = new ArrayList();
        // Tokens are split on commas and trimmed. For example, "perm, term" gives ["perm",
        // "term"], "perm,,term" gives two elements because empty tokens are skipped, and "" gives
        // an empty list.
        StringTokenizer tok = new StringTokenizer(s, ","); //$NON-NLS-1$
        while (tok.hasMoreElements())
        {
            String element = tok.nextToken().trim();
            list.add(element);
        }
        return (list);
    }

    private static String[] asArray(String s)
    {
        List list = asList(s);
        return (String[]) list.toArray(new String[list.size()]);
    }
}
