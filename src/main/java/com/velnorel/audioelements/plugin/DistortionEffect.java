/*
 * Defines the Distortion effect, plugin type 766, with Drive and Mix parameters edited through the
 * shared popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class DistortionEffect extends EffectManager {

    public DistortionEffect(Context context)
    {
        super(context);
        paramCount = 2;
        params = new EffectBand[paramCount];
        name = "Distortion";
        pluginType = 766;
        editorMode = 1;
        params[0] = new EffectBand("Drive", "", 0, 1, 50, 10,  1, 50);
        // Mix starts at 0.5, halfway through its 0 to 1 range.
        params[1] = new EffectBand("Mix", "%", 1, 0, 1, .5f, 0, 100);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
