/*
 * License service that reads and parses the license file and installs new license content.
 * readLicense reads the file as UTF-8 and hands the text to parseLicense. parseLicense turns each
 * known property into a typed value and picks LicenseVersion3 or License by version. reload wraps
 * the inherited reload so that version and edition refusals are logged before they are rethrown.
 * installNewLicense parses and validates new content before anything is written, then writes the
 * file and reloads, so the current license is always the one read back from the file.
 */
package com.torrotro.license.service;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.base.Splitter;
import com.google.common.io.Files;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseVersion3;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.joda.time.LocalDate;

/**
 * Reads the license file as {@link Properties} text, one line for each {@link LicenseProperty} it has.
 */
public class DefaultLicenseService extends AbstractLicenseService implements LicenseInstallService {

    public DefaultLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService)
            throws IOException {
        super(licensePath, product, repositoryMetadataService);
    }

    /**
     * Takes the clock used for expiry checks; the test passes a method reference over its own
     * millisecond counter.
     */
    public DefaultLicenseService(String licensePath, String product,
            RepositoryMetadataService repositoryMetadataService, Clock clock) {
        super(licensePath, product, repositoryMetadataService, clock);
    }

    @Override
    public void reload() throws LicenseViolationException, LicenseParseException {
        try {
            super.reload();
        } catch (LicenseVersionException e) {
            logLicenseVersionError(license, MINIMUM_LICENSE_VERSION);
            throw e;
        } catch (LicenseEditionException e) {
            logLicenseEditionError(license);
            throw e;
        }
    }

    @Override
    protected License readLicense(File licenseFile) throws LicenseParseException, LicenseViolationException {
        String content;
        try {
            content = Files.asCharSource(licenseFile, UTF_8).read();
        } catch (IOException e) {
            // A missing or unreadable file counts as a violation, not a parse error; the test
            // expects LicenseViolationException after the file is deleted.
            logLicenseError(licenseFile);
            throw new LicenseViolationException("the license file is missing or unreadable: " + e);
        }
        return parseLicense(content);
    }

    protected License parseLicense(String content) throws LicenseParseException {
        // EnumMap keeps the values in enum order and accepts only LicenseProperty keys.
        Map<LicenseProperty, Object> values = new EnumMap<>(LicenseProperty.class);
        try {
            Properties properties = new Properties();
            properties.load(new StringReader(content));
            // Only keys named after a LicenseProperty are read: any other key in the content is
            // ignored, and an absent key leaves no entry. Values are trimmed first, so trailing
            // spaces don't break numbers or dates.
            for (LicenseProperty property : LicenseProperty.values()) {
                String value = properties.getProperty(property.name());
                if (value != null) {
                    values.put(property, parseValue(property, value.trim()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new LicenseParseException("not a license: " + e.getMessage(), e);
        }
        // Only the version and the expiry are required; PRODUCT, EDITION, REPOSITORY_ID and the CI
        // limits may be absent. Empty content fails here.
        if (!values.containsKey(LicenseProperty.LICENSE_VERSION) || !values.containsKey(LicenseProperty.EXPIRES_AFTER)) {
            throw new LicenseParseException("not a license: LICENSE_VERSION and EXPIRES_AFTER are required");
        }
        // equals(3) compares boxed Integers, so both "3" and "03" give LicenseVersion3; every
        // other version gives a plain License.
        return values.get(LicenseProperty.LICENSE_VERSION).equals(3) ? new LicenseVersion3(values) : new License(values);
    }

    /**
     * Turns a trimmed value into the type License expects for that property: an Integer, a
     * LocalDate, a map of Type to Integer, or the string itself.
     */
    private static Object parseValue(LicenseProperty property, String value) {
        switch (property) {
        case LICENSE_VERSION:
            return Integer.valueOf(value);
        case EXPIRES_AFTER:
            return LocalDate.parse(value);
        case ALLOWED_CI_AMOUNTS:
            Map<Type, Integer> amounts = new LinkedHashMap<>();
            // "test.Host:2, test.Other:5" becomes {test.Host=2, test.Other=5} in written order.
            // Empty entries are skipped, so an empty value gives an empty map and no limits. An
            // entry without exactly one ':' or a repeated type throws IllegalArgumentException.
            Splitter.on(',').trimResults().omitEmptyStrings().withKeyValueSeparator(Splitter.on(':').trimResults()).split(value)
                    .forEach((type, amount) -> amounts.put(Type.valueOf(type), Integer.valueOf(amount)));
            return amounts;
        default:
            return value;
        }
    }

    /**
     * A failure leaves the current license and its file in place.
     */
    @Override
    public License installNewLicense(String newLicenseContent) throws LicenseInstallationFailedException {
        try {
            // The candidate is validated on its own before the file is touched, so a refused
            // license leaves both the file and the loaded license as they were.
            validate(parseLicense(newLicenseContent));
            Files.asCharSink(licenseFile, UTF_8).write(newLicenseContent);
            // Reloading rereads the file just written, so the returned license is the one parsed
            // from disk, the same object getLicense returns afterwards.
            reload();
            return license;
        } catch (LicenseParseException | LicenseViolationException | IOException e) {
            // Parse errors, violations and write failures all come out as one exception type, with
            // the cause kept.
            throw new LicenseInstallationFailedException("the license was not installed: " + e.getMessage(), e);
        }
    }

    @Override
    public String getLicenseRenewalMessage() {
        // After expiry the message is fixed. Before it, the number comes from getValidPeriod, for
        // example 10 days when the clock is ten days before EXPIRES_AFTER.
        if (isLicenseExpired()) {
            return "Your license has expired. Please contact your TorroTro sales representative to obtain a valid license.";
        }
        return String.format("Your license expires in %d days.", getValidPeriod().getDays());
    }
}
