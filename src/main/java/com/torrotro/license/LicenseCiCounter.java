/*
 * Holds a license's per-type CI limits beside mutable counts of CIs, and checks the counts against
 * the limits. readFrom seeds a counter for every limited type from the repository. Callers then
 * change the shared AtomicIntegers directly as CIs are created or deleted. validate compares each
 * limited type's count with its limit. A type without a limit gets a counter on demand but is
 * never checked.
 */
package com.torrotro.license;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CI amounts a license allows, beside a live count of the CIs of each type.
 */
public class LicenseCiCounter {

    private final Map<Type, Integer> allowedCiAmounts;

    /**
     * computeIfAbsent on a ConcurrentHashMap gives concurrent first calls for one type the same
     * counter.
     */
    private final ConcurrentMap<Type, AtomicInteger> ciCounts = new ConcurrentHashMap<>();

    private LicenseCiCounter(Map<Type, Integer> allowedCiAmounts) {
        this.allowedCiAmounts = ImmutableMap.copyOf(allowedCiAmounts);
    }

    /**
     * Without a license nothing is limited; without a repository the counts start at zero.
     */
    public static LicenseCiCounter readFrom(License license, RepositoryService repositoryService) {
        LicenseCiCounter counter = new LicenseCiCounter(license == null ? ImmutableMap.of() : license.getAllowedCiAmounts());
        for (Type type : counter.allowedCiAmounts.keySet()) {
            // Only limited types are counted from the repository; any other type starts at zero
            // when it is first asked for.
            counter.getAtomicCiCount(type).set(repositoryService == null ? 0 : repositoryService.count(type));
        }
        return counter;
    }

    public Map<Type, Integer> allowedCiAmounts() {
        return allowedCiAmounts;
    }

    /**
     * The live count of a type, created at zero on first use.
     */
    public AtomicInteger getAtomicCiCount(Type type) {
        return ciCounts.computeIfAbsent(type, t -> new AtomicInteger(0));
    }

    public void validate() throws LicenseViolationException {
        for (Map.Entry<Type, Integer> allowed : allowedCiAmounts.entrySet()) {
            int count = getAtomicCiCount(allowed.getKey()).get();
            // A count equal to the limit passes: two Hosts under a limit of 2 pass, and a third
            // fails.
            if (count > allowed.getValue()) {
                throw new LicenseViolationException(String.format("%d CIs of type %s exist, but the license allows %d",
                        count, allowed.getKey(), allowed.getValue()));
            }
        }
    }
}
