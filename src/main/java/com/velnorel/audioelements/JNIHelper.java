package com.velnorel.audioelements;

/**
 * Static entry points into the AudioElements native library, which AEHome loads in its static
 * initializer. No method may be called before that class has been initialized.
 */
public class JNIHelper {

    /**
     * AEHome passes ProjectManager.samplesPath and its length as fileName and fileLength.
     */
    public static final native void VPInstanceCreate(int sampleRate,int bufferSize,int deviceSampleRate,String fileName,int fileLength);

    public static final native void stopIO(int deviceType);

    public static final native int startIO(int deviceType,int subDeviceType,int sampleRate,int inputChannels,int outputChannels,int minBufferSize,int virtualInputChannelOffset,int virtualOutputChannelOffset,int bufferSizeInNumFrames,int streamIndex);

    public static final native void pieceHandler(int trackId, int effectId, int inPutId, int pieceId, double pieceGain, double start, double length);

    public static final native void resetPieces(int trackId, int effectId, int pieceId);

    public static final native void effectStates(int trackId, boolean enable, int id);

    public static final native void modulatorChanger(int trackId, int paramId, int paramValue);

    public static final native void equalizerChanger(int trackId, int paramId, int paramValue);

    public static final native void compressorChanger(int trackId, int paramId, int paramValue);

    public static final native void reverbeChanger(int trackId, int paramId, int paramValue);

    public static final native void echoChanger(int trackId, int paramId, int paramValue);

    public static final native void changeVolume(int trackId, int volume);

    public static final native void addPlugin(int trackId, int pieceId, int pitch);

    public static final native void removePlugin(int trackId, int pieceId);

    public static final native int[] getUsbInputOutputDescription(int deviceId, boolean isInput, int channel);

    public static final native int[] getUsbInputOutputNum(int deviceId);

    public static final native int onUsbConnect(int deviceId, int deviceSampleRate, byte[] deviceName);

    /**
     * AEHome calls this on the UI thread, after stopping playback.
     */
    public static final native int onUsbDisconnect(int deviceId);

    public static final native void levelPointHandler(int progress,int SAMPLES_PER_WIDGET,int toPoints,float[] histPoints);

    /**
     * Polled every 100 ms from AEHome's peak thread; the first two entries are drawn.
     */
    public static native float[] getPeakLevels();

    public static final native void onParamChangedPlugin(int paramNo, int trackNo, int paramIndex, float paramValue);

    public static final native void togglePlugin(int pluginNo ,int trackNo, boolean toggle);

    /**
     * Called once from onDestroy, after the peak thread has been joined.
     */
    public static final native void onDestroyJNI();

    /**
     * True from onPause, false from onResume.
     */
    public static final native void onBackForground(boolean isBackground);


}
