/*
 * Builds random identifiers for plain tags and sensor tags, as byte arrays or hex strings, and
 * cuts fixed-position substrings back out of their hex forms. Both builders put a fixed two-byte
 * header first and then random bytes at indexes 2 to 11. Sensor IDs add three trailing bytes that
 * pack the type, the value and the content code. Each strip method accepts only a string of the
 * exact length it checks and otherwise returns null.
 */
package com.jaldetor.lib.rfid.vendor.tag.ids;

import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.RandomUtil;

public class TagCodecs {
    public static class TagIdCodec {
        public static byte[] buildId() {
            byte[] id = new byte[12];

            id[0] = 0x00;
            id[1] = 0x00;

            // Only the first ten of these random bytes are copied; the rest are discarded.
            byte[] data = RandomUtil.randomHexBytes(20);

            System.arraycopy(data, 0, id, 2, 10);

            return id;
        }

        public static String buildIdHex() {
            return ArrayUtil.toHexString(buildId());
        }

        public static String stripIdPrefix(String id) {
            if (id != null && id.length() == 24) {
                return id.substring(4);
            }
            return null;
        }
    }

    public static class SensorIdCodec {
        public static byte[] buildSensorId(int sensorType, int sensorValue, int contentCode) {
            // Any out-of-range argument gives null, which buildSensorIdHex passes straight to
            // ArrayUtil.toHexString.
            if (sensorType != 1 && sensorType != 2 && sensorType != 3){
                return null;
            }
            if (sensorValue < 0 || sensorValue > 0xFFF) {
                return null;
            }
            if (contentCode < 0 || contentCode > 1) {
                return null;
            }

            byte[] id = new byte[15];

            id[0] = 0x20;
            id[1] = 0x01;

            byte[] data = RandomUtil.randomHexBytes(20);

            System.arraycopy(data, 0, id, 2, 10);

            // The high nibble holds sensorType minus one and the low nibble the top four bits of
            // the 12-bit value. For type 2 and value 0xABC this byte is 0x1A and the next is 0xBC;
            // with content code 1 the last byte is 0x11.
            id[12] = (byte) (((sensorType - 1) << 4) | (sensorValue >> 8));
            id[13] = (byte) sensorValue;
            id[14] = (byte) ((contentCode << 4) | (0x0001));

            return id;
        }

        public static String buildSensorIdHex(int sensorType, int sensorValue, int contentCode) {
            return ArrayUtil.toHexString(buildSensorId(sensorType, sensorValue, contentCode));
        }

        public static String stripSensorId(String sensorId) {
            if (sensorId != null && sensorId.length() == 30) {
                return sensorId.substring(4, 24);
            }
            return null;
        }
    }

    public static class ReaderFlags {
        public final int code = 0x72;
        public boolean selected = false;
        public boolean locked = false;
    }

}
