/*
 * Builds a three-band equalizer panel from vertical sliders, each holding a 0–100 value in params.
 * Every progress change is sent to JNIHelper.equalizerChanger with the band index and track id.
 * The constructor sets all bands to 50, and the switch row and slider row are built on the first
 * onSizeChanged, once the view's size is known. The on/off flag is held in enabled: applyState
 * changes the alpha and reports to the EqualizerListener, while notifyState only records and
 * reports.
 */
package com.velnorel.audioelements.effects;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.velnorel.audioelements.Controls.CustomImageButton;
import com.velnorel.audioelements.EffectRackView;
import com.velnorel.audioelements.JNIHelper;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.UI.EqualizerSlider;

import java.util.ArrayList;

public class EqualizerView extends RelativeLayout implements View.OnTouchListener {

    public String effectName = "EQUALIZER";
    private Boolean enabled = false;
    private Boolean initialized = false;
    private Context context;

    private int trackId;
    /**
     * Entry i is the value of slider i and native band i, and each starts at 50.
     */
    public ArrayList<EffectRackView.IntPair> params = new ArrayList<>();
    public EqualizerSlider[] sliders = new EqualizerSlider[3];

    private CustomImageButton switchButton;
    LinearLayout[] rows;

    /**
     * Each slider's layout width is given with weight 1, so the three sliders share the row width
     * equally.
     */
    private float sliderRatio = 0.4f;
    int switchSize;
    private EqualizerListener listener;

    private float idleAlpha = 0.8f;
    private float fullAlpha = 1f;


    public EqualizerView(Context context) {
        super(context);
        this.context = context;
        for (int i = 0; i < 3; i++) {
            params.add(new EffectRackView.IntPair(i, 50));
        }
        init();
    }

    private void layoutSliders() {

        LinearLayout.LayoutParams[] sliderParams = new LinearLayout.LayoutParams[3];
        // Only two rows are needed: row 0 for the switch and title, row 1 for all three sliders.
        rows = new LinearLayout[2];

        for (int i = 0; i < 2; i++) {
            rows[i] = new LinearLayout(context);
            addView(rows[i]);
        }
        rows[0].setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, switchSize));

        // The switch must exist before the title, because a title click calls
        // switchButton.toggle().
        createSwitch();
        createTitle();


        for (int i = 0; i < 3; i++) {
            sliders[i] = new EqualizerSlider(context);
            sliders[i].setOnTouchListener(this);
            sliders[i].setMax(100);
            // The progress is set before the change listener is attached, so restoring the stored
            // value does not send it to native code again.
            sliders[i].setProgress(params.get(i).second);
            sliderParams[i] = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f);
            sliders[i].setBackgroundResource(R.drawable.equalizer_slider_bg);
            sliders[i].setThumb(getResources().getDrawable(R.drawable.equalizer_slider_thumb));
            sliders[i].setProgressDrawable(getResources().getDrawable(R.drawable.none));



            final int index = i;
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // SeekBar calls this for user drags and for setProgress alike, since fromUser
                    // is not checked. Any later programmatic setProgress is therefore also sent to
                    // native code.
                    JNIHelper.equalizerChanger(progress, index, trackId);
                    params.get(index).second = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Worked example with switchSize 60 and height 400: the slider row is 400 − 60 − 10 = 330
        // tall with a top margin of 40, so it ends at 370.
        rows[1].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), getHeight()-switchSize-10));

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) rows[1].getLayoutParams();
        params1.topMargin = (int)(switchSize/1.5f);
        rows[1].setLayoutParams(params1);

        rows[1].addView(sliders[0], sliderParams[0]);
        rows[1].addView(sliders[1], sliderParams[1]);
        rows[1].addView(sliders[2], sliderParams[2]);


        rows[0].setGravity(Gravity.CENTER);
        rows[1].setGravity(Gravity.CENTER);

    }


    private void createTitle() {
        ImageView button = new CustomImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        button.setBackgroundResource(R.drawable.equalizer_title);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        button.setLayoutParams(params);

        rows[0].addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles through the switch, so the title and the switch always show the same
                // state.
                applyState(switchButton.toggle());
            }
        });
    }

    private void createSwitch() {
        switchButton = new CustomImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.effect_switch_width),
                (int)getResources().getDimension(R.dimen.effect_switch_height));
        params.addRule(CENTER_HORIZONTAL);
        switchButton.setLayoutParams(params);

        rows[0].addView(switchButton);
        switchButton.bringToFront();
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyState(switchButton.toggle());
            }
        });

        //check if a state is already saved, retr it and restore it
        if (enabled) {
            // This runs only if notifyState set enabled to true before the first layout. It
            // restores the on image and alpha.
            switchButton.setState(enabled);
            applyState(enabled);
        }
    }

    public void init() {
        setBackgroundResource(R.drawable.compressor_bg);

        setAlpha(idleAlpha);

        switchSize = (int)getResources().getDimension(R.dimen.effect_switch_width);

    }


    /**
     * Updates the stored value and native band, but does not move an existing slider. An id
     * outside 0–2 throws IndexOutOfBoundsException.
     */
    public void setParamValue(int id, int value) {
        params.get(id).second = value;
        JNIHelper.equalizerChanger(value, id, trackId);
    }

    /**
     * Calls the listener without a null check, so setEqualizerListener must be set before any
     * click reaches here.
     */
    public void applyState(boolean state) {
        setAlpha((state) ? fullAlpha : idleAlpha);
        listener.onStateChanged(state);
        this.enabled = state;
    }

    /**
     * Leaves the alpha and switch image unchanged. Before the first layout, it decides whether
     * createSwitch restores the on look.
     */
    public void notifyState(boolean state) {
        this.enabled = state;
        if (listener!= null) {
            listener.onStateChanged(enabled);
        }
    }

    public boolean getEqualizerState() {
        return enabled;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass is informed first, then the one-time layout runs. The flag keeps later
        // size changes from adding duplicate rows and sliders.
        super.onSizeChanged(w,h,oldw,oldh);

        if (!initialized) {

            layoutSliders();
            initialized = true;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // During a slider drag, the third ancestor is asked not to intercept touches, and the
        // request is cleared on release. Returning false lets the SeekBar still handle the event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                view.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return false;
    }

    public void setEqualizerListener(EqualizerListener listener) {
        this.listener = listener;
    }

    public interface EqualizerListener {
        void onStateChanged(boolean isOn);
    }

    /**
     * Read on every slider change and setParamValue call. Changing it directs only later values to
     * the new track.
     */
    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }
}
