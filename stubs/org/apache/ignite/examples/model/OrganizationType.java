// Stand-in for the Ignite 2 examples model (not on Maven Central), for the tests only: the members
// the tests use.
package org.apache.ignite.examples.model;

public enum OrganizationType {
    GOVERNMENT,
    PRIVATE,
    NON_PROFIT
}
