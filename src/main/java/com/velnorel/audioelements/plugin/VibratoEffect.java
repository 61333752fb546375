/*
 * Defines the Vibrato effect, plugin type 769, with Width and Frequency parameters edited through
 * the shared popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class VibratoEffect extends EffectManager {

    public VibratoEffect(Context context)
    {
        super(context);
        paramCount = 2;
        params = new EffectBand[paramCount];
        name = "Vibrato";
        pluginType = 769;
        editorMode = 1;
        // Width runs from 1 to 50 with a default of 10; Frequency runs from 0 to 5 with a default
        // of 1.
        params[0] = new EffectBand("Width", "%", 0, 1, 50,  10, 0, 100);
        params[1] = new EffectBand("Frequency", "", 1, 0, 5,  1, 0, 10);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
