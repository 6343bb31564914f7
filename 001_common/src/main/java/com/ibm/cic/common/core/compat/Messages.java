/*
 * Keeps the texts of the compatibility map and its parser, filled once through Statuses.ST when
 * the class initializes. The keys fall into two groups, one for the parser and one for the map.
 */
package com.ibm.cic.common.core.compat;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

/**
 * Message fields are filled by name from the bundle at class load; renaming a field means renaming
 * its key.
 */
public final class Messages extends NLS {

	/**
	 * Base name of the bundle in this package that holds the keys below.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.compat.messages"; //$NON-NLS-1$

	public static String CompatMapParser_Conflicting_Version_Ranges;
	public static String CompatMapParser_Empty_Version_Range;
	public static String CompatMapParser_Error_Parsing;
	public static String CompatMapParser_Incompatible_Version;
	public static String CompatMapParser_Inconsistent_IsBase;
	public static String CompatMapParser_Invalid_Version_Range;
	public static String CompatMapParser_One_Information_Allowed;
	public static String CompatMapParser_Version_Range_Bounds;

	public static String CompatMap_For_Dependent_Offering;
	public static String CompatMap_For_Feature;
	public static String CompatMap_For_Offering;
	public static String CompatMap_Inconsistent_Information;
	public static String CompatMap_Inconsistent_IsBase;
	public static String CompatMap_Inconsistent_IsExtension;
	public static String CompatMap_Inconsistent_Something;

	static {
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * With this constructor private and the class final, no code can make an instance or a
	 * subclass; only the static fields are used.
	 */
	private Messages() {
	}

}
