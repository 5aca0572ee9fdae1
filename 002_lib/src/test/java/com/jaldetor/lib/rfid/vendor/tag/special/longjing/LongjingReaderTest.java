package com.jaldetor.lib.rfid.vendor.tag.special.longjing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;
import com.jaldetor.stubs.rfid.StandInTag;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** R15: an app lights one Longjing tag's LED through rfid.Reader, against the RFID module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LongjingReaderTest {
    private static final String EPC1 = "300833B2DDD9014000000001";
    private static final String EPC2 = "300833B2DDD9014000000002";

    private final RfidModuleStandIn module = new RfidModuleStandIn(
            List.of(StandInTag.parse("epc=" + EPC1), StandInTag.parse("epc=" + EPC2)), 0x01000105, Map.of());
    private Reader reader;

    @After
    public void tearDown() throws IOException {
        if (reader != null) {
            reader.destroy();
        }
        module.close();
    }

    @Test
    public void lightsTheLedOfTheTagWithTheEpcOnly() throws Exception {
        reader = Reader.getReader(RuntimeEnvironment.getApplication(), "127.0.0.1", module.listen(0), false);
        assertTrue(reader.start());

        assertEquals(0, new LongjingReader(reader).triggerLed(EPC2, 5));

        assertEquals(0, module.getTags().get(0).getLedPeriod());
        assertEquals(5, module.getTags().get(1).getLedPeriod());
        // The selection mask it set for the call is taken away again.
        assertEquals(0, reader.getSelectionMask().size());
        assertEquals(-3, new LongjingReader(reader).triggerLed(EPC2, 51));
        // An EPC that makes no criterion leaves the app's own selection mask as it was.
        SelectionCriterias own = reader.getSelectionMask();
        own.makeCriteria(4, 1, EPC1, 32, 96, 0);
        assertEquals(0, reader.setSelectionMask(own));
        new LongjingReader(reader).triggerLed(EPC2.substring(1), 5);
        SelectionCriterias after = null;
        // the mask reads back once the module has done with the LED select
        for (int i = 0; i < 1000 && after == null; i++) {
            Thread.sleep(10);
            after = reader.getSelectionMask();
        }
        assertEquals(1, after.size());
    }

    /**
     * Outside vendor command mode (hardware options, RFID flag X) the LED select is refused; the
     * mask is still taken away and the refusal returned. The extra instrumented package gives this
     * test its own sandbox, as DeviceUtil2 reads the options once.
     */
    @Test
    @Config(instrumentedPackages = {"com.jaldetor.lib.rfid.type"})
    public void aRefusedLedSelectIsReturned() throws IOException {
        ShadowSystemProperties.override("HWOPTIONEXT", "AAXAA4CAAB00000000AXAA");
        reader = Reader.getReader(RuntimeEnvironment.getApplication(), "127.0.0.1", module.listen(0), false);
        assertTrue(reader.start());

        assertEquals(-101, new LongjingReader(reader).triggerLed(EPC2, 5));
        assertEquals(0, reader.getSelectionMask().size());
    }
}
