/*
 * Pairs a fixed parameter name with a mutable, untyped value. The value stays null until the
 * two-argument constructor or setValue supplies one.
 */
package com.jaldetor.lib.barcode.vendor.motorola.param;

public class SSIParamValue {
    private final SSIParamName name;
    private Object value;

    public SSIParamValue(SSIParamName name) {
        this.name = name;
        this.value = null;
    }

    public SSIParamValue(SSIParamName name, Object value) {
        this.name = name;
        this.value = value;
    }

    public SSIParamName getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Overloads Object.equals rather than overriding it, and compares names by reference with ==.
     * Collections that call equals(Object) therefore never reach this method.
     */
    public boolean equals(SSIParamName name) {
        if (this.name == name)
            return true;
        return false;
    }

}
