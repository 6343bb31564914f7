package com.ibm.cic.common.logging.parser;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the log parser, filled from <code>messages.properties</code> in this package.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cic.common.logging.parser.messages"; //$NON-NLS-1$

	public static String CicLogParser_error_parsing_log_record;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
