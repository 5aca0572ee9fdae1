package com.jaldetor.lib.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.ShellCommand;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device identity and hardware options, read from the Build values and system properties
 * that the test sets. DeviceUtil2 reads them once, when its class initialises; the extra
 * instrumented package gives this class its own sandbox, so no other test has initialised it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaldetor.lib.hardware"})
public class DeviceInfoTest {
    private static final String DISPLAY = "A811-X1234-20220628-user";
    private static final String HW_OPTION = "000" + "A" + "A" + "C0" + "A" + "B" + "BAB" + "X" + "A" + "X" + "A" + "X" + "A" + "A" + "B" + "12";
    private static final String HW_EXT_OPTION = "AAXAA" + "4" + "C" + "A" + "A" + "B" + "00000000" + "AAXX";

    @Before
    public void setUp() {
        ShadowBuild.setModel("a811");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", DISPLAY);
        ShadowSystemProperties.override("SERIAL", "SN0042");
        ShadowSystemProperties.override("DEVICEID", "DEV7");
        ShadowSystemProperties.override("HWOPTION", HW_OPTION);
        ShadowSystemProperties.override("HWOPTIONEXT", HW_EXT_OPTION);
        ShadowSystemProperties.override("ro.option.hw.pcbver", "12");
        ShadowSystemProperties.override("ro.option.hw.uhf", "BAB");
    }

    @Test
    public void identityAndOptionsFromBuildAndProperties() {
        assertEquals("a811V12", DeviceInfo.getBoardVersion());
        assertEquals("A211-ETSI", DeviceInfo.getRfidModuleType());

        assertEquals("v1.234", DeviceUtil2.getOsVersion());
        HardwareTypes.ModuleConfig hw = DeviceUtil2.getHwOptionInfo();
        assertEquals(HardwareTypes.WifiChip.C0, hw.wifiChip);
        assertEquals(HardwareTypes.ScannerType.B, DeviceUtil2.getHwDeviceType());
        assertEquals(HardwareTypes.RfidModuleType.BAB, DeviceUtil2.getHwSeries());
        assertEquals(HardwareTypes.MotionSensor.B, hw.motionSensor);
        assertEquals("v1.2", hw.hwVersion);

        // Ext option: third feature X denies both bluetooth modes, port count 4, flags 20 and 21 X.
        assertFalse(DeviceUtil2.isExtCAllowed());
        assertTrue(DeviceUtil2.isExtDAllowed());
        assertTrue(DeviceUtil2.isExtJB());
        assertEquals(4, DeviceUtil2.getAntennaPortNum());
        assertTrue(DeviceUtil2.isVendorCommandMode());
        assertTrue(DeviceUtil2.isChallengeUnsupported());
        assertFalse(DeviceUtil2.supportsEmmicronSensorCommand());
        // A211 is outside the standard series, and a module is fitted.
        assertFalse(DeviceUtil2.isStandardHw());
        assertTrue(DeviceUtil2.isLockSelectSupported());
        assertFalse(DeviceUtil2.isSimulated());
    }

    @Test
    public void hwInfoBlockHoldsLengthPrefixedFields() {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (String field : new String[] {"a811", DISPLAY, "SN0042", "DEV7", HW_OPTION, HW_EXT_OPTION}) {
            expected.write(field.length());
            expected.writeBytes(field.getBytes(StandardCharsets.US_ASCII));
        }
        byte[] block = DeviceUtil2.buildHwInfoBlock();
        byte[] fields = expected.toByteArray();

        assertEquals(block.length, block[0] & 0xff);
        byte[] head = new byte[fields.length];
        System.arraycopy(block, 1, head, 0, fields.length);
        assertArrayEquals(fields, head);
    }

    /** The block's MACs are read through ShellCommand, which reads output larger than a pipe. */
    @Test(timeout = 60000)
    public void shellCommandOutputLargerThanThePipeIsRead() {
        ShellCommand.CommandResult result = new ShellCommand.CommandResult();
        assertTrue(ShellCommand.execute2("seq 100000", result));
        assertTrue(result.output.endsWith("\n100000\n"));
    }
}
