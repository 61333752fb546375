/*
 * Connects an activity's play/pause, stop, record, repeat and live buttons to native audio calls
 * and to a PlaybackListener that owns track state. Button clicks go through setPlaying and
 * setRecording. These change the shared flags (static playing, recording, recordPaused) and the
 * button images, then ask the listener to change state, so setListener must be called before any
 * button is clicked. Recording first requires a latency measurement: showLatencyDialog runs the
 * native measurement for about ten seconds on a worker thread, and showLatencyResult saves the
 * result to shared preferences and turns on native sync. When the headset state changes, playback
 * stops, and unplugging forces live monitoring off.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnorel.audioelements.Controls.CustomImageButton;

/**
 * Media controller for play, record, live and loop .
 *
 */
public class MediaController {
    Activity activity;
    /**
     * Holds the same object as activity; it is used to build dialogs and to read system services.
     */
    Context context;
    /**
     * Updated only by onHeadsetChanged. Together with the USB flag, it decides whether the live
     * button may toggle.
     */
    public boolean headphoneOn = false;
    /**
     * Starts true and follows the live menu checkbox. Each dialog reads it back, so the choice
     * lasts across long presses.
     */
    private boolean liveFxEnabled = true;

    ImageButton playButton;
    ImageButton stopButton;
    ImageButton recordButton;
    ImageButton repeatButton;
    TextView liveLabel;
    /**
     * The result of its toggle() is passed to the native code as the new live state.
     * getButtonState() reports whether it currently shows on.
     */
    CustomImageButton liveButton;
    RelativeLayout liveButtonHolder;

    // playing flag
    public static boolean playing = false;

    // recording flag
    public boolean recording = false;
    /**
     * True while recording is armed but playback was paused through setPlaying(false). In that
     * case the listener was already told recording is off, so the stop and record handlers skip a
     * second setRecording(false).
     */
    boolean recordPaused = false;

    // user for playback controlling
    public enum PlaybackAction{
        PLAY,
        PAUSE,
        STOP,
        /**
         * Sent by the repeat button right after the native stop.
         */
        RESTART,
        RECORD
    }

    /**
     * Set through setListener. The play, stop, record and repeat paths call it directly.
     */
    PlaybackListener listener;

    private TabHost tabHost;

    // Contructor
    @SuppressWarnings("deprecation")
    public MediaController(Activity activity, TabHost tabHost) {
        this.activity = activity;
        context = activity;
        // The activity must already have a content view with all these ids, because every handler
        // uses these views.
        playButton = (ImageButton) activity.findViewById(R.id.play_btn);
        stopButton = (ImageButton) activity.findViewById(R.id.stop_btn);
        recordButton = (ImageButton) activity.findViewById(R.id.rec_btn);
        repeatButton = (ImageButton) activity.findViewById(R.id.repeat_btn);
        liveButton = (CustomImageButton) activity.findViewById(R.id.live_btn);
        liveLabel = (TextView) activity.findViewById(R.id.live_label);
        liveButtonHolder = (RelativeLayout) activity.findViewById(R.id.live_btn_holder);
        this.tabHost = tabHost;
        // Get the device's sample rate and buffer size to enable
        // low-latency Android audio output, if available.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Both properties come back as strings and are parsed just below.
        String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBufferStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        this.sampleRate = Integer.parseInt(sampleRateStr);
        this.framesPerBuffer = Integer.parseInt(framesPerBufferStr);
        // Listeners are attached last, after every view field has been assigned.
        setupClickListeners();
    }

    /**
     * Called with true and the measured milliseconds once a measurement succeeds.
     */
    public static native void shouldSync(boolean should_sync, int latency);

    /**
     * Static, so it is shared by all instances for the life of the process. The record button
     * keeps showing the latency dialog until this is true. It is set by a successful measurement
     * or by "Not now", and it is never read back from preferences here.
     */
    public static boolean latencyChecked = false; // User has done the check or not

    /**
     * Read once after the measuring window ends. A value of 0 or less counts as failure.
     */
    private static native int getLatencyMS();

    private static native void toggleLatencyMeasure(boolean set);

    /**
     * Called with true and the device rate and buffer size to set up, and with false and zeros to
     * tear down.
     */
    private static native void initDestroyLatencyMeasure(boolean init, int sampleRate, int bufferSize);

    /**
     * Output sample rate and frames per buffer, parsed from AudioManager properties in the
     * constructor.
     */
    private int sampleRate;
    private int framesPerBuffer;

    // Native methods implemented on jni side (native side)
    private native void StartPlaying(boolean skipMain);

    private native void PausePlaying(boolean skipMain);

    /**
     * The stop button passes true, and the repeat button passes false before requesting RESTART.
     */
    private native void StopPlaying(boolean skipMain);

