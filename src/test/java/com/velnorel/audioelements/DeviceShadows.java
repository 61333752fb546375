package com.velnorel.audioelements;

import android.media.AudioSystem;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowViewGroup;

/** The device's part that Robolectric leaves out; robolectric.properties registers them. */
public class DeviceShadows {

    /**
     * A built-in output reports its sample rate and frames per buffer to
     * AudioManager.getProperty, where Robolectric's AudioSystem reports none.
     */
    @Implements(AudioSystem.class)
    public static class DeviceAudioSystem extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    /** TabHost and its TabSpec run the platform's own code, as on a device. */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
