/*
 * Declares the Java entry points into the native audio engine, each as a static native method with
 * no Java body. JNIHelper loads no library itself; the library is loaded in AEHome's static
 * initializer. That initializer runs before startMainUi makes VPInstanceCreate the first engine
 * call.
 */
package com.velnorel.audioelements;

public class JNIHelper {

    /**
     * AEHome passes ProjectManager.samplesPath and its length as samplesPath and samplesPathLength.
     */
    public static final native void VPInstanceCreate(int sampleRate,int bufferSize,int deviceSampleRate,String samplesPath,int samplesPathLength);

    public static final native void stopIO(int deviceType);

    public static final native int startIO(int inputDeviceId,int outputDeviceId,int inputStreamDescriptor,int outputStreamDescriptor,int inputChannelCount,int outputChannelCount,int sampleRate,int bufferSize,int outputConnDescriptor,int inputConnDescriptor);

    public static final native void pieceHandler(int trackId, int subTrackId, int pieceId, int action, double start, double end, double offset);

    public static final native void resetPieces(int trackId, int effectId, int pieceId);

    public static final native void effectStates(int effectId, boolean enable, int trackId);

    public static final native void modulatorChanger(int paramValue, int paramId, int trackId);

    public static final native void equalizerChanger(int paramValue, int paramId, int trackId);

    public static final native void compressorChanger(int paramValue, int paramId, int trackId);

    public static final native void reverbeChanger(int paramValue, int paramId, int trackId);

    public static final native void echoChanger(int paramValue, int paramId, int trackId);

    public static final native void changeVolume(int volume, int unused);

    public static final native void addPlugin(int trackId, int pluginType, int pluginId);

    public static final native void removePlugin(int trackId, int pluginId);

    public static final native int[] getUsbInputOutputDescription(int deviceId, boolean isInput, int channel);

    public static final native int[] getUsbInputOutputNum(int deviceId);

    public static final native int onUsbConnect(int deviceId, int fileDescriptor, byte[] rawDescriptors);

    /**
     * AEHome.onDeviceRemoved calls this on the UI thread after pressing stop.
     */
    public static final native int onUsbDisconnect(int deviceId);

    public static final native void levelPointHandler(int trackId,int segmentId,int action,float[] values);

    /**
     * AEHome's peak thread calls this roughly every 100 ms and passes the first two elements to
     * the peak meter.
     */
    public static native float[] getPeakLevels();

    public static final native void onParamChangedPlugin(int trackId, int pluginId, int paramIndex, float paramValue);

    public static final native void togglePlugin(int trackId ,int pluginId, boolean enabled);

    /**
     * AEHome.onDestroy calls this after giving the peak thread up to one second to stop.
     */
    public static final native void onDestroyJNI();

    /**
     * AEHome passes true from onPause and false from onResume.
     */
    public static final native void onBackForground(boolean isBackground);


}
