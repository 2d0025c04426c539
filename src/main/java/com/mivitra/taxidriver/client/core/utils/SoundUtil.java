/*
 * Plays a looping alert from the request.mp3 asset and a repeating vibration, and each keeps
 * running until its stop method is called. The player and the vibrator are held in static fields
 * shared by every caller, and each start method first stops the previous one, so a repeated call
 * does not stack a second loop on the first.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

public class SoundUtil {
    /**
     * Timings in milliseconds: start at once, vibrate for 500, then pause for 3000. vibrate passes
     * repeat index 0, so the pattern loops until cancel is called.
     */
    private static final long[] VIBRATION_PATTERN = {0, 500, 3000};
    private static MediaPlayer mMediaPlayer;
    private static Vibrator vibrator;

    public static void soundRequest(Context context) {


        int sound = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

        // When the music stream is muted, the sound is skipped entirely and no player is created.
        if (sound > 0)
        {
            stopSound();

            mMediaPlayer = new MediaPlayer();

            try {
                AssetFileDescriptor afd = context.getAssets().openFd("request.mp3");
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }
    }

    public static void stopSound() {
        // Only a player that is currently playing is stopped, released and cleared.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public static void vibrate(Context context) {
        try {
            stopVibrate();
            vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                // Vibration is skipped when the ringer is silent, and any Throwable is printed
                // rather than thrown.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    vibrator.vibrate(VIBRATION_PATTERN, 0);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void stopVibrate() {

        if (vibrator != null){
            vibrator.cancel();
        }

    }
}
