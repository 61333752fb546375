/*
 * Builds a horizontally scrolling rack of five effect controls for one audio track and forwards
 * each control's on/off switch to native code. The constructor stores the track identity and
 * callbacks, then initViews creates the row container, createEffectViews builds and adds the
 * controls, and bindListeners attaches the switch handlers, in that order. Each handler calls
 * JNIHelper.effectStates with a fixed slot number and this rack's trackId. Scroll changes go to a
 * separate scroll listener, so another view can follow the rack's position.
 */
package com.velnorel.audioelements;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnorel.audioelements.UI.ScrollLockView;
import com.velnorel.audioelements.effects.CompressorView;
import com.velnorel.audioelements.effects.EchoView;
import com.velnorel.audioelements.effects.EqualizerView;
import com.velnorel.audioelements.effects.FlangerView;
import com.velnorel.audioelements.effects.ReverbView;

import java.util.ArrayList;

public class EffectRackView extends ScrollLockView {

    private Context context;
    public String trackName;
    public EqualizerView equalizerControl;
    public ReverbView reverbControl;
    public CompressorView compressorControl;
    public EchoView echoControl;
    public FlangerView flangerControl;
    public ArrayList<RelativeLayout> effectViews;
    /**
     * The track number sent with every native effect call and handed to each control; it is set
     * once, in the constructor.
     */
    public int trackId = 0;
    ScrollListener categoryListener;
    private LinearLayout container;
    /**
     * Slot numbers passed to native code are equalizer 0, reverb 1, compressor 2, echo 3 and
     * flanger 4. This matches the left-to-right order in which createEffectViews adds the
     * controls.
     */
    private int equalizerIndex = 0;
    private int reverbIndex = 1;
    private int compressorIndex = 2;
    private int echoIndex = 3;
    private int flangerIndex = 4;
    private boolean sizeChanged = false;
    private TrackAddedListener listener;

    public EffectRackView(Context context, int trackId, String trackName, TrackAddedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.trackId = trackId;
        this.trackName = trackName;
        initViews();
    }

    private void initViews() {
        effectViews = new ArrayList<>();
        // The container wraps its width so the scroll view can scroll across all five controls,
        // and it fills the rack's height.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(containerParams);
        addView(container);
        setHorizontalScrollBarEnabled(false);
        // The controls must exist before bindListeners runs, because it calls a setter on each
        // control field.
        createEffectViews();
        bindListeners();
    }

    private void bindListeners() {
        compressorControl.setCompressorListener(new CompressorView.CompressorListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                JNIHelper.effectStates(compressorIndex, isOn, trackId);
            }
        });

        reverbControl.setReverbListener(new ReverbView.ReverbListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                JNIHelper.effectStates(reverbIndex, isOn, trackId);
            }
        });

        equalizerControl.setEqualizerListener(new EqualizerView.EqualizerListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                JNIHelper.effectStates(equalizerIndex, isOn, trackId);
            }
        });

        echoControl.setEchoListener(new EchoView.EchoListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                JNIHelper.effectStates(echoIndex, isOn, trackId);
            }
        });

        flangerControl.setFlangerListener(new FlangerView.FlangerListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                JNIHelper.effectStates(flangerIndex, isOn, trackId);
            }
        });
    }


    public void createEffectViews() {
        // One LayoutParams instance is shared by all five controls, and each control wraps its own
        // content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        compressorControl = new CompressorView(context);
        compressorControl.setTrackId(trackId);
        reverbControl = new ReverbView(context);
        reverbControl.setTrackId(trackId);
        equalizerControl = new EqualizerView(context);
        equalizerControl.setTrackId(trackId);
        echoControl = new EchoView(context);
        echoControl.setTrackId(trackId);
        flangerControl = new FlangerView(context);
        flangerControl.setTrackId(trackId);
        equalizerControl.requestLayout();
        equalizerControl.setLayoutParams(params);
        reverbControl.setLayoutParams(params);
        compressorControl.setLayoutParams(params);
        echoControl.setLayoutParams(params);
        flangerControl.setLayoutParams(params);
        // The order of these addView calls fixes the on-screen order, from left to right.
        container.addView(equalizerControl);
        container.addView(reverbControl);
        container.addView(compressorControl);
        container.addView(echoControl);
        container.addView(flangerControl);
        // This callback fires inside the constructor chain, before bindListeners has run. At that
        // point the controls exist, but switching an effect on or off is not yet forwarded to
        // native code.
        if (listener != null) {
            listener.onTrackAdded(this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports the new offsets to the listener set through setEffectCategoryListener, so that
        // listener has to be set before the rack first scrolls.
        categoryListener.onScrolled(l, t);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only records that at least one size change has happened; the flag starts false and is
        // never reset.
        if (!sizeChanged) {
            sizeChanged = true;
        }
    }

    public void setEffectCategoryListener(ScrollListener scrollListener) {
        categoryListener = scrollListener;
    }


    public interface TrackAddedListener {
        void onTrackAdded(EffectRackView track);
    }

    public interface ScrollListener {
        void onScrolled(int l, int t);
    }

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }


}
