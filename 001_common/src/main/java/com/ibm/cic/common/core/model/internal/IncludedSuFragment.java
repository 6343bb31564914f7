/*
 * Links an assembly to a fragment. The id is fixed at construction, while the version, the
 * fragment object and the inclusion expression can be set later. setContent is the generic entry
 * point that stores resolved content as the fragment. The check for whether the expression uses a
 * given selector is passed to SelExprHelper along with this object.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISuFragment;

import org.osgi.framework.Version;

/**
 * An assembly's reference to a fragment by id and version, with the expression that decides
 * whether the fragment is included.
 */
public class IncludedSuFragment extends BuilderDataContainer implements IIncludedSuFragment {

	private final IIdentity id;
	private Version version;
	private ISuFragment fragment;
	private ISelectionExpression expression;

	public IncludedSuFragment(IIdentity id, Version version) {
		this.id = id;
		this.version = version;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public ISuFragment getSuFragment() {
		return fragment;
	}

	public void setSuFragment(ISuFragment fragment) {
		this.fragment = fragment;
	}

	public void setContent(IContent content) {
		// The cast throws ClassCastException when content of another kind is passed, and the
		// stored fragment then stays as it was.
		setSuFragment((ISuFragment) content);
	}

	public ISelectionExpression getExpression() {
		return expression;
	}

	public void setExpression(ISelectionExpression expression) {
		this.expression = expression;
	}

	public boolean isExpressionReferencing(IContentSelector selector) {
		return SelExprHelper.isExpressionReferencing(this, selector);
	}

	public String toString() {
		// Shows only the id and version; the fragment and the expression are left out, so two
		// references that differ only in those print alike.
		return "<includedSuFragment id='" + id + "' version='" + version + "'>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
