/*
 * Drives the audio settings dialog, the latency check, headset-gated live input and USB audio
 * devices through AEHome from end to end. Settings open from the main menu button and change
 * through spinner selections, and each change is followed by a looper idle so that posted
 * callbacks run. Saved values are checked in shared preferences and in an exported mix. USB
 * devices are built with UsbDevice.Builder, their descriptors are registered with DeviceShadows
 * under the device name, and they are granted by a broadcast on the app's permission action, after
 * which the settings dialog is the latest dialog. Static fields on MediaController and
 * AudioSettingsManager expose the resulting engine state.
 */
package com.velnorel.audioelements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * The dialog that ProjectTest.click returns for the main menu button is the settings dialog.
     */
    static AlertDialog settings(AEHome home) {
        return ProjectTest.click(home, R.id.main_menu_btn);
    }

    static void pick(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Idling lets any selection callback posted to the main looper run before the next step.
        Driver.idle();
    }

    /**
     * Changes the rate and buffer size, saves, then reads back both the stored values and the rate
     * of a freshly exported mix.
     */
    @Test
    public void settingsSaveRestartsTheAudioWithTheChoicesAndStoresThem() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, ProjectTest.song("song", 1));
        AlertDialog dialog = settings(home);
        Spinner input = dialog.findViewById(R.id.setting_input_device);
        // Position 0 of the input spinner is always the built-in engine; granted USB devices are
        // listed after it.
        assertEquals("Android In-built Engine", input.getAdapter().getItem(0));
        // Spinner positions are turned into values by the app: position 0 of the rate spinner and
        // position 6 of the buffer spinner are saved as 44100 and 512.
        pick(dialog, R.id.setting_samplerate_spinner, 0);
        pick(dialog, R.id.settiing_buffersize_spinner, 6);
        dialog.findViewById(R.id.setting_save_btn).performClick();
        Driver.idle();
        // Save also dismisses the dialog.
        assertFalse(dialog.isShowing());
        SharedPreferences stored = home.getSharedPreferences("aeaudiosettingpref", Context.MODE_PRIVATE);
        assertEquals(44100, stored.getInt("ae_saved_sample_rate", 0));
        assertEquals(512, stored.getInt("ae_saved_buf_buf", 0));
        // the engine now runs at 44100: the mix comes out at that rate
        assertEquals(44100, ProjectTest.wavRateAndFrames(ProjectTest.export(home, "rate", false))[0]);
    }

    /**
     * The check asks first, confirmed here with the positive button, then shows a measuring
     * dialog; the test polls until a dialog titled Success appears.
     */
    @Test
    public void latencyCheckMeasuresStoresAndTurnsOnCompensation() throws Exception {
        AEHome home = Launcher.start();
        AlertDialog dialog = settings(home);
        dialog.findViewById(R.id.setting_btn_check_latency).performClick();
        Driver.idle();
        ProjectTest.answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog measure = ShadowAlertDialog.getLatestAlertDialog();
        // The measuring dialog's custom view wraps a layout, and the child at index 1 of that
        // layout starts the measurement.
        ViewGroup layout = (ViewGroup) ((ViewGroup) shadowOf(measure).getView()).getChildAt(0);
        layout.getChildAt(1).performClick();
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        SharedPreferences stored = home.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        int ms = stored.getInt("latency_ms", 0);
        assertTrue(ms > 0);
        assertTrue(stored.getBoolean("latency_check_done", false));
        // MediaController's static flag records that the check has run.
        assertTrue(MediaController.latencyChecked);
        // Latency is shown in samples, ms times 48 at the 48000 Hz rate that DeviceAudioSystem
        // reports: 10 ms would show as 480 samples.
        assertEquals(ms * 48 + " samples", ((TextView) settings(home).findViewById(R.id.setting_record_latency)).getText().toString());
    }

    static void headset(AEHome home, int state) {
        // State follows the headset broadcast's convention of 1 for plugged in and 0 for
        // unplugged; idling lets the app's receiver handle it.
        home.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        Driver.idle();
    }

    /**
     * Live is refused without a headset and toggles with one, a long press opens its menu, and
     * unplugging later stops both playback and live.
     */
    @Test
    public void liveInputNeedsAHeadsetAndItsUnplugStopsPlaybackAndLive() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, ProjectTest.song("song", 2));
        MediaController controller = home.tracks.mediaController;
        View live = home.findViewById(R.id.live_btn);
        live.performClick();
        Driver.idle();
        assertEquals("Insert headphone/earphone for Live playback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal leaves live off.
        assertFalse(controller.liveButton.getButtonState());

        headset(home, 1);
        live.performClick();
        // The state is checked without idling, so the toggle has to happen inside the click
        // itself.
        assertTrue(controller.liveButton.getButtonState());
        live.performClick();
        assertFalse(controller.liveButton.getButtonState());
        // This third click turns live on again, so the long press below starts from on and must
        // leave it on.
        live.performClick();

        // the long press opens the menu and does not also switch live
        Driver.longPress(live, 5, 5);
        assertTrue(controller.liveButton.getButtonState());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Live Menu", shadowOf(menu).getTitle().toString());
        // The menu's custom view holds the check box as its first child, and it starts checked.
        CheckBox fx = (CheckBox) ((ViewGroup) shadowOf(menu).getView()).getChildAt(0);
        assertTrue(fx.isChecked());
        fx.performClick();
        assertFalse(fx.isChecked());

        home.findViewById(R.id.play_btn).performClick();
        Driver.idle();
        assertTrue(MediaController.playing);
        // One unplug broadcast stops playback, turns live off and clears headphoneOn.
        headset(home, 0);
        assertFalse(MediaController.playing);
        assertFalse(controller.liveButton.getButtonState());
        assertFalse(controller.headphoneOn);
    }

    /** The descriptors of a USB Audio Class 1 interface: stereo 16-bit out and in at 44.1/48 kHz. */
    static byte[] audioInterface() {
        // The values are written as ints so those above 127 need no casts; the loop below narrows
        // each one to a byte, so 0xC8 becomes -56.
        int[] d = {
                18, 1, 0x10, 1, 0, 0, 0, 64, 0x34, 0x12, 0x78, 0x56, 0, 1, 1, 2, 0, 1,
                9, 2, 0x8A, 0, 3, 1, 0, 0x80, 50,
                9, 4, 0, 0, 0, 1, 1, 0, 0,
                10, 0x24, 1, 0, 1, 0x0A, 0, 2, 1, 2,
                9, 4, 1, 0, 0, 1, 2, 0, 0,
                9, 4, 1, 1, 1, 1, 2, 0, 0,
                7, 0x24, 1, 1, 1, 1, 0,
                14, 0x24, 2, 1, 2, 2, 16, 2, 0x44, 0xAC, 0, 0x80, 0xBB, 0,
                9, 5, 0x01, 0x09, 0xC8, 0, 1, 0, 0,
                7, 0x25, 1, 1, 0, 0, 0,
                9, 4, 2, 0, 0, 1, 2, 0, 0,
                9, 4, 2, 1, 1, 1, 2, 0, 0,
                7, 0x24, 1, 3, 1, 1, 0,
                14, 0x24, 2, 1, 2, 2, 16, 2, 0x44, 0xAC, 0, 0x80, 0xBB, 0,
                9, 5, 0x82, 0x05, 0xC8, 0, 1, 0, 0,
                7, 0x25, 1, 1, 0, 0, 0};
        byte[] b = new byte[d.length];
        for (int i = 0; i < d.length; i++) b[i] = (byte) d[i];
        return b;
    }

    /** The interface above without its output stream: a microphone. */
    static byte[] inputOnly() {
        byte[] all = audioInterface();
        // The 55 bytes at offsets 46 to 100 are dropped: the first 46 bytes are copied as they
        // are, and everything from offset 101 follows directly after them.
        byte[] in = new byte[all.length - 55];
        System.arraycopy(all, 0, in, 0, 46);
        System.arraycopy(all, 101, in, 46, all.length - 101);
        return in;
    }

    static UsbDevice usbAudioDevice() {
        // The default device, used by the test that attaches and then detaches it.
        return usbAudioDevice("/dev/bus/usb/001/002", "Studio Interface", audioInterface());
    }

    static UsbDevice usbAudioDevice(String name, String product, byte[] descriptors) {
        // The same three audio-class interfaces are set up whatever descriptors are passed, so an
        // input-only device still reports three interfaces here.
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{
                new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_AUDIO, 1, 0),
                new UsbInterface(1, 1, "", UsbConstants.USB_CLASS_AUDIO, 2, 0),
                new UsbInterface(2, 1, "", UsbConstants.USB_CLASS_AUDIO, 2, 0)});
        // This must happen before the app opens a connection under this name, or the shadow
        // returns null.
        DeviceShadows.DeviceUsbDeviceConnection.rawDescriptors.put(name, descriptors);
        // The product string is what the settings spinners list for this device; the serial reader
        // stub always answers "1".
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Velnorel", product, "1.0",
                new UsbConfiguration[]{configuration}, "1", true, true, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
            public String getSerial(String packageName) {
                return "1";
            }
        });
    }

    /** The user allows the device: the system answers the app's permission request. */
    static AlertDialog allow(AEHome home, UsbDevice device) {
        // The device is added to the shadow UsbManager with permission already granted, so the app
        // finds it allowed when the broadcast arrives.
        shadowOf((UsbManager) home.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Stands in for the system's reply to the app's permission request, carrying the device
        // and the granted flag on the app's own action.
        home.sendBroadcast(new Intent("com.velnorel.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Driver.idle();
        // Granting opens the settings dialog, which callers receive here as the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A device with only an input side is offered for input, and detaching it ends USB use.
     */
    @Test
    public void aUsbMicrophoneIsOfferedForInputAndChosenThere() throws Exception {
        AEHome home = Launcher.start();
        UsbDevice device = usbAudioDevice("/dev/bus/usb/001/003", "Microphone", inputOnly());
        AlertDialog dialog = allow(home, device);
        assertEquals("Microphone", ((Spinner) dialog.findViewById(R.id.setting_input_device)).getAdapter().getItem(1));
        // Only the built-in entry is listed, since this device has no output side.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.setting_output_spinner)).getAdapter().getCount());
        pick(dialog, R.id.setting_input_device, 1);
        dialog.findViewById(R.id.setting_save_btn).performClick();
        Driver.idle();
        assertTrue(AudioSettingsManager.usingUsbDevice);
        // Detaching the chosen device turns USB use off.
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Driver.idle();
        assertFalse(AudioSettingsManager.usingUsbDevice);
    }

    @Test
    public void usbAudioDeviceAskedCheckedAndOfferedThenDetachedBackToBuiltIn() throws Exception {
        AEHome home = Launcher.start();
        UsbDevice device = usbAudioDevice();
        UsbManager usb = (UsbManager) home.getSystemService(Context.USB_SERVICE);
        // The device is added without permission, so the attach broadcast alone must not open any
        // dialog.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        Dialog before = ShadowDialog.getLatestDialog();
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Driver.idle();
        // Comparing by identity shows that no new dialog appeared.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        AlertDialog dialog = allow(home, device);
        Spinner input = dialog.findViewById(R.id.setting_input_device);
        // The built-in entry plus the interface, on both the input and the output side.
        assertEquals(2, input.getAdapter().getCount());
        assertEquals("Studio Interface", input.getAdapter().getItem(1));
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.setting_output_spinner)).getAdapter().getCount());
        pick(dialog, R.id.setting_input_device, 1);
        pick(dialog, R.id.setting_output_spinner, 1);
        dialog.findViewById(R.id.setting_save_btn).performClick();
        Driver.idle();
        assertTrue(AudioSettingsManager.usingUsbDevice);

        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Driver.idle();
        // back on the built-in device, live needs a headset again
        home.findViewById(R.id.live_btn).performClick();
        Driver.idle();
        assertEquals("Insert headphone/earphone for Live playback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialog = settings(home);
        // The detached device is gone from the input list, and output is back on the built-in
        // engine.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.setting_input_device)).getAdapter().getCount());
        assertEquals("Android In-built Engine", ((Spinner) dialog.findViewById(R.id.setting_output_spinner)).getSelectedItem());
    }
}
