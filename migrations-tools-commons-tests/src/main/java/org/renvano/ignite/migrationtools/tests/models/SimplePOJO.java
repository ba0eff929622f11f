/*
 * Holds a name, an int amount and a BigDecimal amount, set once through the three-argument
 * constructor and read back through getters; there are no setters.
 */
package org.renvano.ignite.migrationtools.tests.models;

import java.math.BigDecimal;

public class SimplePOJO {
    private String name;

    private int amount;

    private BigDecimal decimalAmount;

    /**
     * Leaves name and decimalAmount null and amount zero.
     */
    public SimplePOJO() {
    }

    public SimplePOJO(String name, int amount, BigDecimal decimalAmount) {
        this.name = name;
        this.amount = amount;
        this.decimalAmount = decimalAmount;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }

    public BigDecimal getDecimalAmount() {
        return decimalAmount;
    }
}
