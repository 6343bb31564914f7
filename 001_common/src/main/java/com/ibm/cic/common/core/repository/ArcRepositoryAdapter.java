/*
 * Lets a caller reach the ZipRepository behind an adapter and that repository's archive handler.
 * Each call goes through to the wrapped repository, so the handler is never held here.
 */
package com.ibm.cic.common.core.repository;

/**
 * The archive view of a zip repository, obtained through getAdapter(ArcRepositoryAdapter.class).
 */
public class ArcRepositoryAdapter {

	private final ZipRepository m_repository;

	public ArcRepositoryAdapter(ZipRepository repository) {
		m_repository = repository;
	}

	public ZipRepository getRepository() {
		return m_repository;
	}

	/**
	 * @return the handler of the repository's archive
	 */
	public IZipFileHandler getArcHandler() {
		return m_repository.getArcHandler();
	}
}
