/*
 * Holds the state of a console prompt asking for a disk change: the application name, the prompt,
 * an editable location, and a result status that stays null until someone sets it.
 */
package com.ibm.cic.common.core.console.shared.manager;

import com.ibm.cic.common.core.console.manager.IConDataCtxt;

import org.eclipse.core.runtime.IStatus;

public class ConDiskChangePromptManager implements IConDataCtxt {

	private String application;
	private DiskChangePrompt prompt;
	/**
	 * Editable location, initialized from the prompt's root directory.
	 */
	private String location;
	private IStatus resultStatus;
	
	public ConDiskChangePromptManager(String application, DiskChangePrompt prompt) {
		this.application = application;
		this.prompt = prompt;
		// The location starts as the trimmed text of the prompt's root directory, so the prompt
		// must not be null.
		this.location = prompt.rootDir.toString().trim();
	}

	/**
	 * Only an exact class match returns this object; asking for a superclass or interface, even
	 * IConDataCtxt, gives null.
	 */
	@Override
	public <T extends IConDataCtxt> T getAdapter(Class<T> c) {
		if (getClass().equals(c)) {
			return (T) this;
		} else {
			return null;
		}
	}

	@Override
	public void dispose() {
	}

	public String getApplication() {
		return application;
	}

	public DiskChangePrompt getPrompt() {
		return prompt;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public IStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(IStatus resultStatus) {
		this.resultStatus = resultStatus;
	}

}
