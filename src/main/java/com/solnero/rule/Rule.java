/*
 * Extends the stored rule record with a value slot; createRule leaves it null.
 */
package com.solnero.rule;

public class Rule extends RulePO {
    private Object value;

    public final Object getValue() {
        return value;
    }

    public final void setValue(Object value) {
        this.value = value;
    }
}
