/*
 * Shareable unit that defines an installation context. It is shareable by default, not
 * qualifiable, and starts in NONE_SCOPE. Adaptor type names can be set as an array or as one
 * comma-separated string that is split and trimmed. getAdaptorTypes returns an empty array rather
 * than null, and getAdaptorTypesImage joins the names back together with ", ".
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallationContext;
import com.ibm.cic.common.core.model.InstallationContextScope;
import com.ibm.icu.util.StringTokenizer;

import org.osgi.framework.Version;

/**
 * InstallationContext.
 */
public class InstallationContext extends ShareableUnit implements IInstallationContext {

	private boolean isShareable = true;
	private boolean isQualifiable = false;
	private InstallationContextScope scope = InstallationContextScope.NONE_SCOPE;
	private String[] adaptorTypes;

	public InstallationContext(IIdentity id, Version version) {
		super(id, version);
	}

	public boolean definesAnInstallationContext() {
		return true;
	}

	/**
	 * @return boolean
	 */
	public boolean isShareable() {
		return this.isShareable;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IInstallationContext#setIsShareable(boolean)
	 */
	public void setIsShareable(boolean shareable) {
		this.isShareable = shareable;
	}

	/**
	 * @return boolean
	 */
	public boolean isQualifiable() {
		return this.isQualifiable;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IInstallationContext#setIsQualifiable(boolean)
	 */
	public void setIsQualifiable(boolean qualifiable) {
		this.isQualifiable = qualifiable;
	}

	/**
	 * @return InstallationContextScope
	 */
	public InstallationContextScope getScope() {
		return this.scope;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IInstallationContext#setScope(InstallationContextScope)
	 */
	public void setScope(InstallationContextScope scope) {
		this.scope = scope;
	}

	public String[] getAdaptorTypes() {
		// When set, the stored array itself is returned, so a caller's changes reach this object;
		// otherwise a new empty array.
		return (this.adaptorTypes != null) ? this.adaptorTypes : new String[0];
	}

	public void setAdaptorTypes(String[] adaptorTypes) {
		this.adaptorTypes = adaptorTypes;
	}

	public void setAdaptorTypes(String adaptors) {
		if (adaptors != null) {
			// For example, " a, b ,c" yields the three entries "a", "b" and "c" once each token is
			// trimmed.
			StringTokenizer tokenizer = new StringTokenizer(adaptors, ",");
			this.adaptorTypes = new String[tokenizer.countTokens()];
			// The array is sized from countTokens before reading, and the loop also checks
			// hasMoreTokens, stopping at whichever runs out first.
			for (int index = 0; (index < this.adaptorTypes.length) && tokenizer.hasMoreTokens(); index++) {
				this.adaptorTypes[index] = tokenizer.nextToken().trim();
			}
		} else {
			this.adaptorTypes = new String[0];
		}
	}

	public String getAdaptorTypesImage() {
		StringBuffer buffer = new StringBuffer();
		// An unset list gives an empty string; {"a","b"} gives "a, b", because the separator is
		// skipped after the last entry.
		if (this.adaptorTypes == null)
			return buffer.toString();
		for (int index = 0; index < this.adaptorTypes.length; index++) {
			buffer.append(this.adaptorTypes[index] + ((index < (this.adaptorTypes.length - 1)) ? ", " : "")); //$NON-NLS-1$//$NON-NLS-2$
		}
		return buffer.toString();
	}

	public String[] getPropertyKeys() {
		// Keys come from the properties object this class inherits.
		return getProperties().getPropertyKeys();
	}

}
