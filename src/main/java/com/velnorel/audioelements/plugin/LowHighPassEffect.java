/*
 * Defines the low- and high-pass filter effect, plugin type 761, with one band per filter on a
 * range of 0 to 1.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;

public class LowHighPassEffect extends EffectManager {

    public LowHighPassEffect(Context context)
    {
        super(context);
        paramCount = 2;
        params = new EffectBand[paramCount];
        name = "L/H Pass Filter";
        pluginType = 761;
        editorMode = 1;
        params[0] = new EffectBand("Low Pass", "", 0, 0, 1,  .5f, 0,  100);
        // High Pass starts at 0, while Low Pass starts at its midpoint of 0.5.
        params[1] = new EffectBand("High Pass", "", 1, 0, 1,  0, 0, 100);
    }

    @Override
    public void openEditor() {
        showEditorPopup(params);
    }
}
