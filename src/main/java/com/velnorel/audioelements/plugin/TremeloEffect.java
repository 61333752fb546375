/*
 * Defines the tremolo effect, plugin type 768, with Depth and Frequency parameters edited through
 * the shared popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class TremeloEffect extends EffectManager {

    public TremeloEffect(Context context)
    {
        super(context);
        paramCount = 2;
        params = new EffectBand[paramCount];
        // Keep this spelling, since EffectManager.create and availablePlugins both use "Tremelo".
        name = "Tremelo";
        pluginType = 768;
        editorMode = 1;
        params[0] = new EffectBand("Depth", "", 0, 0f, 1f,  .4f, 0, 100);
        params[1] = new EffectBand("Frequency", "", 1, 0f, 10f,  4f, 0, 100);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }

}
