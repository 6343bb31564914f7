/*
 * Builds HTTP Range request header values from a ByteRange and parses Content-Range response
 * values into a ByteContentRange, whose fields use -1 for '*' and -2 for not yet set. Parsing
 * first pads '-' and '/' with spaces and collapses whitespace, then reads tokens in order: the
 * "bytes" unit, then either '*' or first '-' last, then '/' and the instance length. The private
 * helpers throw IllegalArgumentException at the first token that does not fit.
 * getRequiredContentRange and getNonRequiredContentRange wrap the parser, turning failures into a
 * DownloadProtocolException or a logged error. The code treats a ByteRange end as one past the
 * last byte, while header positions are inclusive, so conversions shift by one.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.DownloadProtocolException;
import com.ibm.cic.common.downloads.DownloadTrace;
import com.ibm.icu.util.StringTokenizer;

import org.eclipse.osgi.util.NLS;

/**
 * Utilities to parse and generate HTTP 'Range' headers and responses.
 * 
 */

public class HttpRangeUtil {
	
	/**
	 * Unit name that starts every generated value, and the first token the parser expects,
	 * compared case-insensitively.
	 */
	private static final String BYTES_LITERAL = "bytes";
	
	/**
	 * Yields "bytes=start-" or "bytes=start-last". Example: start 100 and end 200 give
	 * "bytes=100-199". Without a specified end, the value is "bytes=100-", which is open to the
	 * end of the resource.
	 */
	public static String getHttpRangeRequestHeaderValue(ByteRange byteRange) {
		StringBuffer sb = new StringBuffer(50);
		sb.append(BYTES_LITERAL);
		sb.append('=');
		sb.append(byteRange.getStart());
		sb.append('-');
		
		if (byteRange.hasSpecifiedEnd()) {
			// Header positions are inclusive, so the exclusive end is decremented by one.
			sb.append(byteRange.getEnd() - 1);
		}
		
		return sb.toString();
	}
	
	/**
	 * Represents the value of a content-range header.
	 */
	public static class ByteContentRange {
		private long firstBytePos = -2;			/* -1 is used if '*' was specified */
		private long lastBytePos  = -2;
		/**
		 * Set to -1 when the header gives '*' as the total length.
		 */
		private long instanceLength = -2;
		
		/**
		 * Constructor
		 */
		public ByteContentRange() {
		}
		
		/**
		 * Set the first byte position.
		 * 
		 * @param firstBytePos
		 */
		public void setFirstBytePos(long firstBytePos) {
			this.firstBytePos = firstBytePos;
		}
		
		/**
		 * Set the last byte position.
		 * 
		 * @param lastBytePos
		 */
		public void setLastBytePos(long lastBytePos) {
			this.lastBytePos = lastBytePos;
		}
		
		/**
		 * Set the instance length.
		 * 
		 * @param instanceLength
		 */
		public void setInstanceLength(long instanceLength) {
			this.instanceLength = instanceLength;
		}
		
		public long getFirstBytePos() {
			return this.firstBytePos;
		}
		
		public long getLastBytePos() {
			return this.lastBytePos;
		}
		
		/**
		 * Positions are inclusive, hence the +1: first 0 and last 499 give 500. With the '*'
		 * sentinels, both -1, it yields 1.
		 */
		public long getRangeSize() {
			return (this.lastBytePos - this.firstBytePos + 1);
		}
		
		public long getInstanceLength() {
			return this.instanceLength;
		}
		
		/**
		 * Generates a human-readable string representation of this instance.
		 * Format: 	bytes firstBytePos - lastBytePos / instanceLength
		 * 
		 * 			-1 => '*'
		 * 			-2 => '?'
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer(50);
			sb.append(BYTES_LITERAL);
			sb.append(' ');
			// A single '*' is printed only when both positions are -1. Otherwise each value goes
			// through append, so an unset field shows as '?'.
			if (this.firstBytePos == -1 && this.lastBytePos == -1) {
				sb.append('*');
			} else {
				append(sb, this.firstBytePos);
				sb.append('-');
				append(sb, this.lastBytePos);
			}
			sb.append('/');
			append(sb, this.instanceLength);
			
			return sb.toString();
		}
		
		private static void append(StringBuffer sb, long value) {
			if (value == -1) {
				sb.append('*');
			} else if (value == -2) {
				sb.append('?');
			} else {
				sb.append(value);
			}
		}
	}
	
	/**
	 * Convert a content-range header into ByteRange.  If the content-range
	 * specifies a range that is the entire file, then a ByteRange.remainingRange()
	 * is created.  Otherwise, a ByteRange.range() is created.
	 * 
	 * @param cr
	 * @return
	 */
	public static ByteRange convertContentRangeToByteRange(ByteContentRange cr) {
		// Equal size and instance length means the response covers the whole resource. "bytes
		// 0-999/1000" has size 1000, so it calls remainingRange(0, 1000). "bytes 0-499/1000" calls
		// range(0, 500).
		if (cr.getRangeSize() == cr.getInstanceLength()) {
			// The +1 turns the inclusive last position into the exclusive end used by ByteRange.
			return ByteRange.remainingRange(cr.getFirstBytePos(), cr.getLastBytePos() + 1);
		} else {
			return ByteRange.range(cr.getFirstBytePos(), cr.getLastBytePos() + 1);
		}
	}
	
