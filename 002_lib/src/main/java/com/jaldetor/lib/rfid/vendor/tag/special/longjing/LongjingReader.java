package com.jaldetor.lib.rfid.vendor.tag.special.longjing;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

/**
 * Lights the LED of one tag, chosen by EPC, through the wrapped Reader. The Reader's selection
 * mask is changed for the call and then put back.
 */
public class LongjingReader {
    private static final String TAG = "LongjingReader";
    private static final boolean DEBUG = false;

    private final int maxRetries = 1000;

    private Reader reader;

    public LongjingReader(Reader r) {
        if (r != null) {
            reader = r;
        } else {
            throw new NullPointerException();
        }
    }

    public int triggerLed(String epc, int ledTIme) {
        LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "triggerTagLed() epc=" + epc + ", period=" + ledTIme);

        // The period must be in 1..50. Anything else returns -3 before the reader is touched.
        if (ledTIme < 1 || ledTIme > 50) {
            return -3;
        }

        SelectionCriterias criterias = reader.getSelectionMask();

        // select only the tag whose EPC matches the given one
        int result = criterias.makeCriteria(4, 1, epc, 32, epc.length() * 4, 0);

        LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "makeCriteria() result=" + result);
        // Only a criterion that was added is taken out again on an error below.
        boolean added = (result == 0);

        // -4 means the reader is busy, so retry
        int retry = maxRetries;
        // Each attempt first waits 10 ms. A reader that stays busy (-4) is retried up to 1000
        // times, about 10 s, and then -4 is returned.
        do {
            SysUtil2.sleep(10);
            result = reader.setSelectionMask(criterias);
        } while ((result == -4) && (--retry > 0));

        if (result != 0) {
            LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            if (added) restoreMask(criterias);
            return result;
        }

        if ((result = reader.setInventorySelectionTarget(2)) != 0) {
            LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            if (added) restoreMask(criterias);
            return result;
        }

        retry = maxRetries;
        do {
            SysUtil2.sleep(10);
            result = reader.Longjing_ledTagSelect(ledTIme, true);
        } while ((result == -4) && (--retry > 0));

        if (result != 0) {
            LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to trigger tag LED! (" + result + ")");
            if (added) restoreMask(criterias);
            return result;
        }

        // The criterion added above is removed. When none are left, the mask is removed instead of
        // set to an empty list. The value returned comes from the mask restore step.
        return added ? restoreMask(criterias) : result;
    }

    private int restoreMask(SelectionCriterias criterias) {
        criterias.remove(criterias.size() - 1);
        int retry = maxRetries;
        int result;
        do {
            SysUtil2.sleep(10);
            if (criterias.size() > 0) {
                result = reader.setSelectionMask(criterias);
            } else {
                result = reader.removeSelectionMask();
            }
        } while ((result == -4) && (--retry > 0));
        if (result != 0) {
            LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to restore selection mask! (" + result + ")");
        }
        return result;
    }
}
