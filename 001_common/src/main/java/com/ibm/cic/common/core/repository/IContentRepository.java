package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A repository that holds one content element (an offering, fix, assembly, shareable unit,
 * fragment or installable unit) in its own file, with what belongs to it.
 */
public interface IContentRepository extends IRepository {

	/**
	 * @return the content element held by this repository, or null if it holds none
	 */
	public IContent getElement();

	/**
	 * Writes the given element back into this repository.
	 */
	public IStatus saveElement(IContent element) throws IOException;

	/**
	 * @return the size and digests of the file holding the element, or null if unknown
	 */
	public IContentInfo getElementContentInfo();

	/**
	 * @return the size and digests of the other files of this repository, by file name
	 */
	public HashMap<String, IContentInfo> getSecondaryContentInfoMap();

	/**
	 * Copies what the given content repository holds besides its element (the children of an
	 * offering or a fix, NLS files) into this repository.
	 */
	public IStatus copyFrom(IContentRepository source, IProgressMonitor monitor);

	/**
	 * Replaces the translatable strings of the given content, taken from this repository, with the
	 * strings of the current locale.
	 */
	public void performNLSupdate(IContent content);
}
