/*
 * Groups the marker types for table-of-contents elements whose content lives in a file of its own,
 * named by a relative reference.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

/**
 * Elements of a table of contents that stand for content kept in another file.
 */
public class ElementHolder {

	/**
	 * An element naming, by a path relative to the table of contents, the file holding its content.
	 */
	public interface IHasHREF {
		public String getHREF();
	}
}
