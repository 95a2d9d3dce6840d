/*
 * Contract for holding one current license and its CI counter: initialize supplies the repository,
 * reload reads and validates, validate checks the held or a candidate license, and
 * startTransaction/rollbackTransaction record per-type CI changes and remove them from the
 * counter.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseViolationException;

import org.joda.time.Period;

public interface LicenseService {

    License getLicense();

    boolean isLicenseExpired();

    Period getValidPeriod();

    String getProduct();

    void validate() throws LicenseViolationException;

    void validate(License license) throws LicenseViolationException;

    void reload() throws LicenseViolationException, LicenseParseException;

    LicenseCiCounter getCounter();

    void initialize(RepositoryService repositoryService);

    LicenseTransaction startTransaction();

    void rollbackTransaction(LicenseTransaction transaction);
}
