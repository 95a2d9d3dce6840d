/*
 * Accumulates net CI count changes per type for one operation: registerCreate adds, registerDelete
 * subtracts, and the loading cache creates a zero counter for each new type. rollbackTransaction
 * reads these totals to undo them.
 */
package com.torrotro.license.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class LicenseTransaction {
    private LoadingCache<Type,AtomicInteger> ciCountByType = CacheBuilder.newBuilder().build(new CacheLoader<Type, AtomicInteger>() {
        @Override
        public AtomicInteger load(Type key) throws Exception {
            return new AtomicInteger(0);
        }
    });

    public void registerCreate(Type t, int n) {
        ciCountByType.getUnchecked(t).addAndGet(n);
    }
    public void registerDelete(Type t, int n) {
        ciCountByType.getUnchecked(t).addAndGet(-n);
    }

    public Set<Type> getCiCountTypes() {
        return ciCountByType.asMap().keySet();
    }

    public int getCiCount(Type type) {
        // asMap().get does not load, so a type never registered returns null here rather than
        // zero.
        return ciCountByType.asMap().get(type).get();
    }
}
