/*
 * Builds an eight-knob compressor panel whose values live in params and are sent to native code
 * through JNIHelper.compressorChanger, keyed by parameter index and the current track id. The
 * constructor only fills default values and reads dimensions. The rows, switch, title and knobs
 * are built on the first onSizeChanged, because row sizes are fractions of the measured height.
 * Each knob reads its starting value from params once, at that point, and writes back on every
 * turn. The on/off flag is held in enabled: applyState also changes the alpha, while notifyState
 * only records the flag and reports it to the CompressorListener.
 */
package com.velnorel.audioelements.effects;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnorel.audioelements.Controls.CustomImageButton;
import com.velnorel.audioelements.EffectRackView;
import com.velnorel.audioelements.JNIHelper;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.UI.RotorKnob;

import java.util.ArrayList;

public class CompressorView extends RelativeLayout implements View.OnTouchListener {

    public String effectName = "COMPRESSOR";
    private boolean enabled = false;
    private Boolean initialized = false;
    private Handler handler;

    private int trackId;
    /**
     * Entry i holds the value for knob i and native parameter i in its second field. It is read by
     * setupKnobs and written by knob turns and by setParamValue.
     */
    public ArrayList<EffectRackView.IntPair> params = new ArrayList<>();
    /**
     * Stays filled with nulls until layoutRows runs on the first size change.
     */
    public RotorKnob[] knobs = new RotorKnob[8];

    private CustomImageButton switchButton;
    LinearLayout[] rows;
    /**
     * Each knob row is 30% of the view's height. The same ratio also places the row tops in
     * layoutRows.
     */
    private float rowRatio = 0.3f;
    private int knobScale;
    private int knobOffset;
    /**
     * Set in init from the switch width dimension. It serves as the height of row 0 and as the
     * base of every knob-row top margin.
     */
    int switchSize;
    private CompressorListener listener;
    LinearLayout.LayoutParams[] knobParams;
    Context context;


    public CompressorView(Context context) {
        super(context);
        this.context = context;
        knobScale = (int) getResources().getDimension(R.dimen.knob_scale_compressor);
        knobOffset = (int) getResources().getDimension(R.dimen.knob_offset_compressor);

        // Defaults per index, matching the labels in setupKnobs: input and output gain 50, wet
        // 100, attack and release 50, and ratio, threshold and cut off 0.
        params.add(new EffectRackView.IntPair(0,50));
        params.add(new EffectRackView.IntPair(1,50));
        params.add(new EffectRackView.IntPair(2,100));
        params.add(new EffectRackView.IntPair(3,50));
        params.add(new EffectRackView.IntPair(4,50));
        params.add(new EffectRackView.IntPair(5,0));
        params.add(new EffectRackView.IntPair(6,0));
        params.add(new EffectRackView.IntPair(7,0));

        init();
    }

