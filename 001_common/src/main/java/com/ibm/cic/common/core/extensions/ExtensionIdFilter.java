package com.ibm.cic.common.core.extensions;

import org.eclipse.core.runtime.IExtension;

/**
 * An extension filter that removes extensions by unique identifier.
 */
public class ExtensionIdFilter extends AbstractExtensionFilter {

	private String[] extensionIds = null;

	private boolean enabled = true;

	public ExtensionIdFilter(String[] exclusionExtensionIds) {
		// The array is kept as given, not copied, so later changes by the caller to its entries
		// change what this filter excludes.
		extensionIds = exclusionExtensionIds;
	}

	/**
	 * Returns true if the specified extensionId equals an extension id to
	 * exclude from this filter.
	 * 
	 * @see ExtensionIdFilter#ExtensionIdFilter(String[])
	 * @param extension
	 * @return true if the specified extension should be filtered out.
	 */
	public boolean exclude(IExtension extension) {
		if (isEnabled() && extensionIds != null) {
			String id = extension.getUniqueIdentifier();
			// An extension with no unique identifier is never excluded, even when the id list
			// contains null.
			if (id != null) {
				for (String extensionId : extensionIds) {
					if (id.equals(extensionId)) {
						return true;
					}
				}
				// no match
				return false;
			}
		}
		// disabled, no ids to exclude or no id
		return false;
	}

	/**
	 * @return {@code true} if this filter is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enabled) {
		// Returns the new value, which is always the argument.
		return this.enabled = enabled;
	}

}
