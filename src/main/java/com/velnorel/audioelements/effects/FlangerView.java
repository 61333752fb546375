/*
 * Builds a flanger panel of three rotary knobs and an on/off switch, and sends knob turns to
 * native code through JNIHelper.modulatorChanger. The constructor only seeds the parameter list
 * and reads dimensions. Rows, knobs, switch and title are created on the first onSizeChanged, when
 * width and height are known. Each knob listener writes its value to params and to the native
 * side, using the knob's position as the parameter index and trackId as the track. The switch and
 * the title both toggle the panel through updateActive, which changes alpha and notifies the
 * FlangerListener.
 */
package com.velnorel.audioelements.effects;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnorel.audioelements.Controls.CustomImageButton;
import com.velnorel.audioelements.EffectRackView.IntPair;
import com.velnorel.audioelements.JNIHelper;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.UI.RotorKnob;

import java.util.ArrayList;

public class FlangerView extends RelativeLayout implements View.OnTouchListener{

    public String effectName = "FLANGER";

    /**
     * May be set by setActive before the layout exists; buildSwitch then applies it to the switch
     * and alpha once they are built.
     */
    private boolean active = false;

    private CustomImageButton switchButton;



    Context context;

    private int knobSize, knobOffset;

    /**
     * Guards buildLayout so it runs only on the first size change; later resizes keep the first
     * row sizes.
     */
    private Boolean sizeMeasured = false;

    /**
     * Read from effect_switch_width in initView; used as the switch row's height and, halved, as
     * the first knob row's top offset.
     */
    int switchWidth;
    LinearLayout[] rows;
    LinearLayout.LayoutParams[] knobParams;

    /**
     * Panel alpha while inactive; updateActive swaps between this and activeAlpha.
     */
    private float idleAlpha = 0.8f;
    private float activeAlpha = 1f;

    /**
     * One IntPair per knob, in knob order; second holds the last value sent to native code,
     * starting at 0, and bindKnobs reads it to position each knob.
     */
    public ArrayList<IntPair> params = new ArrayList<>();

    public RotorKnob[] knobs = new RotorKnob[3];

    /**
     * Sent with every native call; it stays 0 until setTrackId is called.
     */
    private int trackId;


    /**
     * Seeds params before any knob exists, so bindKnobs later finds a value for each of the three
     * knobs.
     */
    public FlangerView(Context context) {
        super(context);
        this.context = context;
        params.add(new IntPair(0, 0));
        params.add(new IntPair(1, 0));
        params.add(new IntPair(2, 0));
        initView();

    }

