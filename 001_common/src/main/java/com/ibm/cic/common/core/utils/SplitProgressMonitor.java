/*
 * Divides a progress monitor's work into weighted parts, which may be nested, and hands out child
 * monitors in order. A stack of levels holds the state: the bottom level covers the whole monitor,
 * and each splitNext pushes a level that covers one part of the level below. next() draws from the
 * top level and first finishes and pops any nested levels that are used up, so callers just keep
 * calling next(). split() pushes the bottom level once; done() or checkDone() finish every level
 * and then the wrapped monitor.
 */
package com.ibm.cic.common.core.utils;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Splits the work of a progress monitor into parts of given weights, handed out in order by
 * {@link #next()}. A part can be split again with {@link #splitNext(int...)}; the following calls
 * of next() then hand out its pieces, and once they are all taken, the parts of the level above.
 * 
 * <pre>
 * SplitProgressMonitor pm = new SplitProgressMonitor(monitor, 2);
 * doFirst(pm.next());
 * doSecond(pm.next());
 * pm.done();
 * </pre>
 */
public class SplitProgressMonitor {

	/**
	 * One split: a SubMonitor sized to the sum of the weights, the weights themselves, and the
	 * index of the next part to hand out.
	 */
	private static class Level {
		final SubMonitor monitor;
		final int[] weights;
		int next = 0;

		Level(SubMonitor monitor, int[] weights) {
			this.monitor = monitor;
			this.weights = weights;
		}

		boolean isUsedUp() {
			return next >= weights.length;
		}
	}

	private final IProgressMonitor monitor;
	private final Deque<Level> levels = new ArrayDeque<Level>();

	/**
	 * A monitor not yet split; {@link #split(int...)} splits it.
	 * 
	 * @param monitor may be null
	 */
	public SplitProgressMonitor(IProgressMonitor monitor) {
		// A null monitor is replaced here, so no later call needs a null check.
		this.monitor = monitor != null ? monitor : new NullProgressMonitor();
	}

	/**
	 * Splits the monitor into count parts of the same weight.
	 */
	public SplitProgressMonitor(IProgressMonitor monitor, int count) {
		this(monitor);
		split(ones(count));
	}

	/**
	 * Splits the monitor into parts of the given weights.
	 */
	public SplitProgressMonitor(IProgressMonitor monitor, int[] weights) {
		this(monitor);
		split(weights);
	}

	private static int[] ones(int count) {
		// A negative count gives no parts at all instead of an exception from the array size.
		int[] weights = new int[Math.max(count, 0)];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = 1;
		}
		return weights;
	}

	private static int sum(int[] weights) {
		int sum = 0;
		for (int w : weights) {
			// Negative weights count as zero, the same clamp next() uses, so the total always
			// equals the ticks the children can claim; weights {2, -1, 1} give a total of 3.
			sum += Math.max(w, 0);
		}
		return sum;
	}

	/**
	 * Splits the monitor into parts of the given weights.
	 * 
	 * @return this
	 * @throws IllegalStateException if the monitor is split already
	 */
	public SplitProgressMonitor split(int... weights) {
		// Only one bottom level is allowed; nesting goes through splitNext.
		if (!levels.isEmpty()) {
			throw new IllegalStateException();
		}
		// Example: split(2, 1, 1) sizes the monitor to 4 units, and the three next() calls then
		// take 2, 1 and 1.
		levels.push(new Level(SubMonitor.convert(monitor, sum(weights)), weights));
		return this;
	}

	/**
	 * Takes the next part and splits it into pieces of the given weights, which the following
	 * calls of {@link #next()} hand out.
	 * 
	 * @return this
	 */
	public SplitProgressMonitor splitNext(int... weights) {
		// The part taken here becomes the whole of the new level: after split(1, 1), splitNext(3,
		// 1) turns the first half into 4 units, so the next two next() calls report 3/8 and 1/8 of
		// the total.
		IProgressMonitor part = next();
		levels.push(new Level(SubMonitor.convert(part, sum(weights)), weights));
		return this;
	}

	/**
	 * @return a monitor for the next part; once all parts are taken, a monitor that reports
	 *         nothing
	 */
	public IProgressMonitor next() {
		// The size() > 1 test keeps the bottom level, so once everything is taken next() still
		// finds that level and falls through to the empty monitor instead of emptying the stack.
		while (levels.size() > 1 && levels.peek().isUsedUp()) {
			levels.pop().monitor.done();
		}
		Level level = levels.peek();
		// The level is null when split was never called; the bottom level is used up when more
		// parts are asked for than were given.
		if (level == null || level.isUsedUp()) {
			return new NullProgressMonitor();
		}
		return level.monitor.newChild(Math.max(level.weights[level.next++], 0));
	}

	/**
	 * @return this
	 * @throws OperationCanceledException if the monitor is cancelled
	 */
	public SplitProgressMonitor checkCanceled() {
		// Only the wrapped monitor is checked, because a cancel request arrives there.
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		return this;
	}

	/**
	 * Checks that every part was taken, and ends the work of the monitor.
	 * 
	 * @return this
	 */
	public SplitProgressMonitor checkDone() {
		for (Level level : levels) {
			// The assert runs only with assertions enabled; otherwise done() ends any leftover
			// parts without a report.
			assert level.isUsedUp() : "parts left: " + (level.weights.length - level.next); //$NON-NLS-1$
		}
		done();
		return this;
	}

	/**
	 * Ends the work of the monitor, whatever parts are left.
	 */
	public void done() {
		// Nested levels are finished innermost first, and the wrapped monitor last.
		while (!levels.isEmpty()) {
			levels.pop().monitor.done();
		}
		monitor.done();
	}
}
