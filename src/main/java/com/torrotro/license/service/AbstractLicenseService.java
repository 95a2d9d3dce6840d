/*
 * Checks a license against the configured product, expiry date, a minimum license version and a
 * set of allowed editions, then records its repository id. Subclasses supply readLicense; reload
 * reads the file, rebuilds the CI counter from the new license and validates both. initialize
 * supplies the repository and builds the counter from whatever license is current, and getCounter
 * fails until that has happened. Expiry and remaining-period answers take today's date from the
 * injected clock. Transactions are rolled back by subtracting their recorded per-type counts from
 * the shared counter.
 */
package com.torrotro.license.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseVersion3;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.RealClock;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseService implements LicenseService {

    protected static final Logger log = LoggerFactory.getLogger(AbstractLicenseService.class);

    /**
     * Licenses below this version are rejected by validateLicenseProperties through
     * isAtLeastVersion.
     */
    protected static final int MINIMUM_LICENSE_VERSION = 3;

    /**
     * Source of "now" for every expiry check and for getValidPeriod, so a caller can fix the date
     * by passing its own clock.
     */
    protected final Clock clock;

    protected final File licenseFile;

    protected final String product;

    /**
     * Compared as plain strings against the license's EDITION property, so any other edition value
     * fails isValidEdition.
     */
    protected final Set<String> allowedEditions = ImmutableSet.of(LicenseVersion3.Edition.Trial.name(),
            LicenseVersion3.Edition.Enterprise.name());

    /**
     * Replaced by reload; isLicenseExpired, getValidPeriod, getLicense and validate() all read
     * this field.
     */
    protected License license;

    /**
     * Replaced as a whole by reLoadCiCounter, so counts held by a previous counter are not carried
     * over; rollbackTransaction adjusts this instance.
     */
    protected LicenseCiCounter ciCounter;

    protected RepositoryService repositoryService;

    protected RepositoryMetadataService repositoryMetadataService;

    /**
     * Create a new {@link AbstractLicenseService} instance.
     *
     * @param licensePath
     *            the filesystem path to the license file.
     * @param product
     *            the name of the product being licensed.  This value is matched against the license's product.
     * @param repositoryMetadataService
     *            a service used to validate and store the license's repository id.
     */
    public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService)
            throws IOException {
        // Delegates with a RealClock, so dates follow the system's real time.
        this(licensePath, product, repositoryMetadataService, new RealClock());
    }

    public AbstractLicenseService(String licensePath, String product,
            RepositoryMetadataService repositoryMetadataService, Clock clock) {
        this.product = product;
        this.licenseFile = new File(licensePath);
        // Only the metadata service is null-checked here; product and clock are stored as given.
        this.repositoryMetadataService = Preconditions.checkNotNull(repositoryMetadataService);
        this.clock = clock;
    }

    /**
     * Must run before getCounter, which throws while ciCounter is still null.
     */
    public void initialize(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        reLoadCiCounter();
    }

    protected void logLicenseError(File licenseFile) {
        log.warn("*** Please contact your TorroTro sales representative to obtain a valid license.");
        log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
    }

    protected void logLicenseVersionError(License license, int minimumLicenseVersion) {
        log.error("*** Your license is version {}, but a minimum version of {} is required", license.getLicenseVersion(), minimumLicenseVersion);
        log.error("*** Please contact your TorroTro sales representative to obtain a valid license.");
    }

    protected void reLoadCiCounter() {
        log.debug("Loading license CI counter using current license.");
        // Built from the license currently held in the field, so call this after any change to
        // license.
        ciCounter = LicenseCiCounter.readFrom(license, this.repositoryService);
        log.debug("License CI counter loaded and contains {} allowed CIs.", ciCounter.allowedCiAmounts().size());
    }

    protected void logLicenseEditionError(License license) {
        log.error("*** Your license has edition {}, but only {} is allowed", license.getStringValue(LicenseProperty.EDITION),
                allowedEditions);
        log.error("*** Please contact your TorroTro sales representative to obtain a valid license.");
    }

    @Override
    public String getProduct() {
        return product;
    }

    @Override
    public LicenseCiCounter getCounter() {
        if (ciCounter == null) {
            throw new IllegalStateException("ciCounter is null. Did you forget to initialize the license server?");
        }
        return ciCounter;
    }

    @Override
    public boolean isLicenseExpired() {
        return license.isDateExpired(new LocalDate(clock.millis()));
    }

    @Override
    public Period getValidPeriod() {
        LocalDate localDateValue = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
        LocalDate now = new LocalDate(clock.millis());
        // For example, three days before EXPIRES_AFTER this yields a period of 3 days; on the
        // expiry date itself now is not after it, giving 0 days; any later day returns
        // Period.ZERO.
        if (now.isAfter(localDateValue)) {
            return Period.ZERO;
        }
        // PeriodType.days() keeps the result as a single day count instead of splitting it into
        // months and days.
        return new Period(now, localDateValue, PeriodType.days());
    }

    /**
     * Checks the held license and the held counter, so reload or initialize must have set both.
     */
    public void validate() throws LicenseViolationException {
        validateLicenseProperties(license);
        ciCounter.validate();
    }

    /**
     * Checks a candidate license with a throwaway counter, leaving the held license and counter
     * untouched.
     */
    public void validate(License license) throws LicenseViolationException {
        validateLicenseProperties(license);
        LicenseCiCounter tmpCiCounter = LicenseCiCounter.readFrom(license, repositoryService);
        tmpCiCounter.validate();
    }

    public void reload() throws LicenseViolationException, LicenseParseException {
        // The new license and counter are assigned before validate runs, so they stay in place
        // even if validation throws.
        license = readLicense(licenseFile);
        reLoadCiCounter();
        validate();
    }

    public License getLicense() {
        return license;
    }

    @Override
    public LicenseTransaction startTransaction() {
        return new LicenseTransaction();
    }

    @Override
    public void rollbackTransaction(LicenseTransaction transaction) {
        for (Type ciCountType : transaction.getCiCountTypes()) {
            // Subtracts each type's net transaction count: registered creates lower the counter,
            // and registered deletes, stored as negative numbers, raise it back.
            ciCounter.getAtomicCiCount(ciCountType).addAndGet(-transaction.getCiCount(ciCountType));
        }
    }

    protected void validateLicenseProperties(License license) throws LicenseViolationException {
        // A dummy license skips every check below, including the repository id.
        if (license.isDummyLicense()) {
            return;
        }
        String licenseProduct = license.getStringValue(LicenseProperty.PRODUCT);
        // Compared with this.product as receiver, so a missing product value is treated as a
        // mismatch.
        if (!this.product.equals(licenseProduct)) {
            throw new LicenseProductException(String.format("license is issued for %s, but used in %s", licenseProduct, this.product));
        }
        // Checks run in a fixed order and the first failure is thrown, so the repository id is
        // stored only after all other checks pass.
        if (license.isDateExpired(new LocalDate(clock.millis()))) {
            throw new LicensePeriodExpiredException("the license has expired");
        }
        if (!license.isAtLeastVersion(MINIMUM_LICENSE_VERSION)) {
            throw new LicenseVersionException(String.format("for this version of %s, a license version %d or higher is required",
                    license.getStringValue(LicenseProperty.PRODUCT), MINIMUM_LICENSE_VERSION));
        }
        if (!isValidEdition(license)) {
            throw new LicenseEditionException(String.format("for this version of %s, the license must be one of %s",
                    license.getStringValue(LicenseProperty.PRODUCT), allowedEditions));
        }
        String stringValue = license.getStringValue(LicenseProperty.REPOSITORY_ID);
        // A null or empty repository id skips the metadata service entirely.
        if (!Strings.isNullOrEmpty(stringValue)) {
            repositoryMetadataService.validateAndStoreRepositoryId(stringValue);
        }
    }

    protected boolean isValidEdition(License license) {
        return allowedEditions.contains(license.getStringValue(LicenseProperty.EDITION));
    }

    /**
     * Subclasses turn the file into a License; reload calls this first.
     */
    protected abstract License readLicense(File licenseFile) throws LicenseParseException, LicenseViolationException;

}
