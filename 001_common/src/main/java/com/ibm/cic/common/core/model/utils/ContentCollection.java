/*
 * Presents the content reachable from one offering, fix or shareable entity as a read-only
 * collection that is built lazily. The first call to iterator, size or getCollection runs init.
 * For an offering or fix, init resolves it if asked, finds its assembly and expands selectors
 * through a SelectorExpander. It gathers the selected shareable entities, fragments and, if
 * wanted, installable units into an ordered set, which is then cached. Subclasses can redirect
 * lookups and see each entity or fragment through protected hooks. Settings changed after that
 * first call do not alter the cached result.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.logging.Logger;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ContentCollection extends AbstractCollection<IContent> {
    /**
     * Resolve modes: SKIP does no resolving, FORCE resolves with force set, and NORMAL resolves
     * without force. Only NORMAL is public, but the public constructor taking flags passes any int
     * through.
     */
    private final static int FLAG_RESOLVE_SKIP = 0;
    private final static int FLAG_RESOLVE_FORCE = 1;
    public final static int FLAG_RESOLVE_NORMAL = 2;

    private final IContent content;
    private final LinkedProperties contentProperties;
    private final boolean includeIUs;
    private final int resolveFlags;
    private final IProgressMonitor progressMonitor;
    /**
     * Null until init runs; after that it is the cached set that every read uses.
     */
    private Collection<IContent> contentCollection = null;
    /**
     * Must be set before the first read, because the expander is only stored while init expands
     * selectors.
     */
    private boolean keepExpander;
    private SelectorExpander expander;
	private boolean includeAllSuArtifactsDuringExpansion = true;

	public boolean isIncludeAllSuArtifactsDuringExpansion() {
		return includeAllSuArtifactsDuringExpansion;
	}

	/**
	 * Only used when the content is a shareable entity, and only if set before the first read;
	 * offerings and fixes use supportsProfileSharing instead.
	 */
	public void setIncludeAllSuArtifactsDuringExpansion(boolean includeAllSuArtifactsDuringExpansion) {
		this.includeAllSuArtifactsDuringExpansion = includeAllSuArtifactsDuringExpansion;
	}

    protected ContentCollection(IContent content, LinkedProperties properties, int resolveFlags, boolean includeIUs,
            IProgressMonitor monitor) {
        this(content, properties, resolveFlags, includeIUs, true, monitor);
    }

    protected ContentCollection(IContent content, LinkedProperties properties, int resolveFlags, boolean includeIUs,
			boolean includeAllSuArtifacts, IProgressMonitor monitor) {
        this.content = content;
        this.resolveFlags = resolveFlags;
        contentProperties = properties;
        this.includeIUs = includeIUs;
        progressMonitor = monitor;
        expander = null;
        keepExpander = false;
        this.includeAllSuArtifactsDuringExpansion = includeAllSuArtifacts;
    }

    /**
     * Uses SKIP, so no resolving is done.
     */
    public ContentCollection(IContent content, LinkedProperties properties, boolean includeIUs, IProgressMonitor monitor) {
        this(content, properties, FLAG_RESOLVE_SKIP, includeIUs, monitor);
    }

    public ContentCollection(IOfferingOrFix offeringOrFix, LinkedProperties properties, int resolveFlags,
            boolean includeIUs, IProgressMonitor monitor) {
        this((IContent)offeringOrFix, properties, resolveFlags, includeIUs, monitor);
    }

    /**
     * No properties, no installable units, no resolving and no progress monitor.
     */
    public ContentCollection(IContent content) {
        this(content, null, false, null);
    }

    public void setKeepExpander(boolean flag) {
        keepExpander = flag;
    }

    public SelectorExpander getExpander() {
        return expander;
    }

    @Override
    public Iterator<IContent> iterator() {
        init();
        return contentCollection.iterator();
    }

    @Override
    public int size() {
        init();
        return contentCollection.size();
    }

    public Collection<IContent> getCollection() {
        init();
        // Wraps the cached set so that callers cannot change it.
        return Collections.unmodifiableCollection(contentCollection);
    }

    /**
     * Hook for subclasses. The expander built by createSelectorExpander also routes its lookups
     * here, so one override covers both paths.
     */
    protected IShareableEntity findShareableEntity(IIncludedShareableEntity ise, IProgressMonitor monitor) {
        return ise.getShareableEntity();
    }

    protected IAssembly findAssembly(IOfferingOrFix oof, IProgressMonitor monitor) {
        return oof.getAssembly();
    }

    protected SelectorExpander createSelectorExpander(final IShareableEntity se, Set<IContentSelector> selectors) {
        return new SelectorExpander(se, selectors, includeIUs) {
            @Override
            protected IShareableEntity findShareableEntity(IIncludedShareableEntity ise, IProgressMonitor monitor) {
                return ContentCollection.this.findShareableEntity(ise, monitor);
            }
        };
    }

    private IStatus resolve(IOfferingOrFix oof, IProgressMonitor monitor) {
        // Any flag other than SKIP triggers a resolve. Force is requested only for FORCE, so
        // NORMAL, or any other value, resolves without force.
        if (resolveFlags != FLAG_RESOLVE_SKIP) {
            return RepositoryUtils.resolve(oof, resolveFlags == FLAG_RESOLVE_FORCE, monitor);
        }
        return Status.OK_STATUS;
    }

    private void init() {
        if (contentCollection != null) {
            return;
        }
        // Keeps insertion order and drops duplicates, so the offering or fix comes first and an
        // entity reached twice appears once.
        Set<IContent> set = new LinkedHashSet<IContent>();
        if (content instanceof IOfferingOrFix) {
            IOfferingOrFix oof = (IOfferingOrFix)content;
            set.add(oof);
            // Splits progress into three parts: resolving, finding the assembly, and expansion.
            SplitProgressMonitor pm = new SplitProgressMonitor(progressMonitor, 3);
            IStatus status = resolve(oof, pm.next());
            // A failed resolve is only logged; the assembly is still looked up afterwards.
            Logger.getGlobalLogger().statusNotOK(status);
            IAssembly assembly = findAssembly(oof, pm.next());
            // Without an assembly, the set holds only the offering or fix, plus its installable
            // units if those are included.
            if (assembly != null) {
                preProcessSE(assembly);
                addShareableEntitiesAndFragments(set, assembly, supportsProfileSharing(oof), pm.next());
            }
            if (includeIUs) {
                addOfferingOrFixIUs(set, oof, contentProperties);
            }
        } else if (content instanceof IShareableEntity) {
            IShareableEntity se = (IShareableEntity)content;
            preProcessSE(se);
			addShareableEntitiesAndFragments(set, se, this.includeAllSuArtifactsDuringExpansion,
					progressMonitor);
        } else if (!(content instanceof IInstallableUnit)) {
            // An installable unit given as content yields an empty collection; any other unhandled
            // type stops here.
            throw new AssertionError("unexpected content type: " + content); //$NON-NLS-1$
        }
        contentCollection = set;
    }

	private void addShareableEntitiesAndFragments(Set<IContent> set, IShareableEntity se,
			boolean includeAllSuArtifacts, IProgressMonitor monitor) {
        Set<IContentSelector> selectors = se.getSelectors();
        SelectorContext selectorContext = new SelectorContext(se, selectors, contentProperties, true);
		selectorContext.setIncludeAllSuArtifacts(includeAllSuArtifacts);
        SelectorExpander exp = createSelectorExpander(se, selectors);
        // The expander is kept only when asked for, so callers can inspect its results after init.
        if (keepExpander) {
            expander = exp;
        }
        exp.expand(selectorContext, monitor);

        for (SelectorExpander.ShareableEntityAndSelection seAndSel : exp.getShareableEntitiesAndSelection()) {
            IShareableEntity selSe = seAndSel.getSE();
            preProcessSE(selSe);
            set.add(selSe);
        }
        for (ISuFragment fragment : exp.getSuFragments()) {
            preProcessFragment(fragment);
            set.add(fragment);
        }
        if (includeIUs) {
            for (IInstallableUnit iu : exp.getIUs()) {
                set.add(iu);
            }
        }
    }

    protected void preProcessSE(IShareableEntity se) {
    }

    protected void preProcessFragment(ISuFragment fragment) {
    }

    /**
     * Hook for subclasses that decides how each of the offering's or fix's own installable units
     * enters the set.
     */
    protected void addOfferingOrFixIU(Set<IContent> set, IInstallableUnit iu) {
        set.add(iu);
    }

    private void addOfferingOrFixIUs(Set<IContent> set, IOfferingOrFix oof, LinkedProperties predefines) {
        Collection<IInstallableUnit> ius = OfferingUtil.getOfferingIUs(oof, predefines);
        for (IInstallableUnit iu : ius) {
            addOfferingOrFixIU(set, iu);
        }
    }

    /**
     * A fix always counts as supporting sharing. An offering counts only if it names a profile
     * share set or is an extension. The answer becomes the include-all flag of the selector
     * context.
     */
    private boolean supportsProfileSharing(IOfferingOrFix oof) {
        if (!(oof instanceof IOffering)) {
            return true;
        }
        IOffering offering = (IOffering)oof;

        Set shareSet = OfferingProperty.getProfileShareSet(offering);
        if (shareSet.isEmpty() && !OfferingProperty.isExtension(offering)) {
            return false;
        }
        return true;
    }
}
