/*
 * Command-line demo that loads a license, counts the CIs named on the command line against its
 * limits and prints the result. main builds the service and a repository holding one CI for each
 * type argument, reloads the license file, then calls initialize with the repository before
 * reading the license and its counter. It prints product, edition and expiry, the days left, and
 * each limited type's count against its limit, and only then validates. A license refusal or parse
 * failure prints its message and ends the process with status 1.
 */
package com.torrotro.license.example;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.service.DefaultLicenseService;

import java.util.Map;

/**
 * Arguments: the license file, the product name, then the type of each CI the repository holds.
 */
public class LicenseExample {

    public static void main(String[] args) throws Exception {
        DefaultLicenseService service = new DefaultLicenseService(args[0], args[1], new RepositoryMetadataService());
        RepositoryService repository = new RepositoryService();
        for (int i = 2; i < args.length; i++) {
            // Each argument adds one CI with its own id ci-N; N starts at 2 because args[0] and
            // args[1] are the file and the product.
            repository.create("ci-" + i, Type.valueOf(args[i]));
        }
        try {
            service.reload();
            service.initialize(repository);
            License license = service.getLicense();
            System.out.printf("Product %s, edition %s, expires after %s%n", license.getStringValue(LicenseProperty.PRODUCT),
                    license.getStringValue(LicenseProperty.EDITION), license.getStringValue(LicenseProperty.EXPIRES_AFTER));
            System.out.printf("Expired: %s, days left: %d%n", service.isLicenseExpired(), service.getValidPeriod().getDays());
            LicenseCiCounter counter = service.getCounter();
            // Only types that have a limit are listed, since the loop walks the license's allowed
            // amounts.
            for (Map.Entry<Type, Integer> allowed : counter.allowedCiAmounts().entrySet()) {
                System.out.printf("%s: %d of %d%n", allowed.getKey(), counter.getAtomicCiCount(allowed.getKey()).get(),
                        allowed.getValue());
            }
            // Validation comes after the printout, so the counts are shown even when a limit is
            // exceeded.
            service.validate();
            System.out.println("Validation passed");
            System.out.println(service.getLicenseRenewalMessage());
        } catch (LicenseViolationException | LicenseParseException e) {
            System.out.println("License refused: " + e.getMessage());
            // Status 1 tells a calling script the license was refused; any other exception
            // propagates out of main.
            System.exit(1);
        }
    }
}
