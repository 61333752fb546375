/*
 * Helpers that drive AEHome through its real views the way a user would, and that generate input
 * WAV files. Every action ends by idling the main looper, so posted work has run before the caller
 * asserts. waitFor adds polling with real sleeps for work that finishes on other threads.
 * importFromExplorer chains the add-track dialog, the file picker and waitFor, and menu builds on
 * longPress.
 */
package com.velnorel.audioelements;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.velnorel.audioelements.UI.FilePicker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives AEHome as a user does, and makes the input files a user would have. */
class Driver {

    /** Writes a 16-bit PCM WAV of a 440 Hz tone at 44100 Hz. */
    static File wav(File file, double seconds, int channels) throws IOException {
        // 2.5 s of stereo gives 110250 frames and 441000 data bytes.
        int frames = (int) (seconds * 44100);
        int bytes = frames * channels * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian but DataOutputStream writes big-endian, hence every
            // reverseBytes; the RIFF size counts the 36 header bytes after it plus the data.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk with format 1, plain PCM.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(44100));
            // Byte rate is 44100 × channels × 2 and block align is channels × 2: 176400 and 4 for
            // stereo.
            out.writeInt(Integer.reverseBytes(44100 * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < frames; i++) {
                // An amplitude of 16000 stays within the 16-bit limit of 32767, and every channel
                // gets the same sample.
                short v = (short) (Math.sin(2 * Math.PI * 440 * i / 44100.0) * 16000);
                for (int c = 0; c < channels; c++) {
                    out.writeShort(Short.reverseBytes(v));
                }
            }
        }
        return file;
    }

    /** Runs the main looper, with the clock, until the condition holds (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, because the looper clock only moves when advanced by
        // hand.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep lets background threads make progress, then idleFor advances the
            // looper clock by the same 20 ms and runs whatever became due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // A final idle runs anything posted by the work that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the open file picker whose path ends with name. */
    static void pick(String name) {
        FilePicker picker = (FilePicker) ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            String row = (String) list.getItemAtPosition(i);
            // A folder row carries the "is dir" suffix joined with no space, so folders can be
            // picked by name as well.
            if (row.equals(name) || row.equals(name + "is dir")) {
                // Passing child i as the row's view requires the list to show from its first row.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Add Track, From the explorer, then the file: waits until its track is in place. */
    static SingleTrack importFromExplorer(final AEHome home, File file) throws Exception {
        // The new track is expected at the index equal to the track count before the import.
        final int before = home.tracks.tracks.size();
        home.findViewById(R.id.track_add_btn).performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.explorer_picker).performClick();
        idle();
        // The name is looked up without its extension: song.wav is picked as song.
        pick(file.getName().substring(0, file.getName().lastIndexOf('.')));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the new track exists, progressValue is back to 0 and the track has its
                // first clip.
                return home.tracks.tracks.size() > before && home.tracks.progressValue == 0
                        && !home.tracks.tracks.get(before).subTracks.isEmpty();
            }
        });
        return home.tracks.tracks.get(before);
    }

    /** Sends one touch event to the view, then runs the main looper. */
    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // Five evenly spaced moves: a drag from 100 to 160 passes 112, 124, 136, 148 and 160.
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Holds a finger still on the view until the long press fires. */
    static void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A second of looper time outlasts the platform's long-press timeout, so the posted
        // long-press callback fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Long-presses the view at (x, y) and taps the item of the popup menu it opens. */
    static void menu(View view, float x, float y, String item) {
        longPress(view, x, y);
        // The popup is the latest one recorded by the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.popup_menu_listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not in the menu");
    }

    static void tab(AEHome home, int index) {
        ((TabHost) home.findViewById(R.id.vpTabHost)).setCurrentTab(index);
        idle();
    }

    /** Adds the view and each view under it that is a c to out. */
    static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
        // Depth-first, with a parent added before its children; out is filled in place and also
        // returned.
        if (c.isInstance(v)) {
            out.add(c.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), c, out);
            }
        }
        return out;
    }
}
