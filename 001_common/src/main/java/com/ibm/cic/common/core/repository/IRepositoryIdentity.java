package com.ibm.cic.common.core.repository;

/**
 * The identity of a repository object, obtained through getAdapter(IRepositoryIdentity.class): two
 * identities are equal only when they belong to the same repository object.
 */
public interface IRepositoryIdentity {
}
