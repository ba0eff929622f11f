// Stand-in for the Ignite 2 examples model (not on Maven Central), for the tests only: the members
// the tests use.
package org.apache.ignite.examples.model;

import java.sql.Timestamp;

public class Organization {
    private Long id;

    private String name;

    private Address addr;

    private OrganizationType type;

    private Timestamp lastUpdated;

    public Organization() {
    }

    public Organization(Long id, String name, Address addr, OrganizationType type, Timestamp lastUpdated) {
        this.id = id;
        this.name = name;
        this.addr = addr;
        this.type = type;
        this.lastUpdated = lastUpdated;
    }

    public Long id() {
        return id;
    }
}
