/*
 * Immutable holder of parsed license values keyed by LicenseProperty, with typed getters that cast
 * the stored value. The values are copied on construction, so later changes to the caller's map
 * don't reach the license. Expiry is judged by comparing a given day with EXPIRES_AFTER.
 */
package com.torrotro.license;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * A parsed license: the version an Integer, EXPIRES_AFTER a LocalDate, ALLOWED_CI_AMOUNTS a
 * Map of Type to Integer, and the other properties strings.
 */
public class License {

    private final Map<LicenseProperty, Object> values;

    public License(Map<LicenseProperty, ?> values) {
        // ImmutableMap.copyOf rejects null keys and values.
        this.values = ImmutableMap.copyOf(values);
    }

    public int getLicenseVersion() {
        // The cast unboxes, so a map without LICENSE_VERSION throws NullPointerException here;
        // parseLicense rules this out by requiring the key.
        return (Integer) values.get(LicenseProperty.LICENSE_VERSION);
    }

    public boolean isAtLeastVersion(int version) {
        return getLicenseVersion() >= version;
    }

    /**
     * Null where the license lacks the property.
     */
    public String getStringValue(LicenseProperty property) {
        Object value = values.get(property);
        return value == null ? null : value.toString();
    }

    public LocalDate getLocalDateValue(LicenseProperty property) {
        return (LocalDate) values.get(property);
    }

    @SuppressWarnings("unchecked")
    public Map<Type, Integer> getAllowedCiAmounts() {
        // Without ALLOWED_CI_AMOUNTS an empty map comes back, so no type is limited.
        return (Map<Type, Integer>) values.getOrDefault(LicenseProperty.ALLOWED_CI_AMOUNTS, ImmutableMap.of());
    }

    /**
     * True only when the day is after EXPIRES_AFTER: the expiry day itself is still valid.
     */
    public boolean isDateExpired(LocalDate day) {
        // With EXPIRES_AFTER on day 11 of a month, day 11 gives false and day 12 gives true.
        return day.isAfter(getLocalDateValue(LicenseProperty.EXPIRES_AFTER));
    }

    /**
     * Always false: the license checks apply to every license that is read.
     */
    public boolean isDummyLicense() {
        return false;
    }
}
