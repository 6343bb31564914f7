/*
 * Holds the names the compatibility map parser compares against: the processing instruction target
 * with the one format version it accepts, the element names, and the attribute names. Each group
 * is a nested holder class whose private constructor asserts false, so none is meant to be
 * instantiated.
 */
package com.ibm.cic.common.core.compat;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

class CompatMapXml {
	
	public static class PI {
		public static final String COMPATIBILITY = "compatibility"; //$NON-NLS-1$
		public static final Version VERSION = new Version(0, 0, 1);
		/**
		 * Both bounds are the same version and both are inclusive, so only exactly 0.0.1 is in
		 * range.
		 */
		public static final VersionRange TOLERANCE = new VersionRange(VERSION, true, VERSION, true);
		
		private PI() {
			assert false;
		}
	}
	
	public static class Elements {
		/**
		 * Equals the processing instruction target, but the two are compared in separate places.
		 */
		public static final String COMPATIBILITY = "compatibility"; //$NON-NLS-1$
		public static final String OFFERING = "offering"; //$NON-NLS-1$
		public static final String INFORMATION = "information"; //$NON-NLS-1$
		public static final String VERSION = "version"; //$NON-NLS-1$
		public static final String NAME = "name"; //$NON-NLS-1$
		public static final String FEATURES = "features"; //$NON-NLS-1$
		public static final String FEATURE = "feature"; //$NON-NLS-1$
		
		private Elements() {
			assert false;
		}
	}

	// Attribute names
	public static final class Attrs {
	
		public static final String ID = "id"; //$NON-NLS-1$
		public static final String RANGE = "range"; //$NON-NLS-1$
		public static final String EXTERNAL = "external"; //$NON-NLS-1$
		public static final String INTERNAL = "internal"; //$NON-NLS-1$
		public static final String LANG = "lang"; //$NON-NLS-1$
		public static final String EXTENSION = "extension"; //$NON-NLS-1$
		public static final String BASE = "base"; //$NON-NLS-1$
	
		private Attrs() {
			assert false;
		}
	}

	private CompatMapXml() {
		assert false;
	}

}
