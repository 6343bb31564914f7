package com.ibm.cic.common.downloads;

/**
 *  
 * ByteRange denotes a sub range within a range of bytes. 
 * A range is denoted with a lower and upper range. ByteRange.start is 
 * zero based, and inclusive. ByteRange.end is zero based, and exclusive.
 * {@link #EOF_LIMIT} can be used for ByteRange.end to denote that
 * this range continues to the end of the input.
 */
public class ByteRange {

	private final long start;
	private final long end;
	private final boolean endIsAtEof;
	public static final long EOF_LIMIT = -1;
	public static final ByteRange RANGE_ALL_BYTES = new ByteRange(0, EOF_LIMIT, true);

	/**
	 * Open-ended range from start to the end of the input; size() throws on the result because
	 * there is no specified end.
	 */
	public static ByteRange remainingRange(long start) {
	    return new ByteRange(start, EOF_LIMIT, true);
	}
	/**
	 * Range whose given end is also the end of the input, so end may equal start to denote an
	 * empty range at EOF.
	 */
	public static ByteRange remainingRange(long start, long end) {
	    return new ByteRange(start, end, true);
	}

	/**
	 * Range ending before EOF; the constructor rejects end <= start, so the range holds at least
	 * one byte.
	 */
	public static ByteRange range(long start, long end) {
	    return new ByteRange(start, end, false);
	}
	
	
	
	
	/**
	 * Constructor
	 * @param start the lower inclusive limit of this range
	 * @param end the upper exclusive limit of this range, or {@link #EOF_LIMIT}
	 * @param endIsAtEOF true if the end of this range is the end of the input
	 */
    public ByteRange(long start, long end, boolean endIsAtEOF) {
	    // A negative start is rejected even when end is EOF_LIMIT.
	    if (start < 0) {
			throw new IndexOutOfBoundsException("start must be >= 0. But is " + Long.toString(start)); //$NON-NLS-1$
		}
		if (end!=EOF_LIMIT) {
			boolean inBounds;
			// Only a range that ends at EOF may be empty: (5, 5, true) is accepted, while (5, 5,
			// false) throws.
			if (endIsAtEOF) {
				// end==start means of size zero
				inBounds = (end==start || end>=start);
			} else {
				inBounds = end>start;
			}
			if (!inBounds) {
				throw new IndexOutOfBoundsException("end must be either EOF_LIMIT or greater than start. start=" //$NON-NLS-1$
								+ Long.toString(start) + " end=" + Long.toString(end)); //$NON-NLS-1$
			}
		} else {
		    // EOF_LIMIT without endIsAtEOF would claim an unknown end that is not the end of the
		    // input, so that pairing is rejected.
		    if (!endIsAtEOF) {
		        throw new IllegalArgumentException("range to EOF_LIMIT must also set endIsAtEOF to true"); //$NON-NLS-1$
		    }
		}
	    this.start = start;
	    this.end = end;
	    this.endIsAtEof = endIsAtEOF;
    }

    public boolean hasSpecifiedEnd() {
        if (end != EOF_LIMIT) {
            return true;
        } else {
            return false; 
        }
    }

    /**
     * True only when the range has a concrete end that is also the end of the input, as made by
     * remainingRange(start, end).
     */
    public boolean extendsToSpecifiedEOF() {
        if (hasSpecifiedEnd() && this.isEndAtEof()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if this range covers the full range of obtainable bytes. This means
     * that it starts at 0, and ends at EOF 
     */
    public boolean isFullRange() {
        if (start==0 && isEndAtEof()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty range placed exactly at the end of the input, for example (100, 100, true).
     */
    public boolean isEofRange() {
        if (start==end && isEndAtEof()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The precondition is hasSpecifiedEnd(); with EOF_LIMIT, end - start would otherwise yield a
     * meaningless negative value.
     */
    public long size() {
        if (!hasSpecifiedEnd()) {
            throw new RuntimeException("Precondition violated: size() can only be called if this.hasSpecifiedEnd()"); //$NON-NLS-1$
        }
        return end-start;
    }
    /**
     * Returns -1 when the end is EOF_LIMIT; a range with a specified end never has a negative
     * size, so -1 cannot be confused with a real size.
     */
    public long sizeOrUnknown() {
		if (!hasSpecifiedEnd()) {
			return -1;
		} else {
			return end-start;
		}
    }
    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object o) {
        if (o instanceof ByteRange) {
            ByteRange rhs = (ByteRange)o;
            if (rhs.start==this.start && rhs.end == this.end
                    && rhs.endIsAtEof==this.endIsAtEof) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
        
    /**
     * Uses the same three fields as equals, so equal ranges hash alike; the cast to int may
     * truncate large offsets, which only weakens the spread.
     */
    public int hashCode() {
        return (int) (start*7+end+(endIsAtEof?1:0));
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isEndAtEof() {
        return endIsAtEof;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("["); //$NON-NLS-1$
        sb.append(this.start);
        sb.append(".."); //$NON-NLS-1$
        if (end == EOF_LIMIT) {
        	sb.append("EOF_LIMIT"); //$NON-NLS-1$
        } else {
            sb.append(this.end);
        	if (this.isEndAtEof()) {
        		sb.append("=EOF"); //$NON-NLS-1$
        	}
        }
        // Closes with ")" to mark the end as exclusive, giving for example "[0..10)" or
        // "[5..100=EOF)".
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }

	
}
