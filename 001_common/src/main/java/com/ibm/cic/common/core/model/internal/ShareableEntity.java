/*
 * Adds a lazily created child list, an ordered set of content selectors and a visibility flag to a
 * BaseUnit; selectors added here get a back-reference to this entity, and subclasses look them up
 * by identity.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IShareableEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.osgi.framework.Version;

/**
 * Extends a base unit with management of children and selectors, plus visibility
 */
public abstract class ShareableEntity extends BaseUnit implements IShareableEntity {

    /**
     * Created on first use by getChildren or setChildrenCount, so hasChildren reports whether the
     * list exists, not whether it has any elements.
     */
    private ArrayList children;
    private Set selectors;
    private boolean visible = true;

    public ShareableEntity(IIdentity id, Version version) {
        super(id, version);
    }

    /**
     * Equal only to another ShareableEntity for which BaseUnit's equality also holds.
     */
    public boolean equals(Object other) {
        if (other instanceof ShareableEntity)
            if (super.equals(other)) {
                return true;
            }
        return false;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean hasChildren() {
        return this.children != null;
    }

    /**
     * Pre-sizes the child list for count entries, creating it if needed; count must be positive,
     * or Assert.isTrue fails.
     */
    public void setChildrenCount(int count) {
        Assert.isTrue(count > 0);
        if (false == hasChildren()) {
            this.children = new ArrayList(count);
        } else {
            this.children.ensureCapacity(count);
        }
    }

    public List getChildren() {
        if (false == hasChildren()) {
            this.children = new ArrayList(4);
        }
        return this.children;
    }

    /**
     * A LinkedHashSet keeps selectors in the order they were added and ignores duplicates under
     * the selectors' own equality.
     */
    public Set getSelectors() {
        if (this.selectors == null) {
            this.selectors = new LinkedHashSet(4);
        }
        return this.selectors;
    }

    public abstract IContentSelector getSelector(IIdentity selectedBy, boolean forContent);

    /**
     * Linear scan comparing each selector's identity; returns null when there are no selectors or
     * none matches.
     */
    protected IContentSelector findSelector(IIdentity selectId) {
        if (this.selectors == null) {
            return null;
        }
        for (Iterator i = this.selectors.iterator(); i.hasNext();) {
            IContentSelector sel = (IContentSelector) i.next();
            if (sel.getIdentity().equals(selectId)) {
                return sel;
            }
        }

        return null;
    }

    /**
     * Throws IllegalArgumentException with the parser's message whenever CICParser returns a
     * non-null message for this id.
     */
    protected void ensureNotOneOfThePredefineds(IIdentity selectId) {
        String errMsg = CICParser.getErrMsgIfOneOfThePredefineds(selectId.getId());
        if (errMsg != null) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * The back-reference is set before the add, so it is set even when the set already holds an
     * equal selector and ignores this one.
     */
    public void addSelector(IContentSelector selector) {
        selector.setShareableEntity(this);
        getSelectors().add(selector);
    }
}
