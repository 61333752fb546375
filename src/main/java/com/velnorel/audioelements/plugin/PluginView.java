/*
 * Builds the editor panel for one effect: a top bar holding an on/off button, the title and a
 * close button, above a body with one control per band. Mode 1 gives each band a knob and mode 2 a
 * vertical slider. Both run from 0 to 100 and are converted to and from the band's own range with
 * mapValue. Moving a control writes the new value into the band and reports it through
 * PluginViewListener.onBandChanged with the title and band index. All sizes come from the width
 * and height passed to the constructor, and controls are positioned once, on the first size
 * change.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelements.R;
import com.velnorel.audioelements.UI.EqualizerSlider;
import com.velnorel.audioelements.plugin.EffectManager.EffectBand;
import com.velnorel.audioelements.plugin.KnobView.KnobChangeListener;

public class PluginView extends FrameLayout {

    private FrameLayout topLayout;
    private FrameLayout bottomLayout;
    TextView titleView;
    /**
     * Sizes given to the constructor; every layout in this view uses these rather than the
     * measured size.
     */
    private int viewHeight;
    private int viewWidth;
    
    /**
     * A band's on-screen control. attachTo must run before layout, because layout reads the sizes
     * and layout params that attachTo sets.
     */
    public abstract class BandView {
        protected EffectBand band;
        final int minValue = 100;
        final int maxValue = 0;
        public abstract void layout(int w, int h, int pos, int count);
        public abstract void attachTo(FrameLayout bottomLayout, int bandSize, int bodyHeight);
        /**
         * Set by initViews for each control; called with the control position 0..100 and the band,
         * after band.value is updated.
         */
        protected OnValueChangeListener valueListener;
        public void setValueListener(OnValueChangeListener l) {
            valueListener = l;
        }
    }
    
    public class KnobBandView extends BandView {

        public TextView titleView;
        public TextView valueView;
        public KnobView knob;
        /**
         * Starts as the shared band size from attachTo and shrinks in layout when a row would not
         * fit the width.
         */
        int knobSize;
        
        public KnobBandView(Context context, EffectBand band) {
            this.band = band;
            knob = new KnobView(context);
            knob.setMax(100);
            // The band's stored value is mapped from minValue..maxValue to the knob's 0..100; a
            // band whose min equals its max starts at 0.
            final float value = mapValue(band.value, band.minValue, band.maxValue, 0, 100);
            knob.setProgress((int) value);
            knob.setOnChangeListener(new KnobChangeListener() {
                
                @Override
                public void onProgressChanged(int progress) {
                    // Stores the knob position back in the band's own range, then notifies and
                    // refreshes the label with the raw 0..100 position.
                    float val = mapValue(progress, 0, 100, band.minValue, band.maxValue);
                    band.value = val;
                    if(valueListener != null)
                        valueListener.onValueChanged(progress, band);
                    refreshValueText(progress);
                }
            });
            titleView = new TextView(context);
            titleView.setText(band.name);
            titleView.setTextColor(getResources().getColor(R.color.plugin_progress_color));
            titleView.setPadding(0, 0, 0, 0);
            titleView.setTextSize(12);
            valueView = new TextView(context);
            valueView.setTextColor(getResources().getColor(R.color.plugin_progress_color));
            valueView.setTextSize(12);
            refreshValueText(value);
        }

        // value is the knob position (0..100), shown in the band's display range
        private void refreshValueText(final float value) {
            // The display range can differ from the value range: with hardMin..hardMax of
            // -24..24, knob position 75 shows 12.
            float displayValue = mapValue(value, 0, 100, band.hardMin, band.hardMax);
            String text;
            // Bands marked logScale show two decimals; others show the value truncated toward
            // zero, so 12.7 shows 12.
            if(band.logScale)
                text = String.format("%.2f", displayValue);
            else 
                text = String.valueOf((int)displayValue);
            // The text is the number, a space and band.unit.
            if(valueView != null)
                valueView.setText(text+" " + band.unit);
        }
        
        private void setKnobSize(int ks) {
            knob.setLayoutParams(new FrameLayout.LayoutParams(ks, ks));
        }
        
        /**
         * Centres the title above the knob, using its measured text width and its layout height.
         * The value label is centred below, starting at 90% of the knob's height; its width is the
         * band size from attachTo.
         */
        private void placeKnob(int x, int y) {
            knob.setX(x);
            knob.setY(y);
            Rect textBounds = new Rect();
            Paint textPaint = titleView.getPaint();
            textPaint.getTextBounds(titleView.getText().toString(), 0, titleView.getText().length(), textBounds);
            final int width = textBounds.width();
            titleView.setX(x + knobSize / 2 - width / 2);
            titleView.setY(y - titleView.getLayoutParams().height);
            valueView.setX(x + knobSize / 2 - valueView.getLayoutParams().width / 2);
            valueView.setY(y + knobSize * 0.9f);
        }
        
        @Override
        public void layout(int w, int h, int pos, int count) {
            // The gap always assumes four knobs per row. With w 1000 and knobSize 200 the gap is
            // 40; three bands then take 720, leaving a margin of 140 plus half a gap, so knob 0
            // starts at 160 and knob 2 ends at 840.
            final int gap = (w - knobSize * 4) / 5;
            int y = 0;
            int x = 0;
            if(count <= 4) {
                int space = (knobSize + gap) * count;
                // Shrinks the knob only when the row would overflow; the layout params change only
                // in that case.
                if(space > w) {
                    knobSize = w / count - gap;
                    setKnobSize(knobSize);
                }
                x = (w - space) / 2 + gap / 2 + pos * (knobSize+gap);
                y = (h - knobSize) / 2;
            } else {
                // more than four bands: two rows, the first one gets the odd band
                int start = 0;
                int firstRowLength = 0;
                int secondRowLength = 0;
                // With seven bands the first row gets four and the second three; with six, each
                // row gets three.
                if(count % 2 == 0) {
                    secondRowLength = count / 2;
                    firstRowLength = secondRowLength;
                } else {
                    firstRowLength = (count / 2);
                    firstRowLength++;
                    secondRowLength = count / 2;
                }
                int space = 0;
                // Splits the body height into three equal gaps around two knob rows. Second-row
                // knobs drop by that gap plus a knob, so with h 400 and knobSize 170 the rows
                // start at 20 and 210.
                y = (h - knobSize * 2) / 3;
                if(pos < firstRowLength) {
                    space = (knobSize + gap) * firstRowLength;
                    start = 0;
                } else {
                    space = (knobSize + gap) * secondRowLength;
                    start = firstRowLength;
                    // pos becomes the index within the second row.
                    pos -= start;
                    y += y + knobSize;
                }
                if((knobSize + gap) * firstRowLength > w) {
                    // Both rows shrink to fit the first row, so knobs stay the same size across
                    // rows; the row is then centred at that size.
                    knobSize = w / firstRowLength - gap;
                    setKnobSize(knobSize);
                    space = (knobSize + gap) * (start == 0 ? firstRowLength : secondRowLength);
                }
                // Each row is centred on its own length, so a second row one knob shorter is inset
                // by half a slot on each side.
                x = (w - space) / 2 + gap / 2 + pos * (knobSize+gap);
            }
            placeKnob(x, y);
        }

        @Override
        public void attachTo(FrameLayout bottomLayout, int bandSize, int bodyHeight) {
            // bandSize comes from knobSize() and is shared by every band, so all knobs start the
            // same size.
            knobSize = bandSize;
            bottomLayout.addView(knob);
            bottomLayout.addView(titleView);
            bottomLayout.addView(valueView);
            knob.setLayoutParams(new FrameLayout.LayoutParams(bandSize, bandSize));
            // The title's fixed height, from a dimension resource, is the amount placeKnob lifts
            // it by so it sits above the knob.
            titleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) context.getResources().getDimension(R.dimen.plugin_knob_title_height)));
            valueView.setLayoutParams(new FrameLayout.LayoutParams(bandSize, LayoutParams.WRAP_CONTENT));
            valueView.setGravity(Gravity.CENTER);
        }
        
    }
    
    public class SliderBandView extends BandView {
        /**
         * Set in attachTo; layout reads them.
         */
        int sliderWidth;
        int sliderHeight;
        private EqualizerSlider slider;
        TextView label ;
        public SliderBandView(Context context, EffectBand band) {
            this.band = band;
            slider = new EqualizerSlider(context);
            slider.setMax(100);
            float value = mapValue(band.value, band.minValue, band.maxValue, 0, 100);
            slider.setProgress((int) value);
            
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    
                }
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same conversion as the knob: position back to minValue..maxValue, then
                    // notify. Unlike the knob, there is no value label to refresh.
                    float val = mapValue(progress, 0, 100, band.minValue, band.maxValue);
                    band.value = val;
                    if(valueListener != null)
                        valueListener.onValueChanged(progress, band);
                }
            });
            
            slider.setBackgroundResource(R.drawable.equalizer_slider_bg);
            slider.setThumb(getResources().getDrawable(R.drawable.equalizer_slider_thumb));
            slider.setProgressDrawable(getResources().getDrawable(R.drawable.none));
            slider.setMinimumHeight(30);
            slider.setMinimumWidth(30);
            label = new TextView(context);
            label.setText(band.name);
            label.setTextColor(getResources().getColor(R.color.plugin_progress_color));
            label.setGravity(Gravity.CENTER);
            label.setTextSize(12);
            label.setPadding(0, 0, 0, 0);
        }

        @Override
        public void layout(int w, int h, int pos, int count) {
            // The gap assumes eight sliders across. With w 1000 and 8 bands, bandSize is 170, so
            // sliderWidth is 119 and the gap is 5. The row begins 6 pixels in, with slots 124
            // apart, and each label is centred under its slider.
            int gap = (w - sliderWidth * 8) / 9;
            int x = (w - count * (sliderWidth+gap)) / 2 + gap / 2 + pos * (sliderWidth+gap);
            int y = (h  - sliderHeight) / 2;
            slider.setX(x);
            slider.setY(y);
            x += sliderWidth / 2;
            label.setX(x - label.getLayoutParams().width / 2);
            label.setY(y + sliderHeight);
        }
        

        @Override
        public void attachTo(FrameLayout bottomLayout, int bandSize, int bodyHeight) {
            // bandSize is the shared band size from knobSize() and bodyHeight is the body height.
            // The slider is 70% of the first and 75% of the second.
            sliderWidth = (int) (bandSize * 0.7f);
            sliderHeight = (int) (bodyHeight * 0.75f);
            slider.setLayoutParams(new FrameLayout.LayoutParams(sliderWidth, sliderHeight));
            bottomLayout.addView(slider);
            label.setLayoutParams(new FrameLayout.LayoutParams(sliderWidth, LayoutParams.WRAP_CONTENT));
            bottomLayout.addView(label);
        }
        
    }
    
    /**
     * One entry per band, in band order; an entry stays null when mode is neither 1 nor 2, and
     * every use checks for that.
     */
    BandView[] bandControls;
    
    int topHeight;
    private boolean sizeInitialized = false;
    private Paint topPaint;
    private Paint bottomPaint = new Paint();
    private Context context;
    /**
     * Covers the top bar, the upper 15% of the height, once the first size change sets it.
     */
    RectF bounds = new RectF();
    public interface OnValueChangeListener {
        void onValueChanged(int progress, EffectBand band);
    }
    /**
     * The listener may be set after construction; every callback checks it for null.
     */
    public void setAEPluginViewListener(PluginViewListener l) {
        this.listener = l;
    }
    int mode;
    String title;
    int bandCount;
    ImageButton effectButton;
    ImageButton closeButton;
    EffectBand[] bands;
    
    /**
     * bands.length sets the number of controls; effectOn only picks the on/off icon.
     */
    public PluginView(Context context, boolean effectOn, int w, int h, String title, int mode, EffectBand[] bands) {
        super(context);
        this.context = context;
        viewHeight = h;
        viewWidth = w;
        this.title = title;
        bandCount = bands.length;
        this.bands = bands;
        this.mode = mode;
        initViews();
        // Called after initViews because it needs effectButton to exist.
        setEffectSwitch(effectOn);
    }

    PluginViewListener listener;
    /**
     * onBandChanged receives the value in the band's own range; toggleEffect returns the effect's
     * new on state.
     */
    public interface PluginViewListener {
        void onCloseClicked();
        void onBandChanged(String title, int bandID, float value);
        boolean toggleEffect();
    }

    /**
     * Linearly maps value from one range to another, where either range may run high to low. For
     * example, 75 in 0..100 to -24..24 gives 75 × 48 / 100 = 36, plus -24, so 12. 25 in 0..100 to
     * 10..0 gives 2.5 counted down from 10, so 7.5. Values outside the input range are not
     * clamped.
     */
    public static float mapValue(float value, float in_min, float in_max, float out_min,
            float out_max) {

        // A zero-width input or output range returns 0 instead of dividing by zero.
        if (in_min == in_max) {
            return 0;
        }
        if (out_min == out_max) {
            return 0;
        }

        float l_in_min = Math.min(in_min, in_max);
        float l_in_max = Math.max(in_min, in_max);

        boolean inReverse = (l_in_min != in_min);

        float l_out_min = Math.min(out_min, out_max);
        float l_out_max = Math.max(out_min, out_max);

        boolean outReverse = (l_out_min != out_min);

        float out = ((value - l_in_min) * (l_out_max - l_out_min) / (l_in_max - l_in_min));
        if (inReverse) {
            // A high-to-low input is measured from its top end instead, so 25 in 100..0 sits 75
            // along the range.
            out = ((l_in_max - value) * (l_out_max - l_out_min) / (l_in_max - l_in_min));
        }
        if (outReverse) {
            out = l_out_max - out;
        }
        else {
            out += l_out_min;
        }

        return out;
    }
    
    /**
     * Size depends only on width and band count: 20% of the width for up to four bands and 17%
     * beyond that, so a 1000-pixel panel gives 200 or 170.
     */
    private int knobSize(final int w, final int h, final int count) {
        return (int) (w * (count <= 4 ? 0.20f : 0.17f));
    }
    
    private void initViews() {
        topPaint = new Paint();
        topPaint.setColor(context.getResources().getColor(R.color.plugin_top_bg_color));

        // The top bar takes 15% of the height. The body below gets the rest less 2 pixels, and
        // onSizeChanged pushes the body down by the bar's height plus those 2 pixels.
        topHeight = (int) (viewHeight * 0.15f);
        topLayout = new FrameLayout(context);
        topLayout.setBackground(context.getResources().getDrawable(R.drawable.plugin_topbg_drawable));
        topLayout.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, topHeight));
        addView(topLayout);
        
        bottomLayout = new FrameLayout(context);
        bottomLayout.setBackground(context.getResources().getDrawable(R.drawable.plugin_bottombg_drawable));
        bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight - topHeight - 2));
        addView(bottomLayout);
        
        effectButton = new ImageButton(context);
        effectButton.setLayoutParams(new FrameLayout.LayoutParams(topHeight, topHeight));
        effectButton.setBackgroundColor(Color.TRANSPARENT);
        effectButton.setImageResource(R.drawable.effect_on);
        effectButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topLayout.addView(effectButton);
        
        titleView = new TextView(context);
        titleView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth / 2, topHeight));
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        topLayout.addView(titleView);
        
        closeButton = new ImageButton(context);
        closeButton.setLayoutParams(new FrameLayout.LayoutParams(topHeight, topHeight));
        closeButton.setImageResource(R.drawable.plugin_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        topLayout.addView(closeButton);
        
        bandControls = new BandView[bandCount];
        // Every band control gets the same size, computed once for the whole panel.
        final int bandSize = knobSize(viewWidth, viewHeight - topHeight, bandCount);
        for (int i = 0; i < bandCount; i++) {
            // mode 1: knob controls, mode 2: slider controls
            if(mode == 1) {
                bandControls[i] = new KnobBandView(context, bands[i]);
            } else if(mode == 2) {
                bandControls[i] = new SliderBandView(context, bands[i]);
            }
            if(bandControls[i] != null) {
                bandControls[i].attachTo(bottomLayout, bandSize, viewHeight - topHeight);
                bandControls[i].setValueListener(new OnValueChangeListener() {
                    
                    @Override
                    public void onValueChanged(int progress, EffectBand band) {
                        if(listener != null) {
                            // Repeats the conversion the control already applied, so the listener
                            // sees the same value stored in band.value.
                            float val = mapValue(progress, 0, 100, band.minValue, band.maxValue);
                            listener.onBandChanged(title, band.index, val);
                        }
                    }
                });
            }
        }
        initListeners();
    }
    
    
    private void initListeners() {
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
        effectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The icon follows the state the listener returns, not a local flag.
                    boolean on = listener.toggleEffect();
                    setEffectSwitch(on);
                }
            }
        });
    }

    private void setEffectSwitch(boolean effectOn) {
        if(effectOn)
            effectButton.setImageResource(R.drawable.effect_on);
        else
            effectButton.setImageResource(R.drawable.effect_off);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs only on the first size change; later resizes leave bounds, the body's margin and
        // every control where they are.
        if(!sizeInitialized) {
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = w;
            bounds.bottom = h * 0.15f;
            sizeInitialized = true;
            
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
            fp.topMargin = (int) (viewHeight * 0.15f) + 2;
            ((FrameLayout.LayoutParams)titleView.getLayoutParams()).gravity = Gravity.CENTER;
            ((FrameLayout.LayoutParams)closeButton.getLayoutParams()).gravity = Gravity.RIGHT;
            
            for (int i = 0; i < bandCount; i++) {
                // Each control is laid out within the body's width and height, given its own index
                // and the band count.
                if(bandControls[i] != null)
                    bandControls[i].layout(viewWidth, viewHeight - topHeight, i, bandCount);
                
            }
        }
    }
}
