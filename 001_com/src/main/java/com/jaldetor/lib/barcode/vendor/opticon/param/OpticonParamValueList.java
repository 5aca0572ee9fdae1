/*
 * Collects parameter name/value entries in insertion order and serializes them into one byte
 * array. Entries arrive through the constructors and add overloads and can be read by name or
 * position; toBytes writes each entry as an optional length prefix, the name bytes, then the value
 * bytes. Duplicate names are kept, but lookups by name see only the first.
 */
package com.jaldetor.lib.barcode.vendor.opticon.param;

import com.jaldetor.lib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class OpticonParamValueList {
    private static final String logTag = OpticonParamValueList.class.getSimpleName();
    private static final boolean logEnabled = true;

    private final ArrayList<OpticonParamValue> values;

    public OpticonParamValueList() {
        values = new ArrayList<OpticonParamValue>();
    }

    public OpticonParamValueList(OpticonParamValue value) {
        values = new ArrayList<OpticonParamValue>();
        add(value);
    }

    public OpticonParamValueList(OpticonParamValue [] values) {
        this.values = new ArrayList<OpticonParamValue>();
        add(values);
    }

    public void add(OpticonParamValue value) {
        values.add(value);
    }
    /**
     * Appends the array's elements in order; a null array makes Collections.addAll throw
     * NullPointerException.
     */
    public void add(OpticonParamValue [] values) {
        Collections.addAll(this.values, values);
    }
    public void add(OpticonParamName name, Object value) {
        values.add(new OpticonParamValue(name, value));
    }

    public void clear() {
        values.clear();
    }

    /**
     * Returns the first entry whose name equals the argument, or null when none does; the call is
     * made on the stored name, so an entry with a null name throws NullPointerException.
     */
    public OpticonParamValue getAt(OpticonParamName name) {
        for (OpticonParamValue value : values) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }
    public int getCount() {
        return values.size();
    }
    public OpticonParamValue get(int position) {
        // if position is out of index as ArrayList, will raise IndexOutOfBoundsException
        return values.get(position);
    }

    /**
     * Passes getAt's result straight on, so a name with no entry throws NullPointerException
     * instead of returning null.
     */
    public Object getValueAt(OpticonParamName name) {
        return getAt(name).getValue();
    }
    public Object getValue(int position) {
        return values.get(position).getValue();
    }


    private static final byte threeByteNamePrefix = 0x5B;
    private static final byte fourByteNamePrefix = 0x5D;
    /**
     * For a 3-byte name ABC with value {0x31} the output is 0x5B, A, B, C, 0x31; names of any
     * other length are written with no prefix.
     */
    public byte [] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (OpticonParamValue value : values) {
            OpticonParamName name = value.getName();
            byte nameBytes[] = name.toBytes();
            // Any non-null value that is not a byte[] throws ClassCastException here and ends the
            // whole call.
            byte valueBytes[] = (byte[]) value.getValue();

            try {
                // 3- and 4-byte names get a distinct prefix byte
                switch (nameBytes.length) {
                    case 3:
                        bos.write(threeByteNamePrefix);
                        break;
                    case 4:
                        bos.write(fourByteNamePrefix);
                        break;
                }
                bos.write(nameBytes);

                // A null value writes the name alone.
                if (valueBytes != null )
                    bos.write(valueBytes);
            } catch (IOException e) {
                // The failing entry is logged and the loop moves on to the next one.
                LogUtil.log(0, logEnabled, logTag, "failed to write " + name.toString() + " parameter name");
            }
        }
        try {
            // Null is returned only if this flush throws.
            bos.flush();
        } catch (IOException e) {
            LogUtil.log(0, logEnabled, logTag, "failed to flush parameter values");
            return null;
        }
        return bos.toByteArray();
    }

}
