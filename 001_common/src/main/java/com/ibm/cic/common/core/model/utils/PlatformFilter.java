/*
 * Wraps an OSGi filter parsed once at construction. A parse failure is kept instead of thrown, so
 * a bad filter string gives an object that rejects every platform and reports the syntax error as
 * the cause.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Hashtable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * A platform filter in LDAP syntax over the keys os and arch, for example
 * <code>(|(&amp;(os=win32)(arch=x86))(&amp;(os=linux)(arch=x86_64)))</code>.
 */
public class PlatformFilter {

	private final String filterString;
	private final Filter filter;
	private final InvalidSyntaxException syntaxError;

	/**
	 * @param filterString the filter; a filter with bad syntax matches no platform
	 */
	public PlatformFilter(String filterString) {
		this.filterString = filterString;
		Filter f = null;
		InvalidSyntaxException error = null;
		try {
			f = FrameworkUtil.createFilter(filterString);
		} catch (InvalidSyntaxException e) {
			error = e;
		}
		this.filter = f;
		this.syntaxError = error;
	}

	/**
	 * @return OK if the platform matches, otherwise an error naming the filter
	 */
	public IStatus matchesPlatform(String os, String arch) {
		if (filter != null) {
			// Only os and arch are put in the dictionary, each left out when null, so a filter
			// term on a missing key does not match.
			Hashtable<String, String> platform = new Hashtable<String, String>(4);
			if (os != null)
				platform.put("os", os); //$NON-NLS-1$
			if (arch != null)
				platform.put("arch", arch); //$NON-NLS-1$
			if (filter.match(platform))
				return Status.OK_STATUS;
		}
		// Reached both on a mismatch and on a bad filter; syntaxError is null in the first case.
		return Statuses.ERROR.get(syntaxError, Messages.PlatformFilter_doesNotMatch, filterString);
	}

	public String toString() {
		return filterString;
	}
}
