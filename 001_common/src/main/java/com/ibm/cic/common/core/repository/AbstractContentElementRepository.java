/*
 * Base for content repositories that hold a single content element, built on the file-based
 * repository. Creation runs the parent's creation first and, only if that succeeds, passes the
 * IContent attached to the repository info under REPOSITORY_ELEMENT to the subclass's
 * doAddElement. saveElement and addContent wrap subclass hooks and publish a change or add event
 * only when the hook reports success or returns content. Queries for fixes, offerings and updates
 * yield empty lists, and linking update offerings is unsupported.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentAddRemove;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventContentElementChanged;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

/**
 * A base class for content repositories containing one piece of content
 */
public abstract class AbstractContentElementRepository extends AbstractFileBasedRepository implements IContentRepository {

	/**
	 * Key in Properties used to attach a IContent to createRepository
	 */
	public static final String REPOSITORY_ELEMENT = "RepositoryElement"; //$NON-NLS-1$

	protected AbstractContentElementRepository(String type, String version) {
		super(type, version);
	}

	protected abstract IStatus doAddElement(IContent newValue) throws IOException;

	protected IStatus doCreateRepository() {		
		IStatus return_value = super.doCreateRepository();
		if (return_value.isOK()){
			//If there is a IContent Attached to it then we add it.
			try {
				// The property is cast without a null check, so a repository info with no attached
				// element passes null to doAddElement; the subclass decides what that means.
				return_value = doAddElement((IContent) getRepositoryInfo().getProperty(REPOSITORY_ELEMENT));
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure while adding the element replaces the parent's OK status with the
				// create-repository error, with the exception attached.
				return_value = RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY;
				((RepositoryStatus) return_value).setException(e);
			}
		}
		return return_value;
	}

	protected abstract IStatus doSaveElement(IContent newValue) throws IOException;

	public IStatus saveElement(IContent element) throws IOException {
		IStatus return_value = doSaveElement(element);
		if (return_value.isOK() ) {
			// The event carries the element as read back through getElement after the save, not
			// the argument, and is skipped when getElement returns null.
			IContent modifiedElement = getElement();
			if (modifiedElement != null) {
				publishEvent(new RepositoryEventContentElementChanged(this,modifiedElement));
			}
		}
		return return_value;
	}

	public abstract IContent getElement();

	public IContentInfo getElementContentInfo() {
		return null;
	}
	
	protected abstract IContent doAddContent(IContent newValue, IRepository originRepository) throws IOException;
	
	public IContent addContent(IContent content) throws IOException {
		IContent return_value = null;
		// Null content, or a closed or read-only repository, gives null without calling the hook;
		// the content's own repository is passed as the origin.
		if (content != null && isOpen() && isWritable()) {
			return_value = doAddContent( content, content.getRepository());
			if (return_value != null){
				this.publishEvent(new RepositoryEventContentAddRemove(this,return_value,true));				
			}
		}

		return return_value;
	}

	public List getAllFixes(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}

	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}

	public List getAllUpdates(boolean includeUnavailable, IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		return Collections.EMPTY_LIST;
	}
	public IStatus setUpdateOffering(IOffering updateOffering, IOffering baseOffering){
		throw new UnsupportedOperationException();
	}
	public IStatus unsetUpdateOffering(IOffering updateOffering){
		throw new UnsupportedOperationException();
	}

}
