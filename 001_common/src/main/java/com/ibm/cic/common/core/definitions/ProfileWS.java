/*
 * Lists the window-system names cocoa, gtk, motif and win32. It exposes them as one unmodifiable
 * set, built once in declaration order.
 */
package com.ibm.cic.common.core.definitions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProfileWS {

	public static final String COCOA = "cocoa"; //$NON-NLS-1$
	public static final String GTK = "gtk"; //$NON-NLS-1$
	public static final String MOTIF = "motif"; //$NON-NLS-1$
	public static final String WIN32 = "win32"; //$NON-NLS-1$

	private static final Set<String> windowSystems;
	static {
		LinkedHashSet<String> systems = new LinkedHashSet<String>();
		systems.add(COCOA);
		systems.add(GTK);
		systems.add(MOTIF);
		systems.add(WIN32);
		windowSystems = Collections.unmodifiableSet(systems);
	}

	/**
	 * Every call returns the same set instance, and callers cannot modify it.
	 */
	public static Set<String> getWindowSystems() {
		return windowSystems;
	}

}
