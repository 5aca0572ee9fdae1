/*
 * Plays a success or fail sound from a SoundPool on a background task, at a volume kept as a
 * fraction of the music stream's maximum. createSoundPool must run first: it loads the two
 * resources and registers the listener that allows playback. playSound then plays whichever of the
 * two matches the given resource id. deleteSoundPool releases the pool and blocks further
 * playback.
 */
package com.jaldetor.lib.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;

public class SoundUtil {
    private static final String TAG = "SoundUtil";
    private static final boolean D = false;

    /**
     * Shared by all instances: a fraction of the stream maximum, or -1 until it is set from the
     * system volume or by setVolume.
     */
    private static float mSoundVolume = -1f;

    private SoundPool mSoundPool;
    private int mSuccesSoundId;
    private int mFailSoundId;
    private int mSuccessResourceId;
    private int mFailResourceId;
    private boolean mSoundFileLoadState = false;

    private Context mContext;
    private PlaySoundTask mSoundTask;

    public SoundUtil(Context context) {
        mContext = context;
    }

    public static int getMaxVolume(Context context) {
        if (context == null) {
            return 0;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return (am != null) ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    public static int getVolume(Context context) {
        if (context == null) {
            return 0;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (am == null) {
            return 0;
        }

        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume;
        // The first call seeds the fraction from the current stream volume, and later calls scale
        // it back with truncation. Example: a fraction of 0.5 with a maximum of 15 gives 7.
        if (mSoundVolume < 0) {
            volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            mSoundVolume = (float)volume / maxVolume;
        } else {
            volume = (int)(mSoundVolume * maxVolume);
        }

        LogUtil.log(LogUtil.LV_D, D, TAG, "getVolume() volume=" + volume);

        return volume;
    }

    public static void setVolume(Context context, int volume) {
        if (context == null) {
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (am == null) {
            return;
        }

        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Values above the maximum are clamped, so a volume of 20 with a maximum of 15 stores 1.0.
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        mSoundVolume = (float)volume / maxVolume;

        LogUtil.log(LogUtil.LV_D, D, TAG, "setVolume() volume=" + volume + ", maxVolume=" + maxVolume + ", mSoundVolume=" + mSoundVolume);
    }

    /**
     * SoundPool.Builder and AudioAttributes need API 21, so createSoundPool calls this only on
     * Lollipop or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean createNewSoundPool(int id1, int id2) {
        mSuccessResourceId = id1;
        mFailResourceId = id2;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(5)
                .build();

        if (mSoundPool != null) {
            mSuccesSoundId = mSoundPool.load(mContext, mSuccessResourceId, 1);
            mFailSoundId = mSoundPool.load(mContext, mFailResourceId, 1);
            return true;
        } else {
            return false;
        }
    }

    private boolean createOldSoundPool(int id1, int id2) {
        mSuccessResourceId = id1;
        mFailResourceId = id2;

        // The constructor form for older releases, playing on the music stream with up to 5
        // streams.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        if (mSoundPool != null) {
            mSuccesSoundId = mSoundPool.load(mContext, mSuccessResourceId, 1);
            mFailSoundId = mSoundPool.load(mContext, mFailResourceId, 1);
            return true;
        } else {
            return false;
        }
    }

    private void SoundLoadListener() {
        if (mSoundPool != null) {
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Set when the first load finishes, whatever its status and whichever sample
                    // it is.
                    mSoundFileLoadState = true;
                }
            });
        }
    }

    public void createSoundPool(int id1, int id2) {
        mSuccessResourceId = id1;
        mFailResourceId = id2;

        boolean soundPool = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = createNewSoundPool(id1, id2);
        } else {
            soundPool = createOldSoundPool(id1, id2);
        }

        if (soundPool) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Only an unset fraction is seeded, so a value from setVolume or from an earlier
            // instance is kept.
            if (mSoundVolume < 0) {
                mSoundVolume = (float)((am != null) ? am.getStreamVolume(AudioManager.STREAM_MUSIC) : 0) / ((am != null) ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0);
            }

            SoundLoadListener();
        }
    }

    public void deleteSoundPool() {
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        // Cleared so that a task run later plays nothing; the released pool stays referenced until
        // the next createSoundPool.
        mSoundFileLoadState = false;
    }

    public void playSound(int id) {
        // Only one task runs at a time: a request made while the previous task is still pending or
        // running is dropped, not queued.
        if (mSoundTask == null) {
            mSoundTask = new PlaySoundTask(id);
            mSoundTask.execute();
        } else {
            if (mSoundTask.getStatus() == AsyncTask.Status.FINISHED) {
                mSoundTask.cancel(true);
                mSoundTask = null;
                mSoundTask = new PlaySoundTask(id);
                mSoundTask.execute();
            }
        }
    }

    private class PlaySoundTask extends AsyncTask<Void, Void, Void> {
        private int soundResourceId;

        PlaySoundTask(int id) {
            soundResourceId = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mSoundFileLoadState) {
                // Any id other than the success resource plays the fail sound; the fraction sets
                // both channels, with priority 0, no loop and a fixed rate.
                mSoundPool.play((soundResourceId == mSuccessResourceId) ? mSuccesSoundId : mFailSoundId, mSoundVolume, mSoundVolume, 0, 0, 1.0884354f);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
