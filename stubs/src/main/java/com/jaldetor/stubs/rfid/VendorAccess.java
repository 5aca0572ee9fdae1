package com.jaldetor.stubs.rfid;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Part of the RFID module stand-in (RfidModuleStandIn): two vendor tag commands written to
 * 0xF000, carried out on the tags taking part, one tag access packet per tag, which carries the
 * command's own number as its command:
 * <ul>
 * <li>50, LED tag select: the tag lights its LED for the period in 0x0A04;</li>
 * <li>51, sensor data: the tag answers the two words of sensor data that it keeps in its user
 * bank from word 0x100 (tag error 3 when its user bank is shorter).</li>
 * </ul>
 */
final class VendorAccess {

    static final int LED = 50, SENSOR_DATA = 51;

    private VendorAccess() {
    }

    static void run(RfidModuleStandIn m, int cmd, List<StandInTag> tags, ByteArrayOutputStream out) {
        for (StandInTag t : tags) {
            if (cmd == LED) {
                t.led = m.reg(0x0A04);
                TagAccess.reply(m, out, LED, 0, 0, 0, new byte[0]);
            } else {
                int error = t.check(3, 0x100, 2, false, true);
                TagAccess.reply(m, out, SENSOR_DATA, error, 0, 0, error == 0 ? t.read(3, 0x100, 2) : new byte[0]);
            }
        }
    }
}
