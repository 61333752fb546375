/*
 * Defines the Stereo Widener effect, plugin type 763, with three parameters edited through the
 * shared popup.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class StereoWidenerEffect extends EffectManager {

    public StereoWidenerEffect(Context context)
    {
        super(context);
        paramCount = 3;
        params = new EffectBand[paramCount];
        name = "Stereo Widener";
        pluginType = 763;
        editorMode = 1;
        // Feedback's range ends at 0.9 and Crossfeed's at 0.8, while DryMix starts at 0.8 out of
        // 1.
        params[0] = new EffectBand("Feedback", "", 0, 0, 0.9f,  .3f,  0,  100);
        params[1] = new EffectBand("Crossfeed", "", 1, 0, .8f,  .3f, 0, 100);
        params[2] = new EffectBand("DryMix", "", 2, 0,  1f,  .8f, 0, 100);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }

}