	/**
	 * Throws an exception if the content range is invalid.
	 * 
	 * @param contentRangeSpec
	 * @return
	 */
	public static HttpRangeUtil.ByteContentRange parseByteContentRange(String contentRangeSpec) {
		// A null input, a blank one, or one whose first token is not "bytes" returns null rather
		// than throwing. Only malformed text after the unit raises IllegalArgumentException.
		if (contentRangeSpec == null) {
			return null;
		}
		
		// "bytes 0-499/1000" becomes "bytes 0 - 499 / 1000 " after both steps, so each number and
		// delimiter is its own token. A '-' sign on a number is split off too, so negative values
		// fail to parse.
		String s = surroundDelimitersWithSpace("-/", contentRangeSpec);
		s = subTokenSpacingToSingleSpace(new StringTokenizer(s, " \t\r\n"), contentRangeSpec);
		
		StringTokenizer tok = new StringTokenizer(s, " ");
		if (!tok.hasMoreTokens()) {
			return null;
		}
		
		String token = tok.nextToken();
		if (!token.equalsIgnoreCase(BYTES_LITERAL)) {
			return null;
		}
		
		ByteContentRange bcr = new ByteContentRange();
		// Throws if the input ends right after "bytes".
		token = nextToken(contentRangeSpec, bcr, tok);
		if (token.length() == 1 &&
				token.charAt(0) == '*') {
			bcr.setFirstBytePos(-1);
			bcr.setLastBytePos(-1);
		} else {
			parseSpecificBytesRangeSpec(contentRangeSpec, bcr, tok, token);
		}
		
		// The '/' is required after both the '*' form and the numeric form.
		eatChar(contentRangeSpec, bcr, tok, '/');
		token = nextToken(contentRangeSpec, bcr, tok);	// instance-length
		if (token.length() == 1 &&
				token.charAt(0) == '*') {
			bcr.setInstanceLength(-1);
		} else {
			bcr.setInstanceLength(parseLong(contentRangeSpec, bcr, token));
		}
		
		// Any token after the instance length, as in "bytes 0-1/2 x", is rejected.
		if (tok.hasMoreTokens()) {
			// trailing junk
			String msg = NLS.bind(Messages.HttpRangeUtil_cantParseExtraCharacters, contentRangeSpec);
			throw new IllegalArgumentException(msg);
		}
		
		return bcr;
	}
	
	/**
	 * Returns null both when the header is absent and when it is malformed. The malformed case is
	 * logged through DownloadTrace instead of thrown.
	 */
	public static ByteContentRange getNonRequiredContentRange(String urlString, String contentRangeResponse) {
		ByteContentRange contentRange = null;
		
		try {
			contentRange = HttpRangeUtil.parseByteContentRange(contentRangeResponse);
		} catch (IllegalArgumentException e) {
			String msg = getContentRangeResponseHeaderBadMessage(urlString, e);
			DownloadTrace.traceHappy.getLog().error(msg);
		}

		return contentRange;
	}
	
	/**
	 * An absent or unit-less header is an error here too. Both it and a parse failure become
	 * DownloadProtocolException, and the parse failure is kept as the cause.
	 */
	public static ByteContentRange getRequiredContentRange(String urlString, String contentRangeResponse) throws DownloadProtocolException {
		ByteContentRange contentRange;
		try {
			contentRange = HttpRangeUtil.parseByteContentRange(contentRangeResponse);
		} catch (IllegalArgumentException e) {
			String msg = getContentRangeResponseHeaderBadMessage(urlString, e);
			throw new DownloadProtocolException(msg, e);
		}
		
		if (contentRange == null) {
			String msg = getContentRangeResponseHeaderMissingMessage(urlString);
			throw new DownloadProtocolException(msg, (Throwable)null);
		}
		
		return contentRange;
	}
	
