package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.icu.util.StringTokenizer;

public class HttpRangeUtil {

	private static final String BYTES_LITERAL = "bytes"; //$NON-NLS-1$
	
	public static String getHttpRangeRequestHeaderValue(ByteRange byteRange) {
		StringBuffer sb = new StringBuffer(50);
		
		sb.append(BYTES_LITERAL);
		sb.append('=');
		sb.append(byteRange.getStart());
		sb.append('-');

		if (byteRange.hasSpecifiedEnd()) {
			// Example: ByteRange start 0, end 100 yields "bytes=0-99"; without an end, "bytes=0-"
			// requests everything from start.
			sb.append(byteRange.getEnd() - 1); // header end is inclusive, ByteRange end is not
		}

		return sb.toString();
	}
	
	public static class ByteContentRange {
		private long firstBytePos; 				// -1 means needs to be interpreted as * meaning
	 										//      all entity length unknown.
		private long lastBytePos;  				// -1 means needs to be interpreted as * meaning
		 									// 		all entity length unknown.
		private long instanceLength;  	 		// -1 means needs to be interpreted as * meaning
		 									// 		length of entity is unknown.
	 
		public ByteContentRange() {
			// -2 marks "not parsed yet" and prints as '?' in toString, separate from -1, which
			// prints as '*'.
			firstBytePos = -2;
			lastBytePos = -2;
			instanceLength = -2;
		}

		public void setFirstBytePos(long firstBytePos) {
			this.firstBytePos = firstBytePos;
		}

		public void setLastBytePos(long lastBytePos) {
			this.lastBytePos = lastBytePos;
		}

		public void setInstanceLength(long instanceLength) {
			this.instanceLength = instanceLength;
		}
		
		public long getFirstBytePos() {
			return firstBytePos;
		}
		
		public long getLastBytePos() {
			return lastBytePos;
		}
		
		/**
		 * Inclusive bounds: 0-1 gives size 2. Meaningless when either position is -1 or -2.
		 */
		public long getRangeSize() {
			return lastBytePos - firstBytePos + 1;
		}

		public long getInstanceLength() {
			return instanceLength;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer(50);
			
			sb.append(BYTES_LITERAL);
			sb.append(' ');
			
			if (firstBytePos == -1 && lastBytePos == -1) {
				sb.append('*');
			}
			else {
				append(sb, firstBytePos);
				sb.append('-');
				append(sb, lastBytePos);
			}
			sb.append('/');
			
			append(sb, instanceLength);
			
			return sb.toString();
		}
		
		private static void append(StringBuffer sb, long value) {
			if (value == -1)
				sb.append('*');
			else if (value == -2)
				sb.append('?');
			else
				sb.append(value);
			
		}
	}
	
	public static ByteRange convertContentRangeToByteRange(ByteContentRange cr) {
		
		// Consider a file that is 2 bytes long.  The first byte occurs at 0 and last at 1 as 
		// zero base offsets.
		
		// if a server says they are providing "0-1/2" then we are being told that the 
		// first byte is 0. (1st byte) and that the last byte is 1 (2nd byte).
		// If a server says they are providing "1-1/2" then we are being told that the
		// first byte is 1 (2nd byte) and that the last byte is 1 (2nd byte).
		// If a server says they are providing "0-0/2" then we are being told that the 
		// first byte is 0. (1st byte) and that the last byte is 0 (1st byte).
		// 
		// For our needs, we set the ByteRange.end to be non inclusive, one past the 
		// last byte.
		if (cr.getRangeSize() == cr.getInstanceLength()) {
			return ByteRange.remainingRange(cr.getFirstBytePos(), 1 + cr.getLastBytePos());
		}
		else {
			return ByteRange.range(cr.getFirstBytePos(), 1 + cr.getLastBytePos());
		}
	}
	
	
	/**
	 * parse the content range spec and fill a ByteContentRange instance.
	 * 
	 * @param contentRangeSpec the value of a Content-Range header, starting with "bytes". May be <code>null</code>
	 * @return the parsed range, or <code>null</code> if the spec is <code>null</code>, blank or not a bytes range
	 * @throws IllegalArgumentException if parsing fails
	 */
	public static ByteContentRange parseByteContentRange(String contentRangeSpec) {
		if (contentRangeSpec == null)
			return null;
		
		// Spaces around '-' and '/' let "0-1/2" and "0 - 1 / 2" tokenize alike; then all
		// whitespace runs are collapsed to single spaces.
		String s = surroundDelimitersWithSpace("-/", contentRangeSpec); //$NON-NLS-1$
		String lwsDelim = " \t\r\n"; //$NON-NLS-1$
		s = subTokenSpacingToSingleSpace(new StringTokenizer(s, lwsDelim), 
										contentRangeSpec);

		StringTokenizer tok = new StringTokenizer(s, " "); //$NON-NLS-1$
		String token;

		// no tokens: the spec was only whitespace
		if (!tok.hasMoreTokens())
			return null;
		
		
		token = tok.nextToken();
		// The unit is compared case-insensitively; any other unit yields null, not an exception.
		if (!token.equalsIgnoreCase(BYTES_LITERAL))
			return null;

		ByteContentRange bcr = new ByteContentRange();

		
		token = nextToken(contentRangeSpec, bcr, tok);
		
		// "*" for the range sets both positions to -1; no '-' token is expected after it.
		if (token.length() == 1 && token.charAt(0) == '*') {
			bcr.setFirstBytePos(-1);
			bcr.setLastBytePos(-1);
		} else{
			parseSpecificBytesRangeSpec(contentRangeSpec, bcr, tok, token);
		}

		eatChar(contentRangeSpec, bcr, tok, '/');
		
		token = nextToken(contentRangeSpec, bcr, tok);
		if (token.length() == 1 && token.charAt(0) == '*') {
			bcr.setInstanceLength(-1);
		}
		else {
			bcr.setInstanceLength(parseLong(contentRangeSpec, bcr, token));
		}

		// Trailing tokens after the instance length are rejected, so "bytes 0-1/2 x" fails.
		if (tok.hasMoreTokens()) {
			String msg = NLS.bind(Messages.HttpRangeUtil_cantParseExtraCharacters, contentRangeSpec);
			throw new IllegalArgumentException(msg);
		}
		
		return bcr;
	}

