/*
 * Connects the on-screen master volume slider to native volume control and keeps the chosen level
 * in shared preferences. The constructor looks up the slider in the activity's current layout,
 * bindVolumeSlider attaches the listener, and setVolume applies a level to the slider, native code
 * and the volume field. Once the slider reports its size, the saved level is restored, defaulting
 * to 100. Each change is sent to native code, and releasing the slider saves the level.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.velnorel.audioelements.Controls.AEVerticalSeekBar;

public class MasterVolumeController {

    AudioManager audioManager;
    Activity activity;
    public RelativeLayout rootLayout;
    public int volume;
    SharedPreferences prefs;
    private AEVerticalSeekBar volumeSlider;

    public MasterVolumeController(Activity activity, RelativeLayout rootLayout) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        volumeSlider = (AEVerticalSeekBar) activity.findViewById(R.id.master_vol_slider);
        this.activity = activity;
        this.rootLayout = rootLayout;
        prefs = activity.getSharedPreferences("aecommonpref",
                Context.MODE_PRIVATE);
    }

    public void bindVolumeSlider() {
        volumeSlider.setOnSeekBarChangeListener(new AEVerticalSeekBar.ProgressListener() {
            @Override
            public void onSizeReady() {
                final int savedVolume = prefs.getInt("master_volume", 100);
                // Posting defers setVolume to a later pass of the current thread's message loop,
                // so it does not run inside the size callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setVolume(savedVolume);
                    }
                });
            }

            @Override
            public void onReleased(int progress) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("master_volume", progress);
                editor.commit();
            }

            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                // Unlike setVolume, a drag leaves the volume field unchanged.
                JNIHelper.changeVolume(progress, 0);
            }
        });
    }

    public void setVolume(int volume) {
        volumeSlider.setProgress(volume);
        JNIHelper.changeVolume(volume, 0);
        this.volume = volume;
    }
}
