/*
 * Holds the reasons a download ended early as a bit mask of independent flags, so one exception
 * can carry several reasons at once. The reasons are checked at construction and can be tested or
 * rendered as text.
 */
package com.ibm.cic.common.downloads;

public class DownloadPrematureEOFException extends DownloadException {
    /**
     * The flags are distinct single bits (1, 2, 4), so callers combine them with '|'.
     */
    public static final int REASON_PREMATURE_VS_ACTUAL_SIZE = 1;
    public static final int REASON_PREMATURE_VS_REQUESTED_SIZE = 2;
    public static final int REASON_EOF_MAYBE_BEFORE_REQUESTED_START = 4;

    private final int reasons;
    
	public DownloadPrematureEOFException(int reasons, Exception cause) {
		super(cause);
		this.reasons = reasons;
        validateReasons();
	}

	public DownloadPrematureEOFException(int reasons, String msg, Exception cause) {
		super(msg, cause);
		this.reasons = reasons;
        validateReasons();
	}
	
    /**
     * Matches on any overlap, not all: reasons 5 tested with flags 6 gives 5 & 6 = 4, so the
     * result is true.
     */
    private static boolean reasons(int reasons, int reasonFlags) {
        if ((reasons & reasonFlags) != 0) { 
            return true;
        }
        return false;
    }
    
    /**
     * Names are appended in a fixed order (REQUESTED, then EOF_MAYBE, then ACTUAL) regardless of
     * bit value, joined by '|'. Reasons 5 yields
     * "EOF_MAYBE_BEFORE_REQUESTED_START|PREMATURE_VS_ACTUAL", and 0 yields an empty string.
     */
    public static String reasonsAsString(int reasons) {
        StringBuffer sb = new StringBuffer();
        if (reasons(reasons, REASON_PREMATURE_VS_REQUESTED_SIZE)) {
            sb.append("PREMATURE_VS_REQUESTED");//$NON-NLS-1$
        }
        if (reasons(reasons, REASON_EOF_MAYBE_BEFORE_REQUESTED_START)) {
            if (sb.length() > 0) {
                sb.append('|');//$NON-NLS-1$
            }
            sb.append("EOF_MAYBE_BEFORE_REQUESTED_START");//$NON-NLS-1$
        }
        if (reasons(reasons, REASON_PREMATURE_VS_ACTUAL_SIZE)) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append("PREMATURE_VS_ACTUAL");//$NON-NLS-1$
        }
        return sb.toString();
    }
    
    private void validateReasons() {
        final int ALL_REASONS = REASON_PREMATURE_VS_ACTUAL_SIZE | REASON_PREMATURE_VS_REQUESTED_SIZE | REASON_EOF_MAYBE_BEFORE_REQUESTED_START;
        // Requires at least one known flag in the mask; the check runs only when JVM assertions
        // are enabled.
        assert reasons(ALL_REASONS);
    }

    public boolean reasons(int reasonFlags) {
        return reasons(reasons, reasonFlags);
    }
    

    public int getReasons() {
        return reasons;
    }
}