    /**
     * Row 0 holds the switch and title, and rows 1 and 2 hold the knobs. The rows are stacked by
     * top margins, not RelativeLayout rules. It reads the view's own width and height, which is
     * why onSizeChanged calls it.
     */
    private void buildLayout() {
        knobParams = new LinearLayout.LayoutParams[3];
        rows = new LinearLayout[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = new LinearLayout(context);
            addView(rows[i]);
            knobs[i] = new RotorKnob(context, knobSize, knobSize);
            knobs[i].setOnTouchListener(this);

            // Weight 1 makes knobs that share a row split its width evenly.
            knobParams[i] = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        }
        rows[0].setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, switchWidth));

        // rows[0] must exist before the switch and title are added to it.
        buildSwitch();
        buildTitle();
        // Each knob row takes rowRatio of the panel height; for a 500 px panel that is 200 px.
        rows[1].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), (int) (rowRatio * getHeight())));
        rows[2].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), (int) (rowRatio * getHeight())));

        //setTopMargin of Top row
        RelativeLayout.LayoutParams topPart = (LayoutParams) rows[1].getLayoutParams();
        // Half the switch width, so the first knob row overlaps the lower half of the switch row.
        topPart.topMargin = (int) (switchWidth / 2f);
        rows[1].setLayoutParams(topPart);

        //setTopMargin of Bottom row
        RelativeLayout.LayoutParams bottomPart = (LayoutParams) rows[2].getLayoutParams();
        // Places the second row under the first: with switchWidth 40 and height 500 that is 20 +
        // 200 = 220 px, so it ends at 420.
        bottomPart.topMargin = (int) (switchWidth / 2f + rowRatio * getHeight());
        rows[2].setLayoutParams(bottomPart);


        rows[1].addView(knobs[0], knobParams[0]);
        rows[1].addView(knobs[1], knobParams[1]);
        rows[2].addView(knobs[2], knobParams[2]);
        rows[0].setGravity(Gravity.CENTER);
        rows[1].setGravity(Gravity.CENTER);
        rows[2].setGravity(Gravity.CENTER);
        // Runs last, once every knob exists and is attached to a row.
        bindKnobs();
    }

    /**
     * Labels each knob, sets it to its stored value, and wires it so that turning knob i sends
     * native parameter i.
     */
    private void bindKnobs() {
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    knobs[i].addLabel("Wet");
                    break;
                case 1:
                    knobs[i].addLabel("Dry");
                    break;
                case 2:
                    knobs[i].addLabel("Width");

                    break;

            }
            knobs[i].setRotorPercentage(params.get(i).second);
            // Final copy of the loop index for the anonymous listener, so each listener keeps its
            // own knob's index.
            final int index = i;
            knobs[i].setListener(new RotorKnob.RotorListener() {
                @Override
                public void onToggled(boolean active) {

                }

                @Override
                public void onPercentageChanged(int percentage) {
                    // Sends to native first, then stores, so params mirrors the last value sent.
                    JNIHelper.modulatorChanger(percentage, index, trackId);
                    params.get(index).second = percentage;
                }
            });
        }
    }

    private float rowRatio = 0.4f;

    /**
     * Makes the title image a second on/off control that toggles the same switch as the button
     * from buildSwitch.
     */
    private void buildTitle() {
        ImageView title = new CustomImageButton(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setBackgroundResource(R.drawable.flanger_title);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        title.setLayoutParams(lp);
        rows[0].addView(title);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateActive(switchButton.toggle());
            }
        });
    }

    private void buildSwitch() {
        switchButton = new CustomImageButton(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.effect_switch_width), (int) getResources().getDimension(R.dimen.effect_switch_height));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        switchButton.setLayoutParams(lp);
        rows[0].addView(switchButton);
        switchButton.bringToFront();
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateActive(switchButton.toggle());
            }
        });
        // Replays an activation that setActive recorded before the layout was built, restoring the
        // switch image and full alpha.
        if (active) {
            switchButton.setState(active);
            updateActive(active);
        }
    }

    /**
     * Reads the knob and switch sizes that buildLayout needs and starts the panel dimmed.
     */
    public void initView() {
        setBackgroundResource(R.drawable.compressor_bg);
        knobSize = (int) getResources().getDimension(R.dimen.knob_scale_reverb);
        knobOffset = (int) getResources().getDimension(R.dimen.knob_offset);
        switchWidth = (int) getResources().getDimension(R.dimen.effect_switch_width);
        setAlpha(idleAlpha);
    }

    /**
     * Updates the stored value and the native side but leaves the knob where it is. param must be
     * 0 to 2, or ArrayList.get throws IndexOutOfBoundsException.
     */
    public void setParamValue(int param, int value) {
        params.get(param).second = value;
        JNIHelper.modulatorChanger(value, param, trackId);
    }

    /**
     * User path: alpha, then listener, then flag. The listener is called without a null check, so
     * setFlangerListener must run before any tap.
     */
    public void updateActive(boolean isActive) {
        setAlpha(isActive ? activeAlpha : idleAlpha);
        listener.onStateChanged(isActive);
        active = isActive;
    }

    /**
     * Restore path: records the flag and notifies a listener if set, but leaves alpha and the
     * switch image unchanged.
     */
    public void setActive(boolean isActive){
        active = isActive;
        if(listener != null){
            listener.onStateChanged(isActive);
        }
    }

    private FlangerListener listener;

    public boolean getModulatorState() {
        return active;
    }

    public boolean getState() {
        return active;
    }

    public interface FlangerListener {
        public void onStateChanged(boolean isActive);

    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are zero before the first size pass, so the layout is built here once
        // rather than in the constructor.
        if (!sizeMeasured) {
            buildLayout();
            sizeMeasured = true;
        }
    }


    // Keeps the scrolling ancestor from stealing the gesture while a knob is turned
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Three levels up from the knob are its row, this panel and the panel's parent;
                // that parent is told not to intercept until ACTION_UP.
                v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Leaves the event unconsumed so the knob still receives and handles the drag.
        return false;
    }

    public void setFlangerListener(FlangerListener listener) {
        this.listener = listener;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

}
