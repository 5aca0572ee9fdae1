/*
 * Checks that SoundUtil loads a success and a fail sound into its SoundPool and plays the right
 * one for an id. Robolectric's SoundPool loads nothing itself, so the test reads the private
 * mSoundPool field through reflection, reports both sounds loaded, and then repeats each play
 * request until the shadow records that sound as played.
 */
package com.jaldetor.lib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** U2: the sound helper loads its two sounds into a SoundPool and plays them. */
@RunWith(RobolectricTestRunner.class)
public class SoundUtilTest {
    private static final int SUCCESS_SOUND = 0x7f0b0001;
    private static final int FAIL_SOUND = 0x7f0b0002;

    @Test
    public void playsSuccessOrFailSoundOnceLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoundUtil sound = new SoundUtil(app);
        sound.createSoundPool(SUCCESS_SOUND, FAIL_SOUND);
        // The media system's part: it reports the loaded sounds to the pool's listener.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "mSoundPool"));
        pool.notifyResourceLoaded(SUCCESS_SOUND, true);
        pool.notifyResourceLoaded(FAIL_SOUND, true);

        playUntilPlayed(sound, pool, SUCCESS_SOUND);
        // Playing the success sound must not play the fail sound as well.
        assertFalse(pool.wasResourcePlayed(FAIL_SOUND));
        // Any other id than the success sound's plays the fail sound.
        playUntilPlayed(sound, pool, 42);
        assertTrue(pool.wasResourcePlayed(FAIL_SOUND));
    }

    /** A request made while the last one still runs is dropped, so it is repeated until played. */
    private static void playUntilPlayed(SoundUtil sound, ShadowSoundPool pool, int id) throws InterruptedException {
        // Mirrors the rule under test: the success id expects SUCCESS_SOUND and any other id, such
        // as 42, expects FAIL_SOUND.
        int resource = (id == SUCCESS_SOUND) ? SUCCESS_SOUND : FAIL_SOUND;
        // The 15-second limit stops the loop from hanging; the assert after the loop fails the
        // test if the sound never played.
        long deadline = System.currentTimeMillis() + 15000;
        while (!pool.wasResourcePlayed(resource) && System.currentTimeMillis() < deadline) {
            // The main looper is drained each round, so anything queued on it runs between
            // requests.
            shadowOf(Looper.getMainLooper()).idle();
            sound.playSound(id);
            Thread.sleep(10);
        }
        assertTrue(pool.wasResourcePlayed(resource));
    }
}
