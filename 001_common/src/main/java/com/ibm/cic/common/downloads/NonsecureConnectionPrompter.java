/*
 * Holds the single prompter that NonsecureConnectionManager asks about failing certificates; it
 * stays null until setPrompter is called.
 */
package com.ibm.cic.common.downloads;

public class NonsecureConnectionPrompter {
	public static final NonsecureConnectionPrompter INSTANCE = new NonsecureConnectionPrompter();

	private INonsecureConnectionPrompter prompter = null;
	
	private NonsecureConnectionPrompter() {
	}
	
	public INonsecureConnectionPrompter getPrompter() {
		return prompter;
	}

	public void setPrompter(INonsecureConnectionPrompter prompter) {
		this.prompter = prompter;
	}

	
}
