package org.renvano.ignite.tests.e2e.impl;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;

import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.examples.model.Address;
import org.apache.ignite.examples.model.Organization;
import org.apache.ignite.examples.model.OrganizationType;

/**
 * A cache of organizations: its configuration, and example entries. Only the name is a query
 * field; the rest of an organization is stored as extra fields.
 */
public class MyOrganizationsCacheTest {
    public Map.Entry<Long, Organization> supplyExample(int n) {
        Organization org = new Organization((long) n, "Organization " + n, new Address("Street " + n, 10_000 + n),
                OrganizationType.values()[n % OrganizationType.values().length], new Timestamp(System.currentTimeMillis()));
        return Map.entry(org.id(), org);
    }

    public CacheConfiguration<Long, Organization> cacheConfiguration() {
        QueryEntity entity = new QueryEntity(Long.class, Organization.class)
                .addQueryField("name", String.class.getName(), null);
        return new CacheConfiguration<Long, Organization>("MyOrganizations")
                .setQueryEntities(Collections.singleton(entity));
    }
}
