/*
 * Keeps the last n rates in a ring buffer and averages the newest ones; adding -1 clears it.
 */
package com.ibm.cic.common.core.internal.downloads;

public class LastRates {
	private final long[] rates;
	
	private int head;
	
	private int count;
	
	public LastRates(int n) {
		rates = new long[n];
		init();
	}
	
	private void init() {
		count = 0;
		head = 0;
		for (int i = 0;i < rates.length; i++) {
			rates[i] = -1;
		}
	}
	
	public long avg() {
		// return -1 if not all data points available
		return avg(rates.length);
	}
	
	public long avgMaxData() {
		return avg(count);		
	}
	
	/**
	 * Averages the newest counts values, or returns -1 if fewer are stored. E.g. n=3 after adding
	 * 10,20,30,40: head is 1, so avg(2) starts at index 2, reads 30 and 40, and returns 35.
	 */
	public long avg(int counts) {
		if (counts > this.count)
			return -1;
		long sum = 0;
		int n = 0;
		
		int b = head - counts;
		if (b < 0)
			b += rates.length;
		
		for (int c = b; c < b + counts; c++) {
			int i = c % rates.length;
			long rate = rates[i];
			if (rate == -1)
				continue;
			sum += rate;
			n++;		
		}
		if (n == 0)
			return -1;
		return sum/n;
	}

	public void add(long rate) {
		if (rate == -1) {
			init();
			return;
		}
		rates[head] = rate;
		if (count < rates.length)
			count++;
		head = (head + 1) % rates.length;
	}
}
