/*
 * Adds only its own type and version strings, which it passes to the abstract cache handler; that
 * handler does all the work.
 */
package com.ibm.cic.common.core.repository;

/**
 * The cache handler of repository types whose "MemoryCache" is a {@link MemoryRepository}: the
 * content of the master repository is read once into memory.
 */
public class MemoryRepositoryCacheHandler extends AbstractRepositoryCacheHandler {

	public static final String REPOSITORY_TYPE = "MemoryCacheHandler"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	public MemoryRepositoryCacheHandler() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
	}
}
