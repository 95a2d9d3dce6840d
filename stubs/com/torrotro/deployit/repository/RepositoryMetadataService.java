package com.torrotro.deployit.repository;

import com.torrotro.license.LicenseViolationException;

/**
 * Stand-in for the host application's repository metadata: stores the first repository id, refuses others.
 */
public class RepositoryMetadataService {

    private String repositoryId;

    public synchronized void validateAndStoreRepositoryId(String id) throws LicenseViolationException {
        if (repositoryId == null) {
            repositoryId = id;
        } else if (!repositoryId.equals(id)) {
            throw new LicenseViolationException(String.format("the license is for repository %s, but this repository is %s",
                    id, repositoryId));
        }
    }
}
