/*
 * Holds the localized texts of the downloads package as public static String fields, one per
 * message, grouped by the class that reports them. The static block passes the bundle base name
 * and this class to Statuses.ST.initializeMessages. The block runs when the class is initialized,
 * so that call has finished before other code can read any of the fields. Following the NLS
 * convention this class extends, each field name is also its lookup key.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle that the static block below loads the texts from.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.internal.downloads.messages"; //$NON-NLS-1$
	
	/**
	 * Renaming any of these fields changes the key being looked up, so the field names and the
	 * bundle keys have to be changed together.
	 */
	public static String DownloadHandlerRequest_Exists; 
	public static String DownloadHandlerRequest_OpenStream;
	public static String DownloadHandlerRequest_OpenStreamForRange;
	public static String DownloadHandlerRequest_DownloadWithSize;
	public static String DownloadHandlerRequest_Download;
	public static String DownloadHandlerRequest_QueryContentInfo;
	
	public static String DownloadLiveSupplementaryReporter_logHeadExplanation;
	public static String DownloadLiveSupplementaryReporter_reportException;
	/**
	 * Names with a $ suffix are separate keys that sit beside the base key they follow; keep them
	 * exactly as spelled.
	 */
	public static String DownloadLiveSupplementaryReporter_reportException$uid;
	public static String DownloadLiveSupplementaryReporter_link;
	public static String DownloadLiveSupplementaryReporter_link$uid;
	public static String DownloadLiveSupplementaryReporter_reportSocketException; 
	public static String DownloadLiveSupplementaryReporter_reportSocketException$uid; 
	public static String DownloadLiveSupplementaryReporter_reportSocketConnectException; 
	public static String DownloadLiveSupplementaryReporter_reportSocketConnectException$uid; 
	
	public static String HttpRangeUtil_badContentRangeResponseHeader;
	public static String HttpRangeUtil_missingContentRangeResponseHeader;
	public static String HttpRangeUtil_cantParse;
	public static String HttpRangeUtil_cantParseExtraCharacters;
	public static String HttpRangeUtil_contentRangeNotSatisfiable;
	public static String HttpRangeUtil_contentRangeNotSatisfiableUnknownActualSize;
	
	public static String ByteRangeMonitorInputStream_startBeyondActualSize; 
	public static String ByteRangeMonitorInputStream_requestedSizeConflictsWithActualSize;  
	public static String ByteRangeMonitorInputStream_requestedEndBeyondActualSize;  
	public static String ByteRangeMonitorInputStream_prematureEOF; 
	public static String ByteRangeMonitorInputStream_prematureEOFUnknownActualSize; 
	public static String ByteRangeMonitorInputStream_moreBytesRetrievedThanRequested;
	
	public static String DownloadHandlerUtil_openFileOutputStreamFailed; 
	public static String DownloadHandlerUtil_moreBytesDownloadedThanExpected;
	public static String DownloadHandlerUtil_failedToDeleteInProgressFile;
	public static String DownloadHandlerUtil_failedToDeleteInProgressFileAfterFullRangeInsteadOfPartialRange;
	public static String DownloadHandlerUtil_infoServerProvidedFullResourceInsteadOfPartialRange;

	public static String CicX509ThrustManager_invalidCertificateHostname;
	public static String CicX509ThrustManager_certificateIsMissingHostname;
	public static String CicX509ThrustManager_errorParsingCertificate;
	public static String CicX509ThrustManager_hostnameNotSet;
	public static String CicX509ThrustManager_hostnameNotSet$uid; 
	public static String CicX509ThrustManager_hostnameNotSet$explanation; 
	public static String CicX509ThrustManager_hostnameNotSet$useraction; 

	static {
		// Runs once, when the class is initialized; until then every field above is null.
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