	public static ByteContentRange getNonRequiredContentRange(String urlString, String contentRangeResponse) {
		ByteContentRange contentRange = null;
		
		try {
			contentRange = HttpRangeUtil.parseByteContentRange(contentRangeResponse);
		}
		catch (IllegalArgumentException e) {
			String msg = getContentRangeResponseHeaderBadMessage(urlString, e);

			// the range is not required, so a bad header is only logged
			DownloadTrace.traceHappy.getLog().error(msg);
		}
	
		return contentRange;
	}

	public static ByteContentRange getRequiredContentRange(String urlString, String contentRangeResponse) throws DownloadProtocolException {
		ByteContentRange contentRange;
		
		try {
			contentRange = HttpRangeUtil.parseByteContentRange(contentRangeResponse);
		}
		catch (IllegalArgumentException e) {
			String msg = getContentRangeResponseHeaderBadMessage(urlString, e);
			throw new DownloadProtocolException(msg, e);
		}
		
		// Both a missing header and a non-bytes unit arrive here as null.
		if (contentRange == null) {
			String msg = getContentRangeResponseHeaderMissingMessage(urlString);
			throw new DownloadProtocolException(msg, null);
		}
		return contentRange;
	}
	
	public static String getContentRangeNotSatisfiableMsg(String urlString,
			ByteRange requestedRange, long actualSize) {
		String msg;

		// -1 means the actual size is unknown and picks the message without a size.
		if (actualSize != -1)
			msg = NLS.bind(Messages.HttpRangeUtil_contentRangeNotSatisfiable, new Object[] { urlString, requestedRange,
					Long.valueOf(actualSize) });
		else
			msg = NLS.bind(Messages.HttpRangeUtil_contentRangeNotSatisfiableUnknownActualSize, urlString, requestedRange);
		
		return msg;
	}

	
	private static String getContentRangeResponseHeaderBadMessage(
			String urlString, IllegalArgumentException e) {
		String msg;
		msg = NLS.bind(Messages.HttpRangeUtil_badContentRangeResponseHeader,
				urlString, e);
		return msg;
	}

	private static String getContentRangeResponseHeaderMissingMessage(String urlString) {
		String msg;
		msg = NLS.bind(Messages.HttpRangeUtil_missingContentRangeResponseHeader, urlString);
		return msg;
	}
	
	private static void parseSpecificBytesRangeSpec(String contentRangeSpec,
			ByteContentRange bcr, StringTokenizer tok, String token) {
		bcr.setFirstBytePos(parseLong(contentRangeSpec, bcr, token));
		eatChar(contentRangeSpec, bcr, tok, '-');
		token = nextToken(contentRangeSpec, bcr, tok);
		bcr.setLastBytePos(parseLong(contentRangeSpec, bcr, token));
	}

	private static String nextToken(String contentRangeSpec, ByteContentRange bcr, StringTokenizer tok) {
		if (! tok.hasMoreTokens())
			cantParse(contentRangeSpec, bcr);
		String token = tok.nextToken();
		return token;
	}

	private static void eatChar(String contentRangeSpec, ByteContentRange bcr, StringTokenizer tok, char c) {
		if (! tok.hasMoreTokens())
			cantParse(contentRangeSpec, bcr);
		String token = tok.nextToken();
		if (token.length() != 1 || token.charAt(0) != c)
			cantParse(contentRangeSpec, bcr);
	}
	
	private static void cantParse(String contentRangeSpec, ByteContentRange bcr) {
		String msg = NLS.bind(Messages.HttpRangeUtil_cantParse, contentRangeSpec, bcr);
		throw new IllegalArgumentException(msg);
	}
	
	/**
	 * Accepts negative numbers such as "-5"; no range or ordering checks are made on the parsed
	 * values.
	 */
	private static long parseLong(String contentRangeSpec, ByteContentRange bcr, String token) {
		try {
			return Long.parseLong(token);
		}
		catch (IllegalArgumentException e) {
			String msg = NLS.bind(Messages.HttpRangeUtil_cantParse, contentRangeSpec, bcr);
			IllegalArgumentException newException = new IllegalArgumentException(msg);
			newException.initCause(e);
			throw newException;
		}
	}

	private static String subTokenSpacingToSingleSpace(StringTokenizer tok, String s) {
		StringBuffer sb = new StringBuffer(s.length());
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			sb.append(token);
			sb.append(' ');
		}
		return sb.toString();
	}
	
	private static String surroundDelimitersWithSpace(String delims, String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ) {
			char c = s.charAt(i);
			boolean isDelim = false;
			for (int j =0; j < delims.length(); j++) {
				char d = delims.charAt(j);
				if (d == c) {
					sb.append(' ');
					sb.append(c);
					sb.append(' ');
					isDelim = true;
					break;
				}
			}
			if (!isDelim)
				sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
