/*
 * Builds a repository collection from a java.util.List, passing the given list straight to the
 * superclass constructor.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.repository.AbstractRepositoryCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A repository collection backed by a list.
 */
public class RepositoryList extends AbstractRepositoryCollection {

    public RepositoryList(List repositories) {
        super(repositories);
    }

    public RepositoryList() {
        // Starts with a new empty ArrayList.
        this(new ArrayList());
    }

}
