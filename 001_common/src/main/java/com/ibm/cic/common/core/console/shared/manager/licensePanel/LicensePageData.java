/*
 * Builds a tree from an array of licenses and records each license's node, along with whether the
 * licenses were accepted, declined or not yet answered. Each license sits under a root grouping
 * node named by its grouping, then under one nested node for each entry of its subgroup path.
 * Static helpers supply the page's message strings, pair the default locale's display language
 * with English, and find where English sits in a choices array. LanguageChoicesForLicense loads a
 * license's English and default-locale texts, and offers a second language only when the localized
 * text is non-empty and differs from the English.
 */
package com.ibm.cic.common.core.console.shared.manager.licensePanel;

import com.ibm.cic.common.core.internal.LicenseFactory;
import com.ibm.cic.common.core.internal.LicenseFactory.License;
import com.ibm.cic.common.core.model.IOfferingOrFix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds the licenses shown on the license page, arranged in a tree of grouping nodes,
 * together with the user's acceptance state.
 */
public class LicensePageData {

	/**
	 * Equality and hash use only the name, so same-named nodes match in sets and maps; subgroups
	 * keep insertion order in a list, while licenses sit in a hash set with no fixed order.
	 */
	private static class GroupingNode implements IGroupingNode {
		private String name;
		private Set<ILicenseNode> licenseSet = new HashSet<ILicenseNode>();
		private List<IGroupingNode> subGroups = new ArrayList<IGroupingNode>();
		private GroupingNode parent;

		GroupingNode(String name) {
			this.name = name;
		}

		/**
		 * Sets the child's back link; root nodes keep a null parent.
		 */
		public void addSubGroup(GroupingNode subGroup) {
			subGroups.add(subGroup);
			subGroup.setParentNode(this);
		}

		public List<IGroupingNode> getSubGroups() {
			return subGroups;
		}

		public void addLicense(LicenseNode license) {
			licenseSet.add(license);
			license.setParentNode(this);
		}

		public ILicenseNode[] getLicenses() {
			return licenseSet.toArray(new ILicenseNode[licenseSet.size()]);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof GroupingNode) {
				return name.equals(((GroupingNode) obj).name);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}

		public void setParentNode(GroupingNode parent) {
			this.parent = parent;
		}

		public GroupingNode getParentNode() {
			return parent;
		}
	}

	private static class LicenseNode implements ILicenseNode {
		private GroupingNode parent;
		private License linkLicense;

		public LicenseNode(License lic) {
			this.linkLicense = lic;
		}

		public void setParentNode(GroupingNode parent) {
			this.parent = parent;
		}

		public GroupingNode getParentNode() {
			return parent;
		}

		@Override
		public String toString() {
			return linkLicense.toString();
		}

		public License getLicense() {
			return linkLicense;
		}
	}

	private License[] licenses;
	private Boolean accepted;
	/**
	 * Raw map from grouping name to root GroupingNode; its values are the root nodes returned by
	 * getRootNodes.
	 */
	private Map nameGroupMap;
	/**
	 * Adding the same License object again makes a new node, which replaces the earlier one here.
	 */
	private Map<License, ILicenseNode> licenseToNodeMap = new HashMap<License, ILicenseNode>();
	private static final String English = "English"; //$NON-NLS-1$

	public static String getLicensePageProblems() {
		return Messages.LicensePage_problems;
	}

	public static String getReadCarefullyStatement() {
		return Messages.LicensePage_description;
	}

	public static String getAcceptanceStatement(boolean plural) {
		return plural ? Messages.LicensePage_multiaccept : Messages.LicensePage_accept;
	}

	public static String getDeclinedStatement(boolean plural) {
		return plural ? Messages.LicensePage_multidecline : Messages.LicensePage_decline;
	}

	/**
	 * Compares only the language code, so en_US and en_GB both count as English.
	 */
	public static boolean defaultLocaleIsEnglish() {
		return Locale.getDefault().getLanguage().equals("en"); //$NON-NLS-1$
	}

	public static String getEnglishLanguageName() {
		return English;
	}

	public static String getDefaultLocaleLanguageName() {
		return Locale.getDefault().getDisplayLanguage();
	}

	/**
	 * The default locale's display language comes at index 0 and English at index 1.
	 */
	public static String[] getBiLangSelection() {
		return new String[] { Locale.getDefault().getDisplayLanguage(), English };
	}

