/*
 * Supplies the selection mask that picks out this vendor's sensor tags by EPC prefix;
 * EmmicroReader.selectSensor applies it.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.emmicro;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

public class EmmicroTag {
    private static final String TAG = "EmmicroTag";
    private static final boolean DEBUG = true;

    private static final String EPC_PREFIX = "E280B0";

    public static SelectionCriterias getTagSelect() {
        SelectionCriterias selection = new SelectionCriterias();
        // The mask length is 24, four times the six-character prefix; the makeCriteria result is
        // only logged.
        int result = selection.makeCriteria(4, 2, EPC_PREFIX, 0, EPC_PREFIX.length() * 4, 0);
        LogUtil.log(3, DEBUG, TAG, "getTagSelect() result=" + result);
        LogUtil.log(3, DEBUG, TAG, selection.toString());
        return selection;
    }
}
