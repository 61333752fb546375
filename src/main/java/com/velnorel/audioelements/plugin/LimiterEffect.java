/*
 * Defines the Limiter effect, plugin type 764, with Threshold, Ceiling and Release parameters
 * edited through the shared popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class LimiterEffect extends EffectManager {

    public LimiterEffect(Context context)
    {
        super(context);
        paramCount = 3;
        params = new EffectBand[paramCount];
        name = "Limiter";
        pluginType = 764;
        editorMode = 1;
        params[0] = new EffectBand("Threshold", "db", 0, 0, -40f,  0, -40f, 0f);
        params[1] = new EffectBand("Ceiling", "db", 1, 0, -40f,  0, -40f, 0f);
        // Release runs from 0.1 to 1.6 with a default of 0.5, while its hardMin and hardMax are 0
        // and 1600.
        params[2] = new EffectBand("Release", "ms", 2, .1f, 1.6f,  .5f, 0, 1600);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