	/**
	 * Return the first non-English index or -1 if it is all English.
	 * 
	 * @param choices
	 * @return index, -1 if nothing other then English is found
	 */
	public static int getNonEnglishIndex(String[] choices) {
		// Example: {"Deutsch", "English"} gives 0, and {"English"} gives -1.
		for (int i = 0; i < choices.length; i++) {
			String choice = choices[i];
			if (!English.equals(choice)) {
				return i;
			}
		}
		return -1;
	}

	public static int getEnglishIndex(String[] choices) {
		for (int i = 0; i < choices.length; i++) {
			String choice = choices[i];
			if (English.equals(choice)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With no English entry, an index of -1 returns true, since both sides are then -1.
	 */
	public static boolean isEnglishIndex(String[] choices, int index) {
		int englishIndex = getEnglishIndex(choices);
		if (englishIndex == index) {
			return true;
		} else {
			return false;
		}
	}

	public static class LanguageChoice {
		private boolean english = false;

		public void setEnglish(boolean english) {
			this.english = english;
		}

		public boolean isEnglish() {
			return english;
		}
	}

	/**
	 * Concatenates the licenses found for each offering or fix in input order; duplicates across
	 * offerings are kept, and an empty input gives an empty array.
	 */
	public static License[] fetchLicenses(IOfferingOrFix[] offeringsOrFixes) {
		List licenseList = new ArrayList();
		for (int i = 0; i < offeringsOrFixes.length; i++) {
			IOfferingOrFix offeringOrFix = offeringsOrFixes[i];
			License[] licensesForOfferingOrFix = LicenseFactory.getInstance().findLicenseTextFor(offeringOrFix);
			if (licensesForOfferingOrFix.length > 0) {
				licenseList.addAll(Arrays.asList(licensesForOfferingOrFix));
			}
		}
		return (License[]) licenseList.toArray(new License[licenseList.size()]);
	}

	/**
	 * getLicenses returns this array as given; licenses passed later to addLicenses join the tree
	 * but not this array.
	 */
	public LicensePageData(License[] lics) {
		assert (lics != null);
		this.licenses = lics;
		this.nameGroupMap = new HashMap();
		licenseToNodeMap = new HashMap();
		addLicenses(lics);
	}

	/**
	 * @return Boolean, null if unset, otherwise whether the license was accepted or declined
	 */
	public Boolean isAccepted() {
		return accepted;
	}

	/**
	 * @param accept null to unset, otherwise license state
	 */
	public void setAccepted(Boolean accept) {
		accepted = accept;
	}

	public License[] getLicenses() {
		return licenses;
	}

	public boolean hasLicenses() {
		if (licenses.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void addLicenses(License[] lics) {
		generateLicenseTreeNodes(lics);
	}

	public Collection<IGroupingNode> getRootNodes() {
		return nameGroupMap.values();
	}

	public ILicenseNode getLicenseNode(License license) {
		return licenseToNodeMap.get(license);
	}

	/**
	 * Grouping nodes rank 0, primary licenses 1, other licenses 2 and any other object 3.
	 */
	public static int sortRanking(Object element) {
		if (element instanceof IGroupingNode) {
			return 0;
		}

		if (element instanceof ILicenseNode) {
			ILicenseNode licenseNode = (ILicenseNode) element;
			if (licenseNode.getLicense().isPrimary()) {
				return 1;
			}

			return 2;
		}

		return 3;
	}

	/**
	 * A root node is created on first use of a grouping name and reused afterwards; a license with
	 * grouping "A" and subgroups ["B", "C"] ends up under A, then B, then C.
	 */
	private void generateLicenseTreeNodes(License[] lics) {

		for (int i = 0; i < lics.length; i++) {
			String groupName = lics[i].getGrouping();
			GroupingNode groupNode = (GroupingNode) nameGroupMap.get(groupName);
			if (groupNode == null) {
				// new grouping node
				groupNode = new GroupingNode(groupName);
				nameGroupMap.put(groupName, groupNode);
			}

			// build up the tree with all the children based on the
			// subgroups.
			generateNodes(groupNode, new ArrayList(lics[i].getSubGroups()), lics[i]);
		}
	}

	/**
	 * Recursive: takes the first subgroup name, finds or creates a child with that name, then
	 * recurses on the rest; a null or empty list attaches the license here. Two licenses with path
	 * A/["B"] therefore share one B node.
	 */
	private void generateNodes(GroupingNode parentNode, List subGroups, License license) {
		if ((subGroups == null) || subGroups.isEmpty()) {
			// we're at the end of the subgroup, add the license
			LicenseNode licNode = new LicenseNode(license);
			parentNode.addLicense(licNode);
			licenseToNodeMap.put(license, licNode);
			return;
		}

		String subGroupName = (String) subGroups.get(0);

		// need to see if the group parent node already has a grouping, if
		// so, we want to join.
		List existingSubGroups = parentNode.getSubGroups();
		GroupingNode subGroupNode = getSubGroupNode(existingSubGroups, subGroupName);

		if (subGroupNode == null) {
			// didn't find a node, create one
			subGroupNode = new GroupingNode(subGroupName);
			parentNode.addSubGroup(subGroupNode);
		}

		subGroups.remove(0);
		generateNodes(subGroupNode, subGroups, license);
	}

	/**
	 * Linear search by name; returns the first matching subgroup, or null when none matches or the
	 * list is empty.
	 */
	private GroupingNode getSubGroupNode(List subGroups, String subGroupName) {
		GroupingNode node = null;

		if ((subGroups == null) || subGroups.isEmpty()) {
			return node;
		}

		for (int i = 0; i < subGroups.size(); i++) {
			GroupingNode subGroupNode = (GroupingNode) subGroups.get(i);
			if (subGroupNode.toString().equals(subGroupName)) {
				node = subGroupNode;
				return node;
			}
		}
		return node;
	}

	/**
	 * Shared array returned by getLanguageChoices, so every English-only license gives the same
	 * instance.
	 */
	private final static String[] EnglishOnlySelection = new String[] { English };

	public static interface IGroupingNode {
		public IGroupingNode getParentNode();

		public Collection<IGroupingNode> getSubGroups();

		public ILicenseNode[] getLicenses();
	}

	public static interface ILicenseNode {
		public IGroupingNode getParentNode();

		public License getLicense();
	}

	public static class LanguageChoicesForLicense {

		private String englishLicenseText;
		private String nonEnglishLicenseText;

		private LanguageChoicesForLicense(String englishLicenseText) {
			this.englishLicenseText = englishLicenseText;
		}

		private LanguageChoicesForLicense(String englishLicenseText, String localizedLicenseText) {
			this(englishLicenseText);
			nonEnglishLicenseText = localizedLicenseText;
		}

		public static LanguageChoicesForLicense create(License license) throws IOException {
			// The English text is read for plain "en" and the localized text for the default
			// locale; either read may throw IOException.
			String englishLicenseText = license.getLicenseText(new Locale("en")); //$NON-NLS-1$
			String localizedLicenseText = license.getLicenseText(Locale.getDefault());
			// If both reads return the same string, the object holds English only and
			// getLanguageChoices returns {"English"}.
			if (localizedLicenseText != null && localizedLicenseText.length() != 0 &&
					!localizedLicenseText.equals(englishLicenseText)) {
				return new LanguageChoicesForLicense(englishLicenseText, localizedLicenseText);
			}

			return new LanguageChoicesForLicense(englishLicenseText);
		}

		public boolean hasEnglishLicenseText() {
			if (englishLicenseText != null && englishLicenseText.length() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public boolean hasNonEnglishLicenseText() {
			if (nonEnglishLicenseText != null && nonEnglishLicenseText.length() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public boolean hasOnlyEnglishLicenseText() {
			return !hasNonEnglishLicenseText();
		}

		public String getEnglishLicenseText() {
			return englishLicenseText;
		}

		public String getNonEnglishLicenseText() {
			return nonEnglishLicenseText;
		}

		public String[] getLanguageChoices() {
			if (!hasNonEnglishLicenseText()) {
				// only English text available
				return EnglishOnlySelection;
			}
			return LicensePageData.getBiLangSelection();
		}

		public String getEnglishLanguageName() {
			String[] choices = getLanguageChoices();
			int i = LicensePageData.getEnglishIndex(choices);
			if (i == -1) {
				return null;
			}
			return choices[i];
		}

		/**
		 * Returns null when only English is available, because the choices then hold just
		 * "English".
		 */
		public String getNonEnglishLanguageName() {
			String[] choices = getLanguageChoices();
			int i = LicensePageData.getNonEnglishIndex(choices);
			if (i == -1) {
				return null;
			}
			return choices[i];
		}

		/**
		 * A false choice returns the localized text, which is null when only English exists.
		 */
		public String getLicenseText(LanguageChoice languageChoice) {
			return languageChoice.isEnglish() ? englishLicenseText : nonEnglishLicenseText;
		}

	}
}
