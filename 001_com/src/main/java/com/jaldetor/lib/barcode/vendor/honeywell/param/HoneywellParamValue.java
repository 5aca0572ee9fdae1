/*
 * Holds one parameter name together with a value and the ResultCode of the operation on it. The
 * name is fixed at construction, while value and result can be changed later.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.param;

import com.jaldetor.lib.barcode.vendor.honeywell.type.ResultCode;

public class HoneywellParamValue {
    private final HoneywellParamName name;
    private Object value;
    private ResultCode result;

    /**
     * Starts with an empty-string value and an UNKNOWN result, so getValue returns "" until
     * setValue is called.
     */
    public HoneywellParamValue(HoneywellParamName name) {
        this.name = name;
        this.value = "";
        this.result = ResultCode.UNKNOWN;
    }

    public HoneywellParamValue(HoneywellParamName name, Object value) {
        this.name = name;
        this.value = value;
        this.result = ResultCode.UNKNOWN;
    }

    public HoneywellParamValue(HoneywellParamName name, Object value, ResultCode result) {
        this.name = name;
        this.value = value;
        this.result = result;
    }

    public HoneywellParamName getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ResultCode getResult() {
        return result;
    }

    public void setResult(ResultCode result) {
        this.result = result;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections still use identity equality.
     * It compares only the name, by reference.
     */
    public boolean equals(HoneywellParamName code) {
        if (name == code) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[").append(name.toString()).append("], [").append(value).append("], [").append(result).append("]");
        return buffer.toString();
    }
}
