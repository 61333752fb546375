package com.velnorel.audioelements.plugin;

import android.content.Context;

/**
 * Eight bands at octave spacing, each from -12 to 12 with a flat default of 0. This is the only
 * effect whose editor uses sliders (editorMode 2).
 */
public class EqualizerEffect extends EffectManager {

    public EqualizerEffect(Context context)
    {
        super(context);
        paramCount = 8;
        params = new EffectBand[paramCount];
        name = "Equalizer";
        pluginType = 762;
        editorMode = 2;
        // The band names carry the frequency. index follows the array position.
        params[0] = new EffectBand("63 Hz", "", 0, -12, 12, 0,  -12, 12);
        params[1] = new EffectBand("125 Hz", "", 1, -12, 12, 0,  -12, 12);
        params[2] = new EffectBand("250 Hz", "", 2, -12, 12, 0,  -12, 12);
        params[3] = new EffectBand("500 Hz", "", 3, -12, 12, 0,  -12, 12);
        params[4] = new EffectBand("1k Hz", "", 4, -12, 12, 0,  -12, 12);
        params[5] = new EffectBand("2k Hz", "", 5, -12, 12, 0,  -12, 12);
        params[6] = new EffectBand("4k Hz", "", 6, -12, 12, 0,  -12, 12);
        params[7] = new EffectBand("8k Hz", "", 7, -12, 12, 0,  -12, 12);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