    private void createSwitch() {
        switchButton = new CustomImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.effect_switch_width),
                (int)getResources().getDimension(R.dimen.effect_switch_height));
        params.addRule(CENTER_HORIZONTAL);
        switchButton.setLayoutParams(params);

        // rows[0] must already exist. createSwitch is only called from layoutRows, after the rows
        // are built.
        rows[0].addView(switchButton);
        switchButton.bringToFront();
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch flips its own image, and applyState receives the boolean that
                // toggle() returns.
                applyState(switchButton.toggle());
            }
        });

        //check if a state is already saved, retr it and restore it
        if (enabled) {
            // enabled can only be true here if notifyState ran before the first layout. The switch
            // image and alpha are then brought in line with that stored flag.
            switchButton.setState(enabled);
            applyState(enabled);
        }
    }

    private void createTitle() {
        ImageView button = new CustomImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        button.setBackgroundResource(R.drawable.compressor_title);

        params.addRule(CENTER_HORIZONTAL);
        button.setLayoutParams(params);

        rows[0].addView(button);
        // A title click does the same as a switch click. It depends on createSwitch having run
        // first, which layoutRows ensures.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyState(switchButton.toggle());
            }
        });

    }

    private void layoutRows() {
        knobParams = new LinearLayout.LayoutParams[8];
        rows = new LinearLayout[8];
        // Each knob gets weight 1, so the knobs in a row split its width evenly. Each knob also
        // gets this view's touch listener.
        for (int i = 0; i < 8; i++) {
            rows[i] = new LinearLayout(context);
            addView(rows[i]);
            knobs[i] = new RotorKnob(context, knobScale, knobScale);
            knobs[i].setOnTouchListener(this);
            knobParams[i] = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f);
        }
        rows[0].setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, switchSize));
        createSwitch();
        createTitle();

        // getWidth and getHeight are already measured here, because layoutRows runs from
        // onSizeChanged.
        rows[1].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), (int)(rowRatio * getHeight())));

        rows[2].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), (int)(rowRatio * getHeight())));

        rows[3].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), (int)(rowRatio * getHeight())));



        // Worked example with switchSize 60 and height 500: each row is 150 tall, and the tops are
        // 40, 30 + 150 = 180 and 15 + 300 = 315.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) rows[1].getLayoutParams();
        params1.topMargin = (int)(switchSize/1.5f);
        rows[1].setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) rows[2].getLayoutParams();
        params2.topMargin = (int)(switchSize/2f + rowRatio * getHeight());
        rows[2].setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) rows[3].getLayoutParams();
        params3.topMargin = (int)(switchSize/4f + 2 * rowRatio * getHeight());
        rows[3].setLayoutParams(params3);

        // Knobs 0–1 go in row 1, knobs 2–4 in row 2 and knobs 5–7 in row 3. This grouping matches
        // the label order in setupKnobs.
        rows[1].addView(knobs[0], knobParams[0]);
        rows[1].addView(knobs[1], knobParams[1]);

        rows[2].addView(knobs[2], knobParams[2]);
        rows[2].addView(knobs[3], knobParams[3]);
        rows[2].addView(knobs[4], knobParams[4]);

        rows[3].addView(knobs[5], knobParams[5]);
        rows[3].addView(knobs[6], knobParams[6]);
        rows[3].addView(knobs[7], knobParams[7]);

        rows[0].setGravity(Gravity.CENTER);
        rows[1].setGravity(Gravity.CENTER);
        rows[2].setGravity(Gravity.CENTER);
        rows[3].setGravity(Gravity.CENTER);


        setupKnobs();
    }

    private void setupKnobs() {

        for (int i = 0; i < 8; i++) {
            switch (i) {
                case 0:
                    knobs[i].addLabel("Input Gain");
                    break;
                case 1:
                    knobs[i].addLabel("Output Gain");
                    break;
                case 2:
                    knobs[i].addLabel("Wet");
                    break;
                case 3:
                    knobs[i].addLabel("Attack");
                    break;
                case 4:
                    knobs[i].addLabel("Release");
                    break;
                case 5:
                    knobs[i].addLabel("Ratio");
                    break;
                case 6:
                    knobs[i].addLabel("Threshold");
                    break;
                case 7:
                    knobs[i].addLabel("Cut Off");
            }
            // The starting position comes from params, so values stored through setParamValue
            // before the first layout appear here.
            knobs[i].setRotorPercentage(params.get(i).second);

            final int index = i;
            knobs[index].setListener(new RotorKnob.RotorListener() {
                @Override
                public void onToggled(boolean on) {

                }

                @Override
                public void onPercentageChanged(int percentage) {
                    // The index captured from the loop selects both the native parameter and the
                    // params entry to update.
                    JNIHelper.compressorChanger(percentage, index, trackId);
                    params.get(index).second = percentage;

                }
            });
        }
    }

    /**
     * Starts the panel at 0.9 alpha. applyState later uses 1.0 for on and 0.7 for off.
     */
    public void init() {
        setBackgroundResource(R.drawable.compressor_bg);
        setAlpha(0.9f);

        switchSize = (int)getResources().getDimension(R.dimen.effect_switch_width);

        handler = new Handler();

    }


    /**
     * Updates the stored value and the native side, but does not move a knob that already exists.
     * An id outside 0–7 throws IndexOutOfBoundsException from ArrayList.get.
     */
    public void setParamValue(int id, int value) {
        params.get(id).second = value;
        JNIHelper.compressorChanger(value, id, trackId);
    }

    /**
     * Called from switch and title clicks. It reaches the listener without a null check, so
     * setCompressorListener must run before the user can click.
     */
    public void applyState(boolean state) {
        setAlpha((state) ? 1f : 0.7f);
        listener.onStateChanged(state);
        this.enabled = state;

    }

    /**
     * Unlike applyState, this leaves the alpha and the switch image as they are. Called before the
     * first layout, it makes createSwitch restore the on look.
     */
    public void notifyState(boolean state) {
        this.enabled = state;
        if (listener!= null) {
            listener.onStateChanged(enabled);
        }
    }

    public boolean getCompressorState() {
        return enabled;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Layout needs real sizes, so it waits for the first size change. The flag stops later
        // size changes from adding a second set of rows and knobs.
        if (!initialized) {

            layoutRows();

            initialized = true;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // On press, the view three levels above the knob is asked to stop intercepting touches, so
        // it does not take over a knob drag. On release that request is cleared.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                view.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false leaves the event to the knob's own touch handling.
        return false;
    }

    public void setCompressorListener(CompressorListener listener) {
        this.listener = listener;
    }

    public interface CompressorListener {
        void onStateChanged(boolean isOn);
    }

    /**
     * Read on each knob turn and each setParamValue call. Changing it sends later changes to the
     * new track, but stored values are not resent.
     */
    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }
}
