/*
 * Holds one parameter name and a replaceable untyped value, which OpticonParamValueList.toBytes
 * casts to a byte array unless it is null.
 */
package com.jaldetor.lib.barcode.vendor.opticon.param;

public class OpticonParamValue {

    private final OpticonParamName name;
    private Object value;

    public OpticonParamValue(OpticonParamName name) {
        this.name = name;
        this.value = null;
    }

    public OpticonParamValue(OpticonParamName name, Object value) {
        this.name = name;
        this.value = value;
    }

    public OpticonParamName getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Overloads rather than overrides Object.equals and tests identity with ==, so collections
     * that call equals(Object) never reach it.
     */
    public boolean equals(OpticonParamName name) {
        if (this.name == name) {
            return true;
        }
        return false;
    }
}
