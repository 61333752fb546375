/*
 * Supplies Robolectric shadows for device behaviour the app's tests depend on. They give fixed
 * primary-output audio properties, let the TabHost classes run their real code, and give a USB
 * connection that returns raw descriptors taken from a static map. Tests put descriptors into the
 * map under a device name before the app opens that device, and the connection shadow looks up its
 * own device's name in the map.
 */
package com.velnorel.audioelements;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.AudioSystem;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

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
            // DevicesTest expects latency shown as milliseconds times 48 samples, which matches
            // this rate.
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

    /**
     * A connection reports the raw descriptors its device was plugged in with (by device name),
     * where Robolectric's connection reports none.
     */
    @Implements(UsbDeviceConnection.class)
    public static class DeviceUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Keyed by device name, so devices with different names each get their own descriptors; a
         * name with no entry returns null.
         */
        static final Map<String, byte[]> rawDescriptors = new HashMap<>();

        @RealObject
        UsbDeviceConnection connection;

        @Implementation
        protected byte[] getRawDescriptors() {
            // Reads the real connection's private mDevice field by reflection to learn which
            // device's descriptors to return.
            UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
            return rawDescriptors.get(device.getDeviceName());
        }
    }
}
