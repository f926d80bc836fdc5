/*
 * Plays a short beep, but only when the ringer is in normal mode, and then a 200 ms vibration when
 * the device has a vibrator. The tone generator is created on the first beep and reused until
 * close() releases it. Both methods are synchronized on the instance, so close() cannot release
 * the generator while a beep is using it.
 */
package scanner;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** The beep and short vibration when a code has been read. */
public class BeepManager {
    private final Activity activity;
    private ToneGenerator tone;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void playBeepSoundAndVibrate() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // A generator that failed is reset to null in the catch below, so the next beep
                // tries to build a fresh one.
                if (tone == null) {
                    tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                }
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            } catch (RuntimeException e) {
                tone = null;
            }
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            try {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (SecurityException ignored) {
                // no vibrate permission: the beep alone
            }
        }
    }

    public synchronized void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
