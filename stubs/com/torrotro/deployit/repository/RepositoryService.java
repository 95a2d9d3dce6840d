package com.torrotro.deployit.repository;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Stand-in for the host application's repository, which can't be had: CI ids held in memory by type.
 */
public class RepositoryService {

    private final SetMultimap<Type, String> cis = HashMultimap.create();

    public void create(String id, Type type) {
        cis.put(type, id);
    }

    public int count(Type type) {
        return cis.get(type).size();
    }
}
