/*
 * Tests DefaultLicenseService against a temporary license file and a clock the test controls.
 * setUp puts two Host CIs in the repository and builds the service with now::get as its Clock. It
 * then writes and reloads VALID, so each test starts from a loaded version-3 license that allows
 * two Hosts. Tests move the clock with setToday and rewrite the file through reload to drive the
 * expiry, refusal and installation cases.
 */
package com.torrotro.license.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.*;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultLicenseServiceTest {

    /** A later line overrides an earlier one. */
    private static final String VALID = "LICENSE_VERSION=3\nPRODUCT=Tester\nEDITION=Enterprise\n"
            + "EXPIRES_AFTER=2027-03-11\nREPOSITORY_ID=repo-1\nALLOWED_CI_AMOUNTS=test.Host:2\n";

    private static final Type HOST = Type.valueOf("test.Host");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Milliseconds returned by the service's clock; setToday moves it, so the expiry tests don't
     * depend on the real date.
     */
    private final AtomicLong now = new AtomicLong();

    private final RepositoryService repository = new RepositoryService();

    private File file;

    private DefaultLicenseService service;

    @Before
    public void setUp() throws Exception {
        // Day 1 sets the clock ten days before the EXPIRES_AFTER day in VALID (day 11), so
        // reload(VALID) passes the period check.
        setToday(1);
        // Two Hosts equal VALID's limit of 2, so validation passes until a third Host is created.
        repository.create("a", HOST);
        repository.create("b", HOST);
        file = folder.newFile();
        service = new DefaultLicenseService(file.getPath(), "Tester", new RepositoryMetadataService(), now::get);
        reload(VALID);
    }

    private void setToday(int dayOfMarch) {
        // Start of the day in the JVM's default time zone.
        now.set(new LocalDate(2027, 3, dayOfMarch).toDateTimeAtStartOfDay().getMillis());
    }

    private void reload(String content) throws Exception {
        Files.asCharSink(file, UTF_8).write(content);
        service.reload();
    }

    @Test
    public void reloadRefusesEachBrokenRule() throws Exception {
        // Each case appends one line to VALID, and the later line overrides, so exactly one
        // property differs from the valid license.
        assertThrows(LicenseProductException.class, () -> reload(VALID + "PRODUCT=Other\n"));
        assertThrows(LicensePeriodExpiredException.class, () -> reload(VALID + "EXPIRES_AFTER=2027-02-28\n"));
        assertThrows(LicenseVersionException.class, () -> reload(VALID + "LICENSE_VERSION=2\n"));
        assertThrows(LicenseEditionException.class, () -> reload(VALID + "EDITION=Community\n"));
        assertThrows(LicenseViolationException.class, () -> reload(VALID + "REPOSITORY_ID=repo-2\n"));
        assertThrows(LicenseParseException.class, () -> reload(VALID + "EXPIRES_AFTER=soon\n"));
        assertThrows(LicenseParseException.class, () -> reload(VALID + "ALLOWED_CI_AMOUNTS=test.Host:many\n"));
        // Reloading VALID again must succeed and yield LicenseVersion3, because its version is 3.
        reload(VALID);
        assertTrue(service.getLicense() instanceof LicenseVersion3);
        // With the file deleted, readLicense gets an IOException and turns it into
        // LicenseViolationException.
        assertTrue(file.delete());
        assertThrows(LicenseViolationException.class, service::reload);
    }

    @Test
    public void expiryDayIsStillValid() {
        // Day 11 is the EXPIRES_AFTER day itself, which still counts as valid, and day 12 is the
        // first expired day; getValidPeriod is expected to give 0 days on both.
        setToday(11);
        assertEquals(false, service.isLicenseExpired());
        assertEquals(0, service.getValidPeriod().getDays());
        setToday(12);
        assertEquals(true, service.isLicenseExpired());
        assertEquals(0, service.getValidPeriod().getDays());
    }

    @Test
    public void validateAllowsCisUpToTheLicensedAmount() throws Exception {
        service.initialize(repository);
        service.validate();
        // initialize is called again after the third create so that the counter sees three Hosts
        // against the limit of 2.
        repository.create("c", HOST);
        service.initialize(repository);
        assertThrows(LicenseViolationException.class, service::validate);
    }

    @Test
    public void validateOfACandidateKeepsTheCurrentLicense() throws Exception {
        service.initialize(repository);
        License current = service.getLicense();
        // A limit of 1 is below the two Hosts, so validating the candidate fails, yet getLicense
        // must still return the same object.
        License candidate = service.parseLicense(VALID + "ALLOWED_CI_AMOUNTS=test.Host:1\n");
        assertThrows(LicenseViolationException.class, () -> service.validate(candidate));
        assertSame(current, service.getLicense());
    }

    @Test
    public void rollbackPutsCountsBack() {
        service.initialize(repository);
        // HOST has a limit and starts at 2. test.Dictionary has none, so its counter is created at
        // 0 on first use and goes to -1. Rolling back the registered create and delete is expected
        // to restore 2 and 0.
        Type unlimited = Type.valueOf("test.Dictionary");
        LicenseCiCounter counter = service.getCounter();
        LicenseTransaction transaction = service.startTransaction();
        counter.getAtomicCiCount(HOST).addAndGet(1);
        transaction.registerCreate(HOST, 1);
        counter.getAtomicCiCount(unlimited).addAndGet(-1);
        transaction.registerDelete(unlimited, 1);
        service.rollbackTransaction(transaction);
        assertEquals(2, counter.getAtomicCiCount(HOST).get());
        assertEquals(0, counter.getAtomicCiCount(unlimited).get());
    }

    @Test
    public void installReplacesLicenseAndFile() throws Exception {
        // Trial is an allowed edition, so the content passes validation, the file holds exactly
        // this text and the returned license becomes the current one.
        String content = VALID + "EDITION=Trial\n";
        License installed = service.installNewLicense(content);
        assertSame(installed, service.getLicense());
        assertEquals("Trial", installed.getStringValue(LicenseProperty.EDITION));
        assertEquals(content, Files.asCharSource(file, UTF_8).read());
    }

    @Test
    public void failedInstallKeepsLicenseAndFile() throws Exception {
        License current = service.getLicense();
        // Empty content fails parsing for lack of LICENSE_VERSION, and the second fails validation
        // on PRODUCT; both must leave the loaded license and VALID in the file.
        assertThrows(LicenseInstallationFailedException.class, () -> service.installNewLicense(""));
        assertThrows(LicenseInstallationFailedException.class, () -> service.installNewLicense(VALID + "PRODUCT=Other\n"));
        assertSame(current, service.getLicense());
        assertEquals(VALID, Files.asCharSource(file, UTF_8).read());
    }

    @Test
    public void renewalMessageFollowsExpiry() {
        // Ten days separate setToday(1) from the EXPIRES_AFTER day.
        assertEquals("Your license expires in 10 days.", service.getLicenseRenewalMessage());
        setToday(12);
        assertTrue(service.getLicenseRenewalMessage().startsWith("Your license has expired."));
    }
}
