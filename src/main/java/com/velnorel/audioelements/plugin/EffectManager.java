package com.velnorel.audioelements.plugin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velnorel.audioelements.JNIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Java-side handle for one native effect. params mirrors its parameters, and changes go through
 * JNIHelper keyed by trackId and pluginId.
 */
public abstract class EffectManager {
    protected Context context;
    /**
     * One editable parameter. minValue..maxValue is the range offered in the editor, while
     * hardMin/hardMax are stored separately and often differ (0..100 against 0..1). index is the
     * parameter number sent to native code.
     */
    public static class EffectBand {
        public String unit;
        public String name;
        public float minValue;
        public float maxValue;
        public float defaultValue;
        public float value;
        public int index;
        public float hardMin, hardMax;
        public boolean logScale = false;
        public EffectBand (String name, String unit, int index, float min, float max,
                           float defaultValue, float hardMin, float hardMax)
        {
            this.name = name;
            minValue = min;
            maxValue = max;
            this.defaultValue = defaultValue;
            value = defaultValue;
            this.unit = unit;
            this.hardMin = hardMin;
            this.hardMax = hardMax;
            this.index = index;
        }
    }

    /**
     * id equals the pluginType of the subclass with the same name, e.g. "Chorus" and 760.
     */
    public static class EffectInfo {
        EffectInfo (String name, boolean selected, int id) { this.name = name; this.selected = selected; this.id = id; }
        public String name;
        public boolean selected = false;
        public boolean isPro;
        public int id;
    }

    public EffectManager(Context context)
    {
        this.context = context;
    }

    private int pluginId, trackId;
    protected String name;
    protected EffectBand[] params;
    protected int pluginType, editorMode;

    protected int paramCount;
    protected boolean enabled = true;

    /* Interface we can provide to allow callers to be notified
       when the plugin is toggled */
    public interface EffectStateListener {
        void onToggled (boolean state);
    }

    /**
     * name must match a case string exactly, including the spelling "Tremelo" used by
     * availablePlugins; any other name gives null. id becomes pluginId.
     */
    public static EffectManager create (Context context, String name, int id) {
        EffectManager effect = null;
        switch (name) {
            case "L/H Pass Filter": effect = new LowHighPassEffect(context); break;
            case "Equalizer": effect = new EqualizerEffect(context); break;
            case "Stereo Widener": effect = new StereoWidenerEffect(context); break;
            case "Chorus": effect = new ChorusEffect(context); break;
            case "Noise Gate": effect = new NoiseGateEffect(context); break;
            case "Limiter": effect = new LimiterEffect(context); break;
            case "Distortion": effect = new DistortionEffect(context); break;
            case "Phaser": effect = new PhaserEffect(context); break;
            case "Tremelo": effect = new TremeloEffect(context); break;
            case "Vibrato": effect = new VibratoEffect(context); break;
        }
        if (effect != null)
            effect.setPluginId(id);
        return effect;
    }

    // Selects which plugins will be available to the user
    // to use for this application. When more plugins are added
    // they should be appended to this list
    public static List<EffectInfo> availablePlugins() {
        List<EffectInfo> available = new ArrayList<>();
        available.add(new EffectInfo("Chorus", false, 760));
        available.add(new EffectInfo("Distortion", false, 766));
        available.add(new EffectInfo("Equalizer", false, 762));
        available.add(new EffectInfo("Stereo Widener", false, 763));
        available.add(new EffectInfo("Noise Gate", false, 765));
        available.add(new EffectInfo("L/H Pass Filter", false, 761));
        available.add(new EffectInfo("Phaser", false, 767));
        available.add(new EffectInfo("Tremelo", false, 768));
        available.add(new EffectInfo("Vibrato", false, 769));
        return available;
    }

    // Call this when an effect is added to a track
    public void attach (int trackId) {
        // trackId is set only here. setParam, setEnabled, toggle and detach all send it, so
        // attach must come first.
        this.trackId = trackId;
        JNIHelper.addPlugin(trackId, pluginType, pluginId);
    }

    // Call this to inform the plugin of a parameter change
    public void setParam (int index, float value)
    {
        // Updates the Java copy before notifying native code. index is the position in params;
        // native code gets the band's parameter number, as the editor sends it.
        params[index].value = value;
        JNIHelper.onParamChangedPlugin(trackId, pluginId, params[index].index, value);
    }

    private EffectStateListener toggleListener;
    public void setToggleListener (EffectStateListener listener)
    {
        toggleListener = listener;
    }

    public void setEnabled (boolean enabled)
    {
        // The listener is told before the native side is toggled.
        this.enabled = enabled;
        if (toggleListener != null)
            toggleListener.onToggled(enabled);
        JNIHelper.togglePlugin(trackId, pluginId, this.enabled);
    }

    // Shows the parameter editor in a popup window
    protected void showEditorPopup(EffectBand[] params)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The editor takes 75% of the screen each way, e.g. 1080x1920 gives 810x1440.
        int h = (int) (outMetrics.heightPixels * 0.75f);
        int w = (int) (outMetrics.widthPixels * 0.75f);

        //Create a popup window
        final PluginView view = new PluginView(context,
                enabled,
                w, h,
                name, editorMode, params);
        final PopupWindow popup = new PopupWindow(view, w, h);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // The background drawable, together with outside-touchable, lets a tap outside close the
        // popup.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);

        view.setAEPluginViewListener(new PluginView.PluginViewListener() {
            @Override
            public void onCloseClicked() {
                popup.dismiss();
            }

            @Override
            public void onBandChanged(String title, int bandId, float value) {
                // Sends editor changes straight to native code without touching
                // params[bandId].value.
                JNIHelper.onParamChangedPlugin(trackId, pluginId, bandId, value);
            }

            @Override
            public boolean toggleEffect() {
                toggle();
                return enabled;
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPluginId(int id)
    {
        pluginId = id;
    }

    /**
     * Same listener-then-native order as setEnabled; returns the new state.
     */
    public boolean toggle()
    {
        enabled = !enabled;
        if (toggleListener != null)
            toggleListener.onToggled(enabled);
        JNIHelper.togglePlugin(trackId, pluginId, enabled);
        return enabled;
    }

    // Opens the plugin's editor
    public abstract void openEditor();


    // Removes the plugin from the native engine
    public void detach ()
    {
        // Uses the track id stored by attach.
        JNIHelper.removePlugin(trackId, pluginId);
    }
}
