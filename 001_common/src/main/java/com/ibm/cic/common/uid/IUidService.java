package com.ibm.cic.common.uid;

/**
 * Finds the unique id (uid) of a message text, from the <code>uid.xml</code> files of the uid
 * bundles. Registered as an OSGi service by the plug-in.
 */
public interface IUidService {

	/**
	 * @param message message text
	 * @return the uid of the message, or null if none is known
	 */
	String getUid(String message);

	/**
	 * @param location symbolic location of the message, e.g. the name of the class that gives it;
	 *            the uid bundles of its packages are searched
	 * @param message message text
	 * @return the uid of the message, or null if none is known
	 */
	String getUid(String location, String message);
}
