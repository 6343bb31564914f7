package com.ibm.cic.common.core.internal.utils;

/**
 * This class is not threadsafe.
 *
 */
public class CicCommonCoreHeartBeat {
	private final long interval;
	private long lastTimeStamp;
	
	/**
	 * @param interval in milliseconds
	 */
	public CicCommonCoreHeartBeat(long interval) {
		super();
		this.lastTimeStamp = System.currentTimeMillis();
		this.interval = interval;
	}

	/**
	 * @return elapsed time in milliseconds, since the last time
	 *         this heart beat was detected, if enough time
	 *         has elapsed to trigger a heart beat event.     
	 *         Otherwise returns 0, to indicate that we should
	 *         not be alerted.
	 */
	public long beaten() {
		long currentTimeStamp = System.currentTimeMillis();
		long elapsed = currentTimeStamp - lastTimeStamp;		
		// The gap must exceed the interval, not just equal it; with an interval of 1000, a gap of
		// exactly 1000 returns 0.
		if (elapsed > interval) {
			// The timestamp moves only when a beat is reported, so short gaps add up until one is
			// long enough.
			lastTimeStamp = currentTimeStamp;
			return elapsed;
		} else {
			return 0;
		}
	}

}