	/**
	 * For 416 (range not satisfiable) responses.
	 * 
	 * @param urlString
	 * @param requestedRange
	 * @param actualSize -1 => unknown
	 * @return
	 */
	public static String getContentRangeNotSatisfiableMsg(String urlString, ByteRange requestedRange, long actualSize) {
		String msg;
		// An actualSize of -1 selects the message variant that omits the size.
		if (actualSize != -1) {
			msg = NLS.bind(Messages.HttpRangeUtil_contentRangeNotSatisfiable, new Object[] { urlString, requestedRange, new Long(actualSize) } );
		} else {
			msg = NLS.bind(Messages.HttpRangeUtil_contentRangeNotSatisfiableUnknownActualSize, urlString, requestedRange);
		}
		return msg;
	}
	
	private static String getContentRangeResponseHeaderBadMessage(String urlString, IllegalArgumentException e) {
		String msg = NLS.bind(Messages.HttpRangeUtil_badContentRangeResponseHeader, urlString, e);
		return msg;
	}
	
	private static String getContentRangeResponseHeaderMissingMessage(String urlString) {
		String msg = NLS.bind(Messages.HttpRangeUtil_missingContentRangeResponseHeader, urlString);
		return msg;
	}
	
	/**
	 * The caller has already consumed the first token, so token holds the first position and the
	 * '-' and last position are read from tok.
	 */
	private static void parseSpecificBytesRangeSpec(String contentRangeSpec, ByteContentRange bcr, StringTokenizer tok, String token) {
		bcr.setFirstBytePos(parseLong(contentRangeSpec, bcr, token));
		eatChar(contentRangeSpec, bcr, tok, '-');
		  
		token = nextToken(contentRangeSpec, bcr, tok);			
		bcr.setLastBytePos(parseLong(contentRangeSpec, bcr, token));
	}
	
	/**
	 * cantParse always throws, so an exhausted tokenizer is never asked for another token.
	 */
	private static String nextToken(String contentRangeSpec, ByteContentRange bcr, StringTokenizer tok) {
		if (!tok.hasMoreTokens()) {
			cantParse(contentRangeSpec, bcr);
		}
		String token = tok.nextToken();
		return token;
	}
	
	/**
	 * Consumes one token and requires it to be exactly the single character c.
	 */
	private static void eatChar(String contentRangeSpec, ByteContentRange bcr, StringTokenizer tok, char c) {
		if (!tok.hasMoreTokens()) {
			cantParse(contentRangeSpec, bcr);
		}
		String token = tok.nextToken();
		if (token.length() != 1 ||
				token.charAt(0) != c) {
			cantParse(contentRangeSpec, bcr);
		}
	}
	
	private static void cantParse(String contentRangeSpec, ByteContentRange bcr) {
		// The message includes bcr's toString, so fields filled so far appear as numbers and the
		// rest as '?', which shows how far parsing got.
		String msg = NLS.bind(Messages.HttpRangeUtil_cantParse, contentRangeSpec, bcr);
		throw new IllegalArgumentException(msg);
	}
	
	private static long parseLong(String contentRangeSpec, ByteContentRange bcr, String token) {
		long l;
		try {
			// Long.parseLong throws NumberFormatException, a subclass of IllegalArgumentException.
			// It is rewrapped with the whole header in the message and the original kept as the
			// cause.
			l = Long.parseLong(token);
		} catch (IllegalArgumentException e) {
			String msg = NLS.bind(Messages.HttpRangeUtil_cantParse, contentRangeSpec, bcr);
			IllegalArgumentException newException = new IllegalArgumentException(msg);
			newException.initCause(e);
			throw newException;
		}
		return l;
	}
	
	/**
	 * Joins the tokens with a single space after each one.
	 */
	private static String subTokenSpacingToSingleSpace(StringTokenizer tok, String s) {
		// Each token gets a trailing space, including the last one. The parser's later tokenizing
		// on spaces drops that space.
		StringBuffer sb = new StringBuffer(s.length());
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			sb.append(token);
			sb.append(' ');
		}
		return sb.toString();
	}
	
	/**
	 * Puts a space before and after every character of s that is one of delims.
	 * 
	 * @param delims
	 * @param s
	 * @return
	 */
	private static String surroundDelimitersWithSpace(String delims, String s) {
		// The inner loop's j reaches delims.length only when no delimiter matched, which is when
		// the character is copied unchanged.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int j;
			for (j = 0; j < delims.length(); j++) {
				char d = delims.charAt(j);
				if (d == c) {
					sb.append(' ');
					sb.append(c);
					sb.append(' ');
					break;
				}
			}
			if (j >= delims.length()) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
