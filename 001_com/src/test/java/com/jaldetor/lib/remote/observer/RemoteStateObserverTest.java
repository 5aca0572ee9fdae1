package com.jaldetor.lib.remote.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.hardware.SensorFlags;
import com.jaldetor.lib.observer.RemoteStateObserver;
import com.jaldetor.stubs.remote.RemoteStateProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The observer reads the remote manager's provider (another app's, here its stand-in) on
 * each change and reports the run states to the app's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteStateObserverTest {

    @Test
    public void stateChangesReachTheHandler() {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = RemoteStateProvider.AUTHORITY;
        // Robolectric builds and creates the provider under the authority from ProviderInfo, so
        // queries on that authority reach this instance.
        RemoteStateProvider provider = Robolectric.buildContentProvider(RemoteStateProvider.class).create(info).get();

        List<Message> messages = new ArrayList<>();
        // Message.obtain(m) copies the message, because the looper recycles a message once its
        // handler returns, which clears its fields.
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        // true also registers for descendants, so changes notified on any path under the authority
        // reach the observer.
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://" + RemoteStateProvider.AUTHORITY), true,
                new RemoteStateObserver(context, handler, 7));

        provider.setState(1, 0);
        // Idling after each change delivers that change and the observer's message before the next
        // change, so the two messages arrive in order.
        shadowOf(Looper.getMainLooper()).idle();
        provider.setState(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, messages.size());
        assertEquals(7, messages.get(0).what);
        // Each flag follows one argument of setState: (1, 0) gives flag1 true and flag2 false, and
        // (0, 1) gives the reverse.
        SensorFlags first = (SensorFlags) messages.get(0).obj;
        assertTrue(first.flag1);
        assertFalse(first.flag2);
        SensorFlags second = (SensorFlags) messages.get(1).obj;
        assertFalse(second.flag1);
        assertTrue(second.flag2);
    }
}
