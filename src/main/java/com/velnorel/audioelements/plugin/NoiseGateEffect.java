/*
 * Defines the Noise Gate effect, plugin type 765, with four parameters edited through the shared
 * popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class NoiseGateEffect extends EffectManager {

    public NoiseGateEffect(Context context)
    {
        super(context);
        paramCount = 4;
        params = new EffectBand[paramCount];
        name = "Noise Gate";
        pluginType = 765;
        editorMode = 1;
        // Threshold is the only band here with a negative range, -50 to 0, and it starts at -26.
        params[0] = new EffectBand("Threshold", "", 0, -50, 0,  -26, 0,  10);
        params[1] = new EffectBand("Attack", "", 1, 0f, 1f,  .0027f, 0, 100);
        params[2] = new EffectBand("Release", "", 2, 0f, 1f,  .02f, 0, 100);
        params[3] = new EffectBand("Hold", "", 3, 0f, 1f,  .016f, 0, 100);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
