/*
 * Keeps the audio device list for an Activity and runs the settings dialog that picks the input
 * device, output device, sample rate and buffer size. The list starts with a built-in entry that
 * has fixed stereo formats at 44100 and 48000. USB audio devices are added when UsbWatcher opens
 * them through the native helper, and removed again when they are detached. Spinner handlers
 * update inputDevice, outputDevice, sampleRate and the buffer sizes, and mark the settings as
 * changed. Save turns the chosen formats into stream descriptors, stops and restarts native I/O,
 * and stores the sample rate and built-in buffer size in shared preferences. release unregisters
 * the USB receiver that the constructor registered.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class AudioSettingsManager {

    private Spinner inputSpinner;
    private Spinner outputSpinner;
    private Spinner sampleRateSpinner;
    private Spinner bufferSpinner;

    /**
     * Static, so it is shared by every instance. Save sets it true when either chosen device is
     * not the built-in one and false otherwise, and removeDevice sets it back to false.
     */
    public static boolean usingUsbDevice = false;

    private Context context;
    private Activity activity;

    /**
     * Set by addDevice and cleared by removeDevice; release disconnects a USB device only while it
     * is true.
     */
    private boolean usbAttached = false;

    //updated by onItemSelected() of the input/output spinner
    UsbDeviceInfo inputDevice;
    UsbDeviceInfo outputDevice;

    /**
     * Recomputed from the stored latency in milliseconds each time the dialog is shown.
     */
    private int latencySamples;

    /**
     * Save prefers an output stream with exactly this many channels. removeDevice passes it as
     * both channel counts when it restarts I/O on the built-in device.
     */
    private final int channelCount = 2;

    /**
     * May be null. removeDevice and Save then skip restarting native I/O, but Save still stores
     * preferences.
     */
    private DeviceEventListener listener;

    /**
     * The built-in entry is added first, so it sits at index 0. USB entries are appended after it
     * in the order they are added.
     */
    private ArrayList<UsbDeviceInfo> devices; //contains builtin + usb devices list

    /**
     * Sample-rate spinner position i maps straight to sampleRates[i].
     */
    Integer[] sampleRates = new Integer[]{44100, 48000};
    /**
     * Offered only while both input and output are the built-in device; the chosen value goes to
     * bufferSize, which is persisted.
     */
    Integer[] bufferSizes = new Integer[]{96, 128, 160, 192, 240, 256, 512, 1024};
    /**
     * Offered while either device is USB; the chosen value goes to usbBufferSize, which stays in
     * memory only.
     */
    Integer[] usbBufferSizes = new Integer[]{128, 256, 512};

    /**
     * This name is shown in the spinners, and spinner choices are matched back to devices by name,
     * ignoring case.
     */
    private final String builtinName = "Android In-built Engine";
    /**
     * Every built-in or USB decision in this class compares a device id against this value.
     */
    private final int builtinId = 17376;

    /**
     * Both values are replaced in initDevices by what AudioManager reports. deviceSampleRate also
     * converts the stored latency to samples.
     */
    public int deviceSampleRate = 44100;
    public int deviceBufferSize = 256;

    /**
     * Overwritten in initDevices by the saved value, or by the hardware value if nothing is saved.
     */
    public int sampleRate = sampleRates[1];
    public int bufferSize = bufferSizes[3];

    /**
     * Starts at 256 on each construction because it is never saved.
     */
    private int usbBufferSize = usbBufferSizes[1];

    boolean settingsLoaded = true;

    boolean useDefaults = true;

    boolean dialogReady = true;

    /**
     * Set by every spinner selection handler. Save stops and restarts I/O and stores preferences
     * only while this is true, then clears it.
     */
    private boolean settingsChanged = false;

    private int defaultSampleRate = sampleRates[1];
    private int defaultBufferSize = bufferSizes[3];

    /**
     * The same object as devices.get(0), assigned at the end of initDevices.
     */
    UsbDeviceInfo builtinDevice;

    /**
     * The device list must exist before UsbWatcher is built, because its receiver and its delayed
     * scan add to and remove from that list.
     */
    public AudioSettingsManager(Context context) {
        initDevices(context);

        this.usbWatcher = new UsbWatcher(context);
    }

    /**
     * Both AudioManager properties are parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException here.
     */
    private void initDevices(Context context) {
        this.context = context;
        // The cast throws ClassCastException unless the context is an Activity; activity is needed
        // later for runOnUiThread.
        this.activity = (Activity) context;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        deviceSampleRate = Integer.parseInt(sampleRateString);
        deviceBufferSize = Integer.parseInt(framesPerBuffer);

        SharedPreferences sharedPreferences = context.getSharedPreferences("aeaudiosettingpref",
                Context.MODE_PRIVATE);


        // Saved values take priority over hardware values. On a first run with a reported rate of
        // 48000, sampleRate becomes 48000.
        sampleRate = sharedPreferences.getInt("ae_saved_sample_rate", deviceSampleRate);
        // Same preference file and key that savePreferences writes.
        bufferSize = sharedPreferences.getInt("ae_saved_buf_buf", deviceBufferSize);

        devices = new ArrayList<>();


        ///////////// BUILT IN DEVICE /////////////////////////
        UsbDeviceInfo builtinDevice = new UsbDeviceInfo();
        builtinDevice.id = builtinId;
        builtinDevice.name = builtinName;

        //input defaults: stereo 44100 & 48000
        StreamFormat builtinInputFormat = new StreamFormat();
        builtinInputFormat.channels = 2;
        builtinInputFormat.isInput = true;
        builtinInputFormat.label = builtinName;
        builtinInputFormat.deviceId = builtinId;
        builtinInputFormat.sampleRate = 44100;
        builtinDevice.inputFormats.add(builtinInputFormat);
        // A new object is built for the 48000 format, so the 44100 format already in the list is
        // not changed.
        builtinInputFormat = new StreamFormat();
        builtinInputFormat.channels = 2;
        builtinInputFormat.isInput = true;
        builtinInputFormat.label = builtinName;
        builtinInputFormat.deviceId = builtinId;
        builtinInputFormat.sampleRate = 48000;
        builtinDevice.inputFormats.add(builtinInputFormat);


        //output defaults: stereo 44100 & 48000
        StreamFormat builtinOutputFormat = new StreamFormat();
        builtinOutputFormat.channels = 2;
        builtinOutputFormat.label = builtinName;
        builtinOutputFormat.isInput = false;
        builtinOutputFormat.deviceId = builtinId;
        builtinOutputFormat.sampleRate = 44100;
        builtinDevice.outputFormats.add(builtinOutputFormat);
        builtinOutputFormat = new StreamFormat();
        builtinOutputFormat.channels = 2;
        builtinOutputFormat.label = builtinName;
        builtinOutputFormat.isInput = false;
        builtinOutputFormat.deviceId = builtinId;
        builtinOutputFormat.sampleRate = 48000;
        builtinDevice.outputFormats.add(builtinOutputFormat);

        // Added before any USB device, so the built-in entry always appears first in both
        // spinners.
        devices.add(builtinDevice);

        inputDevice = builtinDevice;//default both input and output is builtin
        outputDevice = builtinDevice;
        // The local variable above hides the field, so the field has to be set explicitly.
        this.builtinDevice = builtinDevice;
    }



    /**
     * Called on switching input/output spinner selection;
     * picks the matching device and refreshes the buffer size spinner
     */
    private void onDeviceSelected(int position, boolean isInput) {
        // Takes the first device whose name matches the chosen entry and that has input formats.
        // If no device matches, inputDevice and outputDevice stay as they were.
        if (isInput) {
            if (inputSpinner != null) {

                // The adapter holds only the names of devices with input formats, so the position
                // indexes that name list, not devices.
                String selectedDeviceName =
                        ((DeviceAdapter) inputSpinner.getAdapter()).getItem(position);
                // True only when the chosen input device can also play; only then is the output
                // spinner moved to match it.
                boolean found = false;
                for (UsbDeviceInfo device : devices) {
                    if (device.name.equalsIgnoreCase(selectedDeviceName)) {
                        if (device.inputFormats.size() > 0) {
                            // A device that also plays becomes the output too.
                            if (device.outputFormats.size() > 0) {
                                outputDevice = device;
                                found = true;
                            }
                            // A device with input but no output formats changes only inputDevice
                            // and leaves outputDevice as it was.
                            inputDevice = device;
                            break;
                        }
                    }
                }

                // Moving the output spinner in code fires its listener. The one-shot flag set
                // below makes that callback return early instead of selecting the output a second
                // time.
                if (found && outputSpinner != null) {
                    DeviceAdapter adapter = (DeviceAdapter) outputSpinner.getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        String outDeviceName = adapter.getItem(i);
                        if (outputDevice.name.equalsIgnoreCase(outDeviceName)) {
                            ignoreOutputSelect = true;//to ignore event on setSelection
                            outputSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            }

        } else {
            // The loop acts only when i equals position. It turns the position into a name and
            // takes the first device with that name, ignoring case.
            DeviceAdapter adapter = (DeviceAdapter) outputSpinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (i == position) {
                    String outDeviceName = adapter.getItem(i);
                    for (UsbDeviceInfo device : devices) {
                        if (device.name.equalsIgnoreCase(outDeviceName)) {
                            outputDevice = device;
                            break;
                        }
                    }
                }


            }
        }

        //update buffer size spinner
        updateBufferSpinner();
    }


    /**
     * Writes only sampleRate and bufferSize; usbBufferSize is not stored. apply() commits in
     * memory at once and writes to disk in the background.
     */
    private void savePreferences() {
        SharedPreferences settings =
                context.getSharedPreferences("aeaudiosettingpref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ae_saved_sample_rate", sampleRate);
        editor.putInt("ae_saved_buf_buf", bufferSize);
        editor.apply();
    }


    /**
     * One-shot flags: the next onItemSelected of that spinner clears the flag and returns without
     * acting.
     */
    boolean ignoreInputSelect = false;
    boolean ignoreOutputSelect = false;

    /**
     * Swaps the buffer spinner's list based on whether both devices are built-in, then selects the
     * current value of the matching size field. The Integer element unboxes, so == compares
     * values. For example, bufferSize 240 selects index 4 of bufferSizes. A value that is not in
     * the list makes no selection, so the spinner stays at its first entry.
     */
    private void updateBufferSpinner() {
        if (inputDevice.id == builtinId && outputDevice.id == builtinId) {
            ArrayAdapter<Integer> bufferSpinnerAdapter =
                    new ArrayAdapter<>(context, R.layout.spinner_text_setting, bufferSizes);
            bufferSpinner.setAdapter(bufferSpinnerAdapter);

            for (int index = 0; index < bufferSizes.length; index++) {
                if (bufferSizes[index] == bufferSize) {
                    bufferSpinner.setSelection(index);
                    break;
                }
            }
        } else {
            ArrayAdapter<Integer> bufferSpinnerAdapter =
                    new ArrayAdapter<>(context, R.layout.spinner_text_setting, usbBufferSizes);
            bufferSpinner.setAdapter(bufferSpinnerAdapter);

            for (int index = 0; index < usbBufferSizes.length; index++) {
                if (usbBufferSizes[index] == usbBufferSize) {
                    bufferSpinner.setSelection(index);
                    break;
                }
            }
        }
    }


    /**
     * removeDevice calls onDeviceRemoved after the entry is gone from the list. Save calls
     * onSettingsApplied before native I/O restarts, and the latency button calls onLatencyCheck.
     */
    public interface DeviceEventListener {
        void onDeviceRemoved(int id);

        void onSettingsApplied();

        void onLatencyCheck();
    }

    /**
     * Inner class, so an instance can only be created through an AudioSettingsManager. inputCount
     * and outputCount are the raw descriptor counts from the native side; the format lists hold
     * only the streams that addStreams accepts.
     */
    public class UsbDeviceInfo {
        public int inputCount;
        public int outputCount;
        public ArrayList<StreamFormat> inputFormats = new ArrayList<>();
        public ArrayList<StreamFormat> outputFormats = new ArrayList<>();
        public String name;
        public int id;

        /**
         * Reads each descriptor index from the native side as channels, bit depth, sample rate and
         * alternate setting, in that order. Only 16-bit streams at 44100 or 48000 are kept. A
         * 24-bit 96000 stream at index 1 is skipped, but the next accepted stream still records
         * its own index, so descriptorIndex matches the native numbering.
         */
        public void addStreams(boolean isInput, String productName) {
            int count = isInput ? inputCount : outputCount;
            //only supports usb pcm16
            for (int i = 0; i < count; i++) {
                int[] streamInfo = JNIHelper.getUsbInputOutputDescription(id, isInput, i);

                if (streamInfo[1] == 16 &&//only support pcm16
                        (streamInfo[2] == 44100 ||
                                streamInfo[2] == 48000)) {


                    StreamFormat stream = new StreamFormat();

                    stream.descriptorIndex = i;
                    stream.channels = streamInfo[0];
                    stream.bitDepth = streamInfo[1];
                    stream.sampleRate = streamInfo[2];
                    stream.alternateSetting = streamInfo[3];
                    stream.deviceId = id;
                    stream.isInput = isInput;

                    if (isInput) {
                        inputFormats.add(stream);
                        // For example, a stereo 48000 input is labelled as the product name
                        // followed by "In 2 48000".
                        stream.label = productName + " In " + stream.channels + " " + stream.sampleRate;
                    } else {
                        outputFormats.add(stream);
                        stream.label = productName + " Out " + stream.channels + " " + stream.sampleRate;
                    }
                }
            }
        }
    }

    /**
     * descriptorIndex is what Save passes to startIO as a stream or connected descriptor. Built-in
     * formats leave it at 0.
     */
    public class StreamFormat {
        public int sampleRate;
        public int channels;
        public int descriptorIndex;
        public int bitDepth;
        public int alternateSetting;
        public int deviceId;
        public boolean isInput;
        public String label;
    }

    /**
     * The receiver is unregistered before any native disconnect.
     */
    public void release() {
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
        }

        //disconnect the first attached usb device
        if (usbAttached) {
            // The loop breaks after the first non-built-in entry, so at most one USB device is
            // disconnected.
            for (UsbDeviceInfo usbDeviceInfo : devices) {
                if (usbDeviceInfo.id != builtinId) {
                    JNIHelper.onUsbDisconnect(usbDeviceInfo.id);
                    break;
                }
            }
        }
    }

    /**
     * The loop breaks right after remove, so the iterator is never advanced over the changed list.
     * An unknown id removes nothing, but the listener is still told and the reset below still
     * runs.
     */
    public void removeDevice(int id) {
        for (UsbDeviceInfo usbDeviceInfo : devices) {
            if (usbDeviceInfo.id == id) {
                devices.remove(usbDeviceInfo);
                break;
            }
        }

        if (listener != null) {
            this.listener.onDeviceRemoved(id);
        }

        //when 1 device removed, reset to use builtin
        for (UsbDeviceInfo usbDeviceInfo : devices) {
            // The reset to built-in happens whichever device was removed, even if the current
            // selection was not that device.
            if (usbDeviceInfo.id == builtinId) {
                this.inputDevice = usbDeviceInfo;
                this.outputDevice = usbDeviceInfo;
                usingUsbDevice = false;

                if (listener != null) {
                    // Restarts on the built-in device with zero descriptors, the fixed stereo
                    // channel count, and the saved sampleRate and bufferSize.
                    JNIHelper.startIO(this.inputDevice.id, this.outputDevice.id, 0, 0,
                            channelCount, channelCount,
                            sampleRate, bufferSize, 0, 0);
                }

                savePreferences();
                break;
            }
        }

        // Cleared even if other USB entries are still in the list.
        usbAttached = false;
    }

    /**
     * The native call returns the input count at [0] and the output count at [1]. A device with no
     * accepted 16-bit 44100 or 48000 format is still added, but it appears in neither spinner.
     */
    public void addDevice(int id, String productName) {

        UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
        usbDeviceInfo.id = id;
        usbDeviceInfo.name = productName;

        int[] counters = JNIHelper.getUsbInputOutputNum(id);
        usbDeviceInfo.inputCount = counters[0];
        usbDeviceInfo.outputCount = counters[1];

        if (usbDeviceInfo.inputCount > 0) {
            usbDeviceInfo.addStreams(true, usbDeviceInfo.name);
        }
        if (usbDeviceInfo.outputCount > 0) {
            usbDeviceInfo.addStreams(false, usbDeviceInfo.name);
        }

        devices.add(usbDeviceInfo);

        usbAttached = true;
    }


    private UsbWatcher usbWatcher;

    public void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    /**
     * Action of the PendingIntent used for permission requests; the receiver listens for it to
     * learn the result of a request.
     */
    private static final String ACTION_USB_PERMISSION = "com.velnorel.USB_PERMISSION";

    /**
     * Created inside UsbWatcher's constructor and unregistered by release.
     */
    BroadcastReceiver usbReceiver;

    /**
     * Handles USB audio devices that are attached, detached or granted permission, and opens each
     * one so that it is added to the device list.
     */
    public class UsbWatcher {

        private Context context;

        private PendingIntent mPermissionIntent;

        public UsbWatcher(final Context context) {

            // new Handler() binds to the current thread's Looper, so construction must happen on a
            // thread that has one. The scan runs 1000 ms later, after mPermissionIntent is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanDevices();
                }
            }, 1000);


            this.context = context;

            mPermissionIntent = PendingIntent.getBroadcast(
                    this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);

            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A device counts as audio if any of its interfaces reports the USB audio
                    // class.
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {

                            boolean isAudio = false;

                            int interfaceCount = device.getInterfaceCount();
                            for (int i = 0; i < interfaceCount; i++) {
                                UsbInterface intf = device.getInterface(i);
                                int cls = intf.getInterfaceClass();
                                if (cls == UsbConstants.USB_CLASS_AUDIO) isAudio = true;
                            }
                            if (isAudio) {
                                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                                    if (usbManager != null) {
                                        // If permission is already granted, the device is opened
                                        // at once. Otherwise the result arrives later as an
                                        // ACTION_USB_PERMISSION broadcast.
                                        if (usbManager.hasPermission(device)) {
                                            openDevice(device);
                                        } else {
                                            usbManager.requestPermission(device, mPermissionIntent);
                                    }

                                }
                            }
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            // getDeviceId is the same id that openDevice passed to addDevice, so
                            // removeDevice can find the entry.
                            int id = device.getDeviceId();
                            removeDevice(id);
                        }
                    } else if (ACTION_USB_PERMISSION.equals(action)) {
                        // A denied request also ends up here; UsbManager.openDevice then returns
                        // null and nothing is added.
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            openDevice(device);
                        }
                    }
                }
            };

            //register for usb attach/detach/permission broadcast
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            // Registered as soon as the watcher is built; release must unregister it.
            this.context.registerReceiver(usbReceiver, filter);
        }

        /**
         * UsbManager.openDevice returns null without permission or on failure, and then nothing is
         * added. The connection's file descriptor and raw descriptors go to the native side; it is
         * closed only when the native side refuses the device.
         */
        private void openDevice(final UsbDevice device) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if(usbManager == null) return;

            // Null without permission or on failure; in that case nothing else happens.
            final UsbDeviceConnection connection = usbManager.openDevice(device);

            if (connection != null) {
                final int deviceId = device.getDeviceId();

                // The native connect, addDevice and the dialog all run on the UI thread, which is
                // the thread that also reads devices and the spinners.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int connectResult = JNIHelper.onUsbConnect(deviceId, connection.getFileDescriptor(), connection.getRawDescriptors());
                        // Only a result of 1 counts as accepted; any other value closes the
                        // connection and adds nothing.
                        if(connectResult!=1) {
                            connection.close();
                            return;
                        }

                        // getProductName needs API 21, so older systems list the device under a
                        // fixed name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            addDevice(deviceId, device.getProductName());
                            showSettingsDialog();
                        }else{
                            addDevice(deviceId, "Usb Audio");
                            showSettingsDialog();
                        }
                    }
                });
            }
        }

        /**
         * Only the first audio device found is handled, because of the break after it.
         */
        public void scanDevices() {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                boolean isAudio = false;
                int interfaceCount = device.getInterfaceCount();
                for (int i = 0; i < interfaceCount; i++) {
                    UsbInterface intf = device.getInterface(i);
                    int cls = intf.getInterfaceClass();
                    if (cls == UsbConstants.USB_CLASS_AUDIO) {
                        isAudio = true;
                        break;
                    }
                }
                if (isAudio) {
                    if (usbManager.hasPermission(device)) {
                        openDevice(device);
                    } else {
                        usbManager.requestPermission(device, mPermissionIntent);
                    }
                    break;
                }
            }
        }
    }


    /**
     * Shows the audio settings dialog.
     */
    public void showSettingsDialog() {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout =
                inflater.inflate(R.layout.settings_dialog, null, false);

        // The spinner fields are bound again each time the dialog is built, so later
        // onDeviceSelected and updateBufferSpinner calls work on the current dialog.
        inputSpinner = (Spinner) dialogLayout.findViewById(R.id.setting_input_device);
        outputSpinner = (Spinner) dialogLayout.findViewById(R.id.setting_output_spinner);
        sampleRateSpinner = (Spinner) dialogLayout.findViewById(R.id.setting_samplerate_spinner);
        bufferSpinner = (Spinner) dialogLayout.findViewById(R.id.settiing_buffersize_spinner);



        SharedPreferences commonPrefs = context.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        int latencyMs = commonPrefs.getInt("latency_ms", 0);
        // At 44100 Hz, 10 ms shows as 441 samples; at 48000 Hz as 480.
        latencySamples = latencyMs * deviceSampleRate / 1000;
        ((TextView) dialogLayout.findViewById(R.id.setting_record_latency)).setText(latencySamples + " samples");
        Button latencyCheckBtn = (Button) dialogLayout.findViewById(R.id.setting_btn_check_latency);


        // Names are collected in list order, so the built-in entry comes first in each list where
        // it has formats.
        ArrayList<String> inputNames = new ArrayList<>();
        ArrayList<String> outputNames = new ArrayList<>();

        for (UsbDeviceInfo usbDeviceInfo : devices) {
            if (usbDeviceInfo.inputFormats.size() > 0) {
                inputNames.add(usbDeviceInfo.name);
            }
            if (usbDeviceInfo.outputFormats.size() > 0) {
                outputNames.add(usbDeviceInfo.name);
            }
        }

        // The adapter displays entries from the name list; it checks the device list only for
        // being empty.
        DeviceAdapter inputDeviceAdapter = new DeviceAdapter(context, devices, inputNames);

        inputSpinner.setAdapter(inputDeviceAdapter);

        DeviceAdapter outputDeviceAdapter = new DeviceAdapter(context, devices, outputNames);

        outputSpinner.setAdapter(outputDeviceAdapter);


        ArrayAdapter<Integer> sampleRateSpinnerAdapter =
                new ArrayAdapter<>(context, R.layout.spinner_text_setting, sampleRates);
        sampleRateSpinner.setAdapter(sampleRateSpinnerAdapter);

        ArrayAdapter<Integer> bufferSpinnerAdapter =
                new ArrayAdapter<>(context, R.layout.spinner_text_setting, bufferSizes);
        // Only a starting list: updateBufferSpinner below replaces it to suit the selected
        // devices.
        bufferSpinner.setAdapter(bufferSpinnerAdapter);

        useDefaults = true;
        settingsLoaded = true;

        //select the current input/output devices
        if (inputDevice != null) {
            // The spinners list only the devices with formats in their direction, so the position
            // is the device's place among those names.
            int index = inputNames.indexOf(inputDevice.name);
            if (index >= 0) inputSpinner.setSelection(index);
        }
        if (outputDevice != null) {
            int index = outputNames.indexOf(outputDevice.name);
            if (index >= 0) outputSpinner.setSelection(index);
        }

        // Runs after the device selections above, so the buffer list matches the devices that are
        // currently selected.
        updateBufferSpinner();

        //listen on device selection from dropdown
        inputSpinner.post(new Runnable() {
            @Override
            public void run() {
                // A user selection updates the devices and the buffer list and marks the settings
                // to be applied on Save.
                inputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (ignoreInputSelect) {
                            ignoreInputSelect = false;
                            return;
                        }
                        onDeviceSelected(i, true);

                        settingsChanged = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        });

        outputSpinner.post(new Runnable() {
            @Override
            public void run() {
                outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (ignoreOutputSelect) {
                            ignoreOutputSelect = false;
                            return;
                        }
                        onDeviceSelected(i, false);

                        settingsChanged = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        });


        // A saved rate that is not in sampleRates makes no selection here.
        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRate == sampleRates[i]) {
                sampleRateSpinner.setSelection(i);
            }
        }


        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Takes effect only when Save is pressed with settingsChanged set; Cancel leaves
                // the field changed but not applied.
                sampleRate = sampleRates[i];

                settingsChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        bufferSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The devices selected at that moment decide which size field receives the value.
                if (inputDevice.id == builtinId &&
                        outputDevice.id == builtinId) {
                    bufferSize = bufferSizes[i];
                } else {
                    usbBufferSize = usbBufferSizes[i];
                }

                settingsChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        Button saveBtn = (Button) dialogLayout.findViewById(R.id.setting_save_btn);
        Button cancelBtn = (Button) dialogLayout.findViewById(R.id.setting_cancel_btn);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getWindow is used after show(), once the dialog has its window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Save first picks the output stream: the first output format at the chosen sample rate
        // with exactly channelCount channels. With that, it scans for an input format at the same
        // rate and keeps its descriptorIndex as outputConnDescriptor. For example, outputs at 48000
        // with 1 and 2 channels resolve to the 2-channel one. If no rate matches, descriptor and
        // channel count stay 0.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Declared final so the posted runnable below can read it.
                final boolean usingBuiltin;
                //decide input & output stream descriptor
                int outputStreamDescriptor = 0;
                int outputChannelCount = 0;
                // Stays -1 if no matching input is found, and is passed to startIO as it is.
                int outputConnDescriptor = -1;
                boolean outputSet = false;

                //case if same usb device and same sample rate between input+output device exist
                for (StreamFormat stream : outputDevice.outputFormats) {
                    //make sure requested sample rate exists
                    if (stream.sampleRate == sampleRate &&
                            channelCount == stream.channels) {//specifically need to match channel count

                        outputStreamDescriptor = stream.descriptorIndex;
                        outputChannelCount = stream.channels;
                        outputSet = true;

                        //get its connected input device
                        outer:
                        for (UsbDeviceInfo usbDeviceInfo : devices) {
                            if (usbDeviceInfo.id != builtinId) {
                                for (StreamFormat inStream : usbDeviceInfo.inputFormats) {
                                    if (stream.sampleRate == inStream.sampleRate) {
                                        outputConnDescriptor = inStream.descriptorIndex;
                                        if (channelCount == inStream.channels) {
                                            break outer;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        break;
                    }

                }//end of out format loop

                // Fallback when no output has exactly channelCount channels: the first output at
                // the chosen rate with any channel count. A mono-only output at 48000 gives a
                // channel count of 1.
                if (!outputSet) {
                    for (StreamFormat outStream : outputDevice.outputFormats) {
                        //make sure requested sample rate exists
                        if (outStream.sampleRate == sampleRate) {

                            outputStreamDescriptor = outStream.descriptorIndex;
                            outputChannelCount = outStream.channels;

                            break;
                        }
                    }
                }

                int inputStreamDescriptor = 0;
                int inputChannelCount = 0;
                int inputConnDescriptor = -1;
                boolean inputSet = false;

                //input case if same usb device and same sample rate between output+input device exist
                for (StreamFormat stream : inputDevice.inputFormats) {
                    //make sure requested sample rate exists
                    if (stream.sampleRate == sampleRate) {

                        inputStreamDescriptor = stream.descriptorIndex;
                        inputChannelCount = stream.channels;
                        inputSet = true;

                        //get its connected output device
                        outer:
                        for (UsbDeviceInfo usbDeviceInfo : devices) {
                            if (usbDeviceInfo.id != builtinId) {
                                for (StreamFormat outStream : usbDeviceInfo.outputFormats) {
                                    if (stream.sampleRate == outStream.sampleRate) {
                                        inputConnDescriptor = outStream.descriptorIndex;
                                        if (channelCount == outStream.channels) {
                                            break outer;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        break;
                    }
                }//end of input format loop


                // USB mode applies when either side is a USB device, even if the other side is the
                // built-in one.
                if (inputDevice.id == builtinId && outputDevice.id == builtinId) {
                    usingUsbDevice = false;
                    usingBuiltin = true;
                } else {
                    usingUsbDevice = true;
                    usingBuiltin = false;
                }

                // If nothing was changed, Save only closes the dialog; I/O is not restarted and
                // nothing is stored.
                if (settingsChanged) {
                    // stopIO is called only for the first USB entry in the list.
                    for (UsbDeviceInfo info : devices) {
                        if (info.id != builtinId) {
                            final int id = info.id;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JNIHelper.stopIO(id);
                                }
                            });
                            break;
                        }
                    }

                    if (listener != null) {
                        listener.onSettingsApplied();

                        // Copies are needed because the locals are reassigned above, so the
                        // runnable cannot capture them.
                        final int inputStreamDescriptorCopy = inputStreamDescriptor;
                        final int outputStreamDescriptorCopy = outputStreamDescriptor;
                        final int outputChannelCountCopy = outputChannelCount;
                        final int inputChannelCountCopy = inputChannelCount;
                        final int outputConnDescriptorCopy = outputConnDescriptor;
                        final int inputConnDescriptorCopy = inputConnDescriptor;
                        // The click handler already runs on the UI thread, where runOnUiThread
                        // runs its task at once. The order is therefore stopIO, then
                        // onSettingsApplied, then startIO.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JNIHelper.startIO(
                                        inputDevice.id, outputDevice.id,
                                        inputStreamDescriptorCopy, outputStreamDescriptorCopy,
                                        inputChannelCountCopy, outputChannelCountCopy,
                                        sampleRate, usingBuiltin ? bufferSize : usbBufferSize,
                                        outputConnDescriptorCopy, inputConnDescriptorCopy
                                );
                            }
                        });

                    }

                    // Called whether or not a listener is set, and it stores only the rate and
                    // built-in buffer size.
                    savePreferences();

                    settingsChanged = false;
                }

                dialog.dismiss();
            }
        });


        latencyCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the listener, opens the latency dialog and then closes the settings
                // dialog.
                listener.onLatencyCheck();

                MediaController.showLatencyDialog(context);

                dialog.dismiss();
            }
        });
    }


    /**
     * getView shows the name at the same position of the name list given to super. A new view is
     * inflated on every call and convertView is not reused.
     */
    public class DeviceAdapter extends ArrayAdapter<String> {
        /**
         * Used only to check that at least one device exists before setting the text.
         */
        ArrayList<UsbDeviceInfo> devices;
        Context ctx;

        public DeviceAdapter(Context ctx, ArrayList<UsbDeviceInfo> devices, ArrayList<String> deviceNames) {
            super(ctx, R.layout.spinner_text_setting, deviceNames);
            this.devices = devices;
            this.ctx = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.spinner_text_setting, null, true);
            if (devices != null && devices.size() > 0) {
                TextView textView = (TextView) v;
                textView.setText(getItem(position));
            }

            return v;
        }
    }

}
