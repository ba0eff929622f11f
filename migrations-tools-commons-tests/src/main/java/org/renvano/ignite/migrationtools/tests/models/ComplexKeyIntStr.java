/*
 * Composite cache key that pairs an int ID with a string used for affinity. Both fields take part
 * in equality and hashing, so keys match only when the ID and the string both match.
 */
package org.renvano.ignite.migrationtools.tests.models;

import java.util.Objects;

import org.apache.ignite.cache.affinity.AffinityKeyMapped;

public class ComplexKeyIntStr {
    private int ID;

    /**
     * Ignite places entries by this field alone, so keys that share the string are stored together
     * whatever their ID.
     */
    @AffinityKeyMapped
    private String AFFINITY_STR;

    public ComplexKeyIntStr(int id, String affinityStr) {
        this.ID = id;
        this.AFFINITY_STR = affinityStr;
    }

    public int getId() {
        return ID;
    }

    public String getAffinityStr() {
        return AFFINITY_STR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComplexKeyIntStr that = (ComplexKeyIntStr) o;
        return ID == that.ID &&
                Objects.equals(AFFINITY_STR, that.AFFINITY_STR);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ID, AFFINITY_STR);
    }
}
