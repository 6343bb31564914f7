package com.ibm.cic.common.core.model.expander;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.logging.Logger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Cache of {@link SimpleContextState} objects, held through soft references
 * so that they may be garbage collected when memory is low.
 * <p>
 * There is a single instance, {@link #INSTANCE}.
 */
class ContextStateCache {

	private static final Logger log = Logger.getLogger();

	public static final ContextStateCache INSTANCE = new ContextStateCache();

	/** The map. Keyed by content; value is soft-ref to the state */
	private final Map<IContent, SoftValue> cache = new LinkedHashMap<IContent, SoftValue>();

	/**
	 * Receives each SoftValue once its state is collected; cleanup polls it so the map loses keys
	 * whose values are gone.
	 */
	private final ReferenceQueue<SimpleContextState> queue = new ReferenceQueue<SimpleContextState>();

	/** Hidden ctor */
	private ContextStateCache() {
	}

	/**
	 * Get the state for the given content. If the content is in the cache,
	 * returns the cached value. Otherwise, expands the content and creates a
	 * new {@link SimpleContextState}.
	 * 
	 * @param en content to be expanded
	 * @return the state of <code>en</code>
	 */
	public SimpleContextState get(IContent en, final IProgressMonitor monitor) {
		// check cache
		SimpleContextState state = getFromCache(en);
		if (state == null) {
			log.debug("Cache miss for {0}", en);
			// The expansion runs outside any lock; this cache has no synchronization, so callers
			// must not share it across threads.
			state = new SimpleSelectorExpander(en, monitor).getState();
			putInCache(en, state);
		} else {
			log.debug("Cache hit for {0}", en);
		}
		return state;
	}

	/**
	 * Empties the cache.
	 */
	public void clear() {
		// Pending references left on the queue are harmless; removing their keys later is a no-op.
		cache.clear();
	}

	private SimpleContextState getFromCache(IContent en) {
		SoftReference<SimpleContextState> ref = cache.get(en);
		if (ref == null) {
			return null;
		}
		
		// there is a soft-ref object, does it have a value?
		SimpleContextState result = ref.get();
		// The referent was collected, so this is treated as a miss and dead entries are purged
		// while here.
		if (result == null) {
			// no, take the opportunity to clean up
			cleanup();
			return null;
		}
		
		return result;
	}

	private void putInCache(IContent iu, SimpleContextState state) {
		// Purges collected entries before adding so the map does not keep growing with keys whose
		// values are gone.
		cleanup();
		cache.put(iu, new SoftValue(state, iu, queue));
	}

	/**
	 * Poll the queue and remove any SoftValues which have been cleared, that
	 * is, those which were garbage collected.
	 */
	private void cleanup() {
		SoftValue sv;
		while ((sv = (SoftValue)queue.poll()) != null) {
			log.debug("Cleanup {0}", sv.content);
			cache.remove(sv.content);
		}
	}

	/**
	 * Carries its key so a reference pulled from the queue can be removed from the map without
	 * searching it.
	 */
	private static class SoftValue extends SoftReference<SimpleContextState> {
		final IContent content;
		SoftValue(SimpleContextState state, IContent iu, ReferenceQueue<SimpleContextState> queue) {
			super(state, queue);
			this.content = iu;
		}
	}
}
