package com.ibm.cic.common.core.repository;

/**
 * A view of a repository that shows only part of its content.
 */
public interface IFilterRepository extends IRepository {
}
