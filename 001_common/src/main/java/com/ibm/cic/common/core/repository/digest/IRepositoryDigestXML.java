/*
 * Constant names for the elements and attributes of the repository digest XML, grouped into nested
 * interfaces so callers write qualified names such as Elements.OFFERING or Attrs.VERSION. All
 * fields are implicitly public static final String, and implementing the outer interface makes the
 * nested names visible without the prefix.
 */
package com.ibm.cic.common.core.repository.digest;

public interface IRepositoryDigestXML {
	interface Attrs {
		static final String ID = "id"; //$NON-NLS-1$
		static final String OFFERING_ID = "offeringId"; //$NON-NLS-1$
		static final String NAME = "name"; //$NON-NLS-1$
		static final String ALIAS = "alias"; //$NON-NLS-1$
		static final String LOCATION = "location"; //$NON-NLS-1$
		static final String VERSION = "version"; //$NON-NLS-1$
		static final String OFFERING_VERSION = "offeringVersion"; //$NON-NLS-1$
		static final String DISPLAY_VERSION = "displayVersion"; //$NON-NLS-1$
		static final String SIZE = "size"; //$NON-NLS-1$
		static final String FILE_COUNT = "fileCount"; //$NON-NLS-1$
		static final String LANG = "lang"; //$NON-NLS-1$
		static final String USE_CONTENT_DATA = "useContentData"; //$NON-NLS-1$
	}

	/**
	 * Element tag names; REPOSITORY_DIGEST here has the same string value as PI.REPOSITORY_DIGEST.
	 */
	interface Elements {
		static final String REPOSITORY_DIGEST = "repositoryDigest"; //$NON-NLS-1$
		static final String REPOSITORY = "repository"; //$NON-NLS-1$
		static final String OFFERING = "offering"; //$NON-NLS-1$
		static final String FIX = "fix"; //$NON-NLS-1$
		static final String BASE_OFFERING = "baseOffering"; //$NON-NLS-1$
		static final String INFORMATION = "information"; //$NON-NLS-1$
		static final String DICTIONARY = "dictionary"; //$NON-NLS-1$
		static final String FILE = "file"; //$NON-NLS-1$
		static final String TOC = "toc"; //$NON-NLS-1$
	}

	/**
	 * Holds one constant whose value matches Elements.REPOSITORY_DIGEST.
	 */
	interface PI {
		static final String REPOSITORY_DIGEST = "repositoryDigest"; //$NON-NLS-1$
	}
}
