/*
 * Defines the Phaser effect, plugin type 767, with Depth, Feedback and Rate parameters edited
 * through the shared popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class PhaserEffect extends EffectManager {

    public PhaserEffect(Context context)
    {
        super(context);
        paramCount = 3;
        params = new EffectBand[paramCount];
        name = "Phaser";
        pluginType = 767;
        editorMode = 1;
        params[0] = new EffectBand("Depth", "", 0, 0f, 1f,  .5f, 0, 100);
        // Feedback's range ends at 0.5, while Depth and Rate run up to 1.
        params[1] = new EffectBand("Feedback", "", 1, 0f, .5f,  .2f, 0, 100);
        params[2] = new EffectBand("Rate", "", 2, 0f, 1f,  .5f, 0, 100);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