    /**
     * Receives the new live state. Unplugging the headset sends false.
     */
    private native boolean liveOn(boolean on);

    public native boolean startRecordJni(String fileName, int trackId, int subTrackId);

    public native String stopRecordJni();

    /**
     * Called from the live menu with the checkbox state and a fixed fx number.
     */
    private native void recordFxSwitch(boolean on, int fxNumber);

    /**
     * Latency measure dialog with progress bar. upon success initiates sync process
     *
     * @param context
     */
    public static void showLatencyDialog(final Context context) {
        // This first dialog only explains the check. START opens a second dialog that either
        // refuses or offers the measurement.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Latency Calculation");
        builderSingle.setMessage("Latency calculation is required to sync recorded track and added tracks.\n\n It is one time process.");
        builderSingle.setPositiveButton("START", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                // The measurement is refused while a wired headset is plugged in. The user has to
                // reopen the flow from the record button.
                if (audioManager.isWiredHeadsetOn()) {
                    builderSingle.setTitle("Headphone detected");
                    builderSingle.setMessage("Please remove headphone and try again");
                    builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builderSingle.create().show();
                } else {
                    builderSingle.setTitle("Latency Measure");
                    builderSingle.setMessage("Please follow following steps:-.\n1.Increase volume to highest range i.e more than 80%.\n2. Remove headphones.\n3. Avoid noisy environment.\n\n\nPlease click start to measure");
                    ScrollView container = new ScrollView(context);
                    container.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // progress bar with layout
                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER);

                    final ProgressBar progressBar = new ProgressBar(context, null,
                            android.R.attr.progressBarStyleHorizontal);
                    // Fixed size of 200 by 100 pixels, drawn with the circular drawable.
                    RelativeLayout.LayoutParams progressBarParam = new RelativeLayout.LayoutParams(200, 100);
                    progressBar.setLayoutParams(progressBarParam);
                    progressBar.setMax(100);
                    progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.circular));
                    progressBar.setProgress(0);
                    layout.addView(progressBar);
                    // Hidden until the Start button is pressed.
                    progressBar.setVisibility(View.GONE);

                    final Button btn = new Button(context);
                    btn.setText("Start");
                    btn.setBackground(context.getResources().getDrawable(R.drawable.btn_layer_bg));

