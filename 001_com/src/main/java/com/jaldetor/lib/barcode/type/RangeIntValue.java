/*
 * Holds a mutable integer min/max pair, defaulting to 0 and 0, and builds one from text of the
 * form min-max.
 */
package com.jaldetor.lib.barcode.type;

public class RangeIntValue {
    private int min = 0;
    private int max = 0;

    public RangeIntValue(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public RangeIntValue() {
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Splits on every hyphen and uses only the first two parts, with no check that min is at most
     * max. Input with no hyphen gives 0..0, and an unparsable part becomes 0, so -5-10 splits into
     * empty, 5 and 10 and yields 0..5.
     */
    public static RangeIntValue parse(String value) {
        String[] strValues = value.split("-");
        if (strValues.length < 2) {
            return new RangeIntValue();
        }

        int minValue = 0;
        try {
            minValue = Integer.parseInt(strValues[0]);
        } catch (Exception ex) {}

        int maxValue = 0;
        try {
            maxValue = Integer.parseInt(strValues[1]);
        } catch (Exception ex) {}

        return new RangeIntValue(minValue, maxValue);
    }
}
