// Stand-in for the Ignite 2 examples model (not on Maven Central), for the tests only: the members
// the tests use.
package org.apache.ignite.examples.model;

public class Address {
    private String street;

    private int zip;

    public Address() {
    }

    public Address(String street, int zip) {
        this.street = street;
        this.zip = zip;
    }
}
