package com.ibm.cic.common.core.model.expander;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableItem;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.utils.SelectorContext;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.MapList;
import com.ibm.cic.common.core.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utilities for working with {@link IContextState IContextStates}.
 */
public class ExpanderUtils {

	/** interface for contextState visitor **/
	public static interface IContextVisitor {
		void visit(IContextState contextState);
	};
	
	/**
	 * Compute the selectors the given selector transitively depends on.
	 * @param overriddenPredefineds
	 * @param se
	 * @param selector
	 * @return Set&lt;IContentSelector&gt;
	 */
	public static Set<IContentSelector> computeDependentSelectors(final LinkedProperties overriddenPredefineds, IShareableEntity se, IContentSelector selector) {
		// Bundles are explicitly not ignored, so dependencies reached through bundles are followed
		// too.
		final SelectorContext context = new SelectorContext(overriddenPredefineds, false);
		context.setIgnoringBundles(false);
		final ContextState expanderState = new ContextState();
		expanderState.setSelectorContext(context);
		// The selector must be selected before dependents are computed, since
		// selectDependentSelectors starts from the current selection.
		expanderState.select(se, selector);
		expanderState.selectDependentSelectors(se);
		return expanderState.getSelected(se);
	}
	
	/**
	 * Collect and return a list of all SEs in a selector expander (offerings,
	 * fixes, and capabilities, if any).
	 * 
	 * @param expander the expander providing the SEs
	 * @return a list of all SEs; empty if the expander has no SEs
	 */
	public static List<IShareableEntity> getAllShareableEntities(SelectorExpander expander) {
		final List<IShareableEntity> result = new ArrayList<IShareableEntity>(256);
		visitContexts(expander.getRootContext(), new IContextVisitor() {
			public void visit(IContextState contextState) {
				result.addAll(contextState.getShareableEntities());
			}
		});
		return result;
	}
	
	/**
	 * Collect and return a list of all SEs in a context state
	 * (offerings, fixes, and capabilities, if any).
	 * @param rootContext
	 * @return All SEs within a context state
	 */
	public static List<IShareableEntity> getAllShareableEntities(IContextState rootContext) {
		final List<IShareableEntity> result = new ArrayList<IShareableEntity>(256);
		visitContexts(rootContext, new IContextVisitor() {
			public void visit(IContextState contextState) {
				result.addAll(contextState.getShareableEntities());
			}
		});
		return result;
	}
	
	/**
	 * Collect and return a list of all IUs in a selector expander
	 * (offerings, fixes, and capabilities, if any).
	 * 
	 * @param expander the expander providing the IUs
	 * @return a list of all IUs; empty if the expander has no IUs
	 */
	public static List<IInstallableUnit> getAllIUs(SelectorExpander expander) {
		final List<IInstallableUnit> result = new ArrayList<IInstallableUnit>(256);
		visitContexts(expander.getRootContext(), new IContextVisitor() {
			public void visit(IContextState contextState) {
				result.addAll(contextState.getIUs());
			}
		});
		return result;
	}
	
	/**
	 * Create a string suitable for debug output. For each context, lists the
	 * selected SEs with the IUs they contribute, followed by the IUs coming
	 * from fragments or from a parent.
	 * 
	 * @param rootContext All SEs and IUs in this context will be printed
	 * @return debug string
	 */
	public static String toDebugString(IContextState rootContext) {
		if (rootContext == null)
			return "null";
		final StringBuffer sb = new StringBuffer(1024);
		visitContexts(rootContext, new IContextVisitor() {
			public void visit(IContextState ctx) {
				// Groups IUs by parent; SE entries are removed as printed, so whatever is left
				// came from fragments or a parent.
				final MapList<IContent, IInstallableUnit> iuMap = new MapList<IContent, IInstallableUnit>();
				for (IInstallableUnit iu : ctx.getIUs()) {
					iuMap.add(iu.getParent(), iu);
				}
				sb.append(ctx.getFullId()).append(':');
				for (IShareableEntity se : ctx.getShareableEntities()) {
					final Set<IContentSelector> selected = ctx.getSelected(se);					
					// SEs with no selection are left out of the output and their IUs fall through
					// to the "(from parent)" listing.
					if (selected.isEmpty()) {
						// skip
					} else {
						appendSE(se, Util.toSelectorIdString(selected), iuMap.remove(se));
					}
				}
				for (IContent iContent : iuMap.keySet()) {
					// Assumes every IU parent is an IShareableItem; any other parent type fails
					// this cast.
					IShareableItem si = (IShareableItem)iContent;
					if (si instanceof ISuFragment) {
						appendSE(si, "(fragment)", iuMap.get(si));
					} else {
						appendSE(si, "(from parent)", iuMap.get(si));
					}
				}
				sb.append('\n');
			}
			private void appendSE(IShareableItem si, String selectedStr, final List<IInstallableUnit> ius) {
				sb.append("\n  ").append(si.getIdentity()).append(' ').append(si.getVersion()).append(' ').append(selectedStr);
				for (IInstallableUnit iu : ius) {
					sb.append("\n    ").append(iu.getIdentity());
				}
			}
		});
		// Drops trailing newlines added after the last context.
		return Util.trimEnd(sb).toString();
	}

	/**
	 * Visit the entire tree of contexts: The given context and each sub-context
	 * recursively. Normally called on the root context as returned by
	 * {@link SelectorExpander#getRootContext()}.
	 * 
	 * @param contextState top of tree of contexts
	 * @param visitor invoked once for <code>contextState</code> and once for
	 *            each sub-context recursively encountered
	 */
	public static void visitContexts(IContextState contextState, IContextVisitor visitor) {
		// pre-order
		visitor.visit(contextState);
		// Recursion depth equals the depth of nested installation contexts.
		for (IContextState subContext : contextState.getSubContexts()) {
			visitContexts(subContext, visitor);
		}
	}

	/**
	 * Empty the context state cache.
	 */
	public static void clearContextStateCache() {
		ContextStateCache.INSTANCE.clear();
	}

	/** Hidden ctor */
	private ExpanderUtils() {assert false;}
}