                    RelativeLayout.LayoutParams newParam = new RelativeLayout.LayoutParams(
                            (int) context.getResources().getDimension(R.dimen.normal_button_width),
                            (int) context.getResources().getDimension(R.dimen.normal_button_height)
                    );
                    newParam.bottomMargin = 20;
                    btn.setPadding(2, 2, 2, 2);
                    btn.setLayoutParams(newParam);
                    btn.requestLayout();
                    layout.addView(btn);
                    container.addView(layout);
                    builderSingle.setView(container);
                    // Created before the button listener is attached, so that listener can lock
                    // the dialog and the worker can dismiss it.
                    final AlertDialog dialog = builderSingle.create();
                    dialog.show();

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Once measuring begins, the dialog cannot be cancelled. It stays up
                            // until the worker's final post dismisses it.
                            dialog.setCancelable(false);
                            progressBar.setVisibility(View.VISIBLE);
                            ((Button) view).setText("Wait..");
                            // Disabled so a second tap cannot start another measurement or worker
                            // thread.
                            view.setEnabled(false);
                            // Created inside a click handler, so it is bound to the UI thread's
                            // looper, and its posts run on the UI thread.
                            final Handler handler = new Handler();
                            // A one-element array lets the anonymous runnables change the counter,
                            // which a final int would not allow.
                            final int[] timer = {0};
                            //init latency
                            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            final String sampleRateStr = audioManager.getProperty(AudioManager.
                                    PROPERTY_OUTPUT_SAMPLE_RATE);
                            String bufferSize = audioManager.getProperty(AudioManager.
                                    PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                            int inBufferSizeRecommended = Integer.parseInt(bufferSize);
                            // Setup must come before the measurement is toggled on. The teardown
                            // on the UI thread runs in the reverse order.
                            initDestroyLatencyMeasure(true, Integer.parseInt(sampleRateStr), inBufferSizeRecommended);
                            toggleLatencyMeasure(true);
                            // The worker runs 100 steps of 100 ms each, about 10 seconds, then
                            // reads the result.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (timer[0] < 100) {
                                        timer[0]++;
                                        try {
                                            // An interrupt is only printed. The loop goes on
                                            // counting.
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Update the progress bar
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reads the shared counter when the post runs, so
                                                // the bar moves through 1 to 100 and may skip
                                                // values.
                                                progressBar.setProgress(timer[0]);
                                            }
                                        });
                                    }
                                    // measuring time is over, read the result
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the UI thread after the loop. The result is
                                            // read before measuring is switched off and torn down.
                                            int latencyMs = getLatencyMS();
                                            toggleLatencyMeasure(false);
                                            initDestroyLatencyMeasure(false, 0, 0);
                                            int sampleRateInt = Integer.parseInt(sampleRateStr);
                                            // A latency above 0 counts as success. For example, a
                                            // result of 0 takes the failure branch.
                                            showLatencyResult(context, sampleRateInt, latencyMs, latencyMs > 0);
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                }
            }
        });
        builderSingle.create().show();
    }

    /**
     * Latency measure completion listener.
     *
     * @param context
     * @param rate
     * @param latency
     * @param success
     */
    public static void showLatencyResult(Context context, int rate, int latency, boolean success) {
        // Both branches share one editor on the "aecommonpref" file. Nothing is written unless a
        // branch commits.
        SharedPreferences pref = context.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (!success) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle("Failed");
            builderSingle.setMessage("Couldn't determine latency.\n\n  Please follow following steps:-.\n1.Increase volume to highest range i.e more than 80%.\n2. Remove headphones.\n3. Avoid noisy environment.");
            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            checkBox.setText("Don't show latency calculation again");
            layout.addView(checkBox);
            builderSingle.setView(layout);
            // Restarts the whole dialog flow. latencyChecked stays false, so the record button
            // keeps prompting.
            builderSingle.setPositiveButton("Repeat Once", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showLatencyDialog(context);
                    // Only stores the disable flag. Nothing in this class reads it back.
                    if (checkBox.isChecked()) {
                        editor.putBoolean("disable_latency_check", true);
                        editor.commit();
                    }
                }
            });

            builderSingle.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Lets recording go ahead without a measurement for the rest of the process,
                    // because the static flag is not saved.
                    latencyChecked = true;
                    if (checkBox.isChecked()) {
                        editor.putBoolean("disable_latency_check", true);
                        editor.commit();
                    }
                }
            });
            builderSingle.create().show();
        } else {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle("Success");
            // 48000 Hz and 20 ms give 960 samples; 44100 Hz gives 882.
            builderSingle.setMessage("The total lantency is: " + rate * latency / 1000 + " samples");
            builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builderSingle.create().show();
            // Native sync is turned on at once with the millisecond value. The sample figure is
            // only shown in the message.
            shouldSync(true, latency);
            // Saved in milliseconds, not samples, along with the done flag. success is always true
            // in this branch.
            editor.putInt("latency_ms", latency);
            editor.putBoolean("latency_check_done", success);
            latencyChecked = true;
            // commit() writes synchronously before the method returns.
            editor.commit();
        }
    }

    /**
     * With updateButton true, called by the button handlers: changes the record background and the
     * recording flag. With false, called by setPlaying: only tells the listener, and leaves the
     * flag and the look of the button as they are. The listener always gets toggle true.
     */
    private void setRecording(boolean on, boolean updateButton) {
        if (on) {
            if (updateButton)
                recordButton.setBackground(activity.getResources().getDrawable(R.drawable.rec_btn_on));
            listener.setRecordingState(true, true);
        } else {
            if (updateButton)
                recordButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
            listener.setRecordingState(false, true);
        }
        // The recording flag changes only when the button is updated too. Resume and pause from
        // setPlaying therefore keep recording armed.
        if (updateButton)
            recording = on;
    }

    // click listeners
    private void setupClickListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles based on the static playing flag, so a click while playing pauses.
                setPlaying(!playing);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If recording was paused, setPlaying(false) already told the listener recording
                // is off, so only the background is reset.
                if (recording) {
                    recording = false;
                    // means button is already paused
                    if (recordPaused) {
                        recordPaused = false;
                        recordButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
                    } else
                        setRecording(false, true);
                }
                // Order: disarm tracks, stop natively, request STOP, then setPlaying(false). That
                // call also pauses natively, requests PAUSE, and re-enables controls, because
                // recording is already false. The extra setControlsEnabled just repeats it.
                listener.disarmTracks();
                StopPlaying(true);
                listener.requestState(PlaybackAction.STOP, true);
                setPlaying(false);
                listener.setControlsEnabled(true);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording is gated first on the latency check, then on the listener being ready.
                // Both gates return silently once the dialog is shown.
                if (!latencyChecked) {
                    showLatencyDialog(context);
                    return; // just display latency dialog and return
                }
                if (!listener.isReady())
                    return;
                // A tap while recording ends it. The listener is told off unless recording was
                // paused, tracks are disarmed, PAUSE is requested, and controls are re-enabled.
                if (recording) {
                    recording = false;
                    recordButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
                    if (!recordPaused)
                        setRecording(false, true);
                    listener.disarmTracks();
                    listener.requestState(PlaybackAction.PAUSE, true);
                    listener.setControlsEnabled(true);
                    recordPaused = false;
                } else {
                    // Only arms recording and lights the button. Playback has to be started
                    // separately, and setPlaying then re-sends recording on with
                    // setRecording(true, false).
                    setRecording(true, true);
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recording) {
                    // repeat is not allowed while recording
                    return;
                }
                // Stops natively without touching the playing flag or the play icon, then asks the
                // listener to restart.
                StopPlaying(false);
                listener.requestState(PlaybackAction.RESTART, true);
            }
        });

        // Live label and its holder forward clicks to the live button
        liveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveButton.performClick();
            }
        });

        liveButtonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveButton.performClick();
            }
        });

        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Live needs a headset, or the USB flag held by AudioSettingsManager. Otherwise
                // only a notice is shown and the button state stays unchanged.
                if (!headphoneOn && !AudioSettingsManager.usingUsbDevice) {
                    // no headphones on -> can't enable, show warning dialog
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
                    builderSingle.setTitle("Information");
                    builderSingle.setMessage("Insert headphone/earphone for Live playback");
                    builderSingle.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.create().show();
                } else
                    liveOn(liveButton.toggle()); // toggle button, and send state to native
            }
        });

        // long click opens the live menu to switch live fx on or off
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A new dialog and checkbox are built on each long press.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setTitle("Live Menu");
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                CheckBox liveFxCheckbox = new CheckBox(context);
                liveFxCheckbox.setText("Live Fx enable/disable");
                layout.addView(liveFxCheckbox);
                // Set before the listener is attached, so restoring the saved state does not call
                // the native switch.
                liveFxCheckbox.setChecked(liveFxEnabled);
                liveFxCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        liveFxEnabled = isChecked;
                        // Each change goes to the native code at once, not when OK is pressed.
                        recordFxSwitch(liveFxEnabled, 9867567);
                    }
                });
                builderSingle.setView(layout);
                builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builderSingle.create();
                dialog.show();
                // The window is resized after show(), so the dialog wraps the single checkbox.
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The long press is consumed, so lifting the finger does not also click LIVE.
                return true;
            }
        };

        // Only the holder and the button open the menu. The label forwards plain clicks only.
        liveButtonHolder.setOnLongClickListener(longClickListener);
        liveButton.setOnLongClickListener(longClickListener);
    }

    /**
     * A state of 1 means plugged in. Any other value is treated as unplugged.
     */
    public void onHeadsetChanged(int state) {

        // Any headset change during playback runs the full stop handler, which also ends
        // recording.
        if (playing)
            stopButton.performClick();
        // if headset is on
        if (state == 1) {
            headphoneOn = true;
        } else {
            headphoneOn = false;

            // On unplug, live is switched off natively. The button is toggled back only if it
            // shows on, so the button and the native state stay matched.
            liveOn(headphoneOn);

            if (liveButton.getButtonState())
                liveButton.toggle();
        }
    }

    /**
     * Must be called before any transport button is clicked, since the handlers use the listener
     * directly.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    // start/stop playing
    public void setPlaying(boolean play) {
        // The flag is set before asking the listener and reset if PLAY is refused. Native playback
        // then never starts, and the icon stays as it was.
        playing = play;
        if (play) {
            // Playback starts only if the listener accepts PLAY; a refusal sets playing back.
            if (!listener.requestState(PlaybackAction.PLAY, true)) {
                playing = false;
                return;
            }
            StartPlaying(true);
            // play button is used as a play/pause toggle
            playButton.setImageResource(R.drawable.pause_button);

            // Resuming with recording armed clears the paused mark and tells the listener
            // recording is on again. The button is left untouched.
            if (recording) {
                recordPaused = false;
                setRecording(true, false);
            }

            // Controls stay disabled for as long as playback runs.
            listener.setControlsEnabled(false);

        } else {
            // Pause order: native pause, icon, then a PAUSE request to the listener.
            PausePlaying(false);
            playButton.setImageResource(R.drawable.play_button);
            listener.requestState(PlaybackAction.PAUSE, true);
            // Recording stays armed but is marked paused. Controls remain disabled until stop or
            // record ends it.
            if (recording) {
                setRecording(false, false);
                recordPaused = true;
            } else
                listener.setControlsEnabled(true);
        }

    }

    /**
     * Implemented by the owner of the tracks. Only the result of requestState for PLAY is checked.
     * Other calls ignore what it returns.
     */
    public interface PlaybackListener {
        // request for playback state change
        boolean requestState(PlaybackAction action, boolean playback);

        // clear every track's record arm
        void disarmTracks();

        // change state to recording
        void setRecordingState(boolean on, boolean toggle);

        // enable disable controls (player, looper)
        void setControlsEnabled(boolean enable);

        // check is player ready to play
        boolean isReady();
    }
}
