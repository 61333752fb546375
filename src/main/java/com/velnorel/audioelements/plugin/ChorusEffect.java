/*
 * Defines the Chorus effect: five parameters with their ranges and defaults, plugin type 760, and
 * the shared editor popup built from them.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class ChorusEffect extends EffectManager {

    public ChorusEffect (Context context)
    {
        super(context);
        paramCount = 5;
        params = new EffectBand[paramCount];
        name = "Chorus";
        pluginType = 760;
        editorMode = 1;
        params[0] = new EffectBand("Delay", "", 0, 10f, 50f, 30f, 0, 100f);
        params[1] = new EffectBand("Width", "", 1, 10f, 50f, 30f, 0, 100);
        params[2] = new EffectBand("Depth", "%", 2, 0f, 1f, 1f, 0, 100);
        params[3] = new EffectBand("Number", "", 3, 1f, 10f, 3f, 0, 10);
        params[4] = new EffectBand("Frequency", "Hz", 4, 0.05f, 2f, 0.2f, 0.05f, 2);
        // Frequency is the only band here flagged logScale; the others keep the default of false.
        params[4].logScale = true;
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
