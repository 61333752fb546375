/*
 * Robolectric tests that drive the Effects, Mixer, Addon and master volume controls by touch and
 * check what reaches the audio engine, which engineState reports as text lines. Each test starts
 * AEHome with one imported WAV track, so every tab holds a Live row and one track row. Gestures go
 * through Driver, and Driver.idle or settle must run after them so posted work lands before an
 * assert. Level checks play the song from its start and count the peak meter's lit bars through
 * reflection. Plugin checks open the Addon tab's slot list and the editor popups it shows.
 */
package com.velnorel.audioelements;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelements.Controls.AEVerticalSeekBar;
import com.velnorel.audioelements.UI.EqualizerSlider;
import com.velnorel.audioelements.plugin.KnobView;
import com.velnorel.audioelements.plugin.PluginListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EffectsMixerTest {
    /**
     * The track id the Live row uses: its effect rack's trackId equals it, and its engine line is
     * keyed "T" followed by this number.
     */
    static final int LIVE = 9867567;

    /** What the native stand-in was given (stubs/AudioElements.c, test probe), one line a track or plugin. */
    static native String engineState();

    /** The stand-in's line for track id ("T..") or plugin track/slot ("P..") split in words, or null. */
    static String[] engine(String key) {
        // Every line is scanned on each call, so the result reflects the engine as it is now. The
        // space appended to the key keeps "T12" from matching a line for "T123".
        for (String line : engineState().split("\n")) {
            if (line.startsWith(key + " ")) {
                return line.split(" ");
            }
        }
        // Null means the engine holds no such track or plugin, which the removal tests assert.
        return null;
    }

    /** Built-in effect fx's parameter k of a track line. */
    static int fxParam(String[] track, int fx, int k) {
        // Fields 5 to 9 are the five effects' on flags, and each effect has eight parameter fields
        // starting at field 10, in the order equalizer, reverb, compressor, echo, flanger. So fx
        // 2, k 3 reads field 10 + 16 + 3 = 29.
        return Integer.parseInt(track[10 + 8 * fx + k]);
    }

    /** Turns a knob from its top to its right edge. */
    static void turnRight(View knob) {
        // The drag starts 2 px below the top centre and ends 1 px inside the right edge at mid
        // height. The tests expect this gesture to set a built-in knob to 80 and the plugin Mix
        // knob to 0.83.
        Driver.drag(knob, knob.getWidth() / 2f, 2, knob.getWidth() - 1, knob.getHeight() / 2f);
    }

    /** Drags a vertical slider's thumb (at its top) down by fraction of its travel. */
    static void slideDown(AEVerticalSeekBar slider, float fraction) {
        // Child 0 is the thumb, and touching 5 px below its top keeps the touch on it.
        View thumb = slider.getChildAt(0);
        float y = thumb.getY() + 5;
        // Travel is the slider's height less the thumb's, so fraction 0.5 moves half of it. The
        // tests read that as volume 50, and 0.75 on the master as 25.
        Driver.drag(slider, 10, y, 10, y + (slider.getHeight() - thumb.getHeight()) * fraction);
    }

    static View effectSwitch(ViewGroup panel) {
        // The switch is the first child of the panel's first child.
        return ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
    }

    static AEHome startWithTrack(int seconds) throws Exception {
        AEHome home = Launcher.start();
        // The WAV is written to the external storage that Launcher.start has just mounted, then
        // imported as the project's only track.
        File song = Driver.wav(new File(Environment.getExternalStorageDirectory(), "song.wav"), seconds, 2);
        Driver.importFromExplorer(home, song);
        return home;
    }

    static void settle() {
        // Advances the main looper's clock by a full second, so posts delayed up to that long run
        // before the next assert, not only the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Lit bars of the peak meter's row (0 left, 1 right). */
    static int lit(AEHome home, int row) throws Exception {
        View meter = home.findViewById(R.id.peak_meter);
        // bars is private, so it is read by reflection. Row r occupies entries 20r to 20r + 19, so
        // row 1 covers 20 to 39.
        Field barsField = meter.getClass().getDeclaredField("bars");
        barsField.setAccessible(true);
        int n = 0;
        for (Object bar : ((List<?>) barsField.get(meter)).subList(row * 20, row * 20 + 20)) {
            // Each bar's private lit flag is read the same way, and the count is how many of the
            // row's 20 bars are lit.
            Field litField = bar.getClass().getDeclaredField("lit");
            litField.setAccessible(true);
            n += litField.getBoolean(bar) ? 1 : 0;
        }
        return n;
    }

    /** Plays from the start until the meter shows levels; returns its {left, right} lit bars. */
    static int[] meterWhilePlaying(final AEHome home) throws Exception {
        home.findViewById(R.id.stop_btn).performClick();
        // Stopping before playing makes playback start from the beginning even after an earlier
        // run.
        home.findViewById(R.id.play_btn).performClick();
        Driver.idle();
        assertTrue(MediaController.playing);
        // Sleeps in real time, which the looper's fake clock does not advance, before polling for
        // lit bars.
        Thread.sleep(400);
        // Waits until either row lights, then samples both rows at that moment.
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return lit(home, 0) > 0 || lit(home, 1) > 0;
            }
        });
        int[] bars = {lit(home, 0), lit(home, 1)};
        // Stopping afterwards leaves the transport idle for the test's next step.
        home.findViewById(R.id.stop_btn).performClick();
        Driver.idle();
        return bars;
    }

    /** The Addon tab's slots of row (0 = Live), shown. */
    static PluginListView pluginSlots(AEHome home, int row) {
        // Tab 3 is the Addon tab. Its RecyclerView holds row 0 for Live and row 1 for the track.
        Driver.tab(home, 3);
        View item = ((RecyclerView) home.findViewById(R.id.plugin_lay)).getChildAt(row);
        PluginListView slots = Driver.all(item, PluginListView.class, new ArrayList<PluginListView>()).get(0);
        // The show button is clicked only when the list is hidden, so calling this twice still
        // returns a shown list.
        if (!slots.isShown()) {
            item.findViewById(R.id.plugin_show_btn).performClick();
            Driver.idle();
        }
        return slots;
    }

    static TextView slotName(PluginListView slots, int slot) {
        // A slot row's child 1 is its name text, which is empty when the slot is free. Child 2 is
        // the arrow button that slotMenu clicks.
        return (TextView) ((ViewGroup) slots.getChildAt(slot)).getChildAt(1);
    }

    /** Taps an empty slot, picks the effect in the chooser and returns its open editor. */
    static PopupWindow addPlugin(PluginListView slots, int slot, String name) {
        slotName(slots, slot).performClick();
        Driver.idle();
        // The chooser is the newest dialog, and its items are matched by their visible name.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.plugin_name_item)).getText().equals(name)) {
                // Picking the item adds the plugin and opens its editor as the newest popup
                // window.
                list.performItemClick(list.getChildAt(i), i, i);
                Driver.idle();
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            }
        }
        // Reached when no item carries the name; the test fails with that name.
        throw new AssertionError(name);
    }

    /** Opens the slot's menu with its arrow button and taps the entry. */
    static void slotMenu(PluginListView slots, int slot, int entry) {
        ((ViewGroup) slots.getChildAt(slot)).getChildAt(2).performClick();
        Driver.idle();
        // The menu is the newest popup, and its first ListView holds the entries. The tests use
        // entry 0 to remove a plugin and entry 1 to toggle it.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = Driver.all(menu.getContentView(), ListView.class, new ArrayList<ListView>()).get(0);
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Driver.idle();
    }

    @Test
    public void effectsTabSendsEachEffectOfThePickedRack() throws Exception {
        AEHome home = startWithTrack(2);
        Driver.tab(home, 1);
        ListView list = home.findViewById(R.id.effect_track_listView);
        // The list has two rows: Live and the imported track.
        assertEquals(2, list.getCount());
        EffectRackView live = home.effectTracks.get(0);
        EffectRackView track = home.effectTracks.get(1);
        assertEquals("LIVE", live.trackName);
        // The track's rack shows first, and Live's stays hidden until its row is picked.
        assertTrue(track.isShown());
        assertFalse(live.isShown());
        // Picking row 0 swaps which rack is shown, and settle lets the swap finish.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Driver.idle();
        settle();
        assertTrue(live.isShown());
        assertFalse(track.isShown());

        // Turns on all five of Live's built-in effects, in the engine's field order.
        effectSwitch(live.equalizerControl).performClick();
        effectSwitch(live.reverbControl).performClick();
        effectSwitch(live.compressorControl).performClick();
        effectSwitch(live.echoControl).performClick();
        effectSwitch(live.flangerControl).performClick();
        Driver.idle();
        // Drags equalizer slider 2 from y 100 up to a tenth of its height, which the engine reads
        // as 90.
        Driver.drag(live.equalizerControl.sliders[2], 40, 100, 40, live.equalizerControl.sliders[2].getHeight() / 10f);
        turnRight(live.reverbControl.knobs[4]);
        turnRight(live.compressorControl.knobs[3]);
        turnRight(live.echoControl.knobs[1]);
        turnRight(live.flangerControl.knobs[2]);
        String[] engine = engine("T" + LIVE);
        assertEquals("1 1 1 1 1", engine[5] + " " + engine[6] + " " + engine[7] + " " + engine[8] + " " + engine[9]);
        assertEquals(90, fxParam(engine, 0, 2));
        assertEquals(80, fxParam(engine, 1, 4));
        assertEquals(80, fxParam(engine, 2, 3));
        assertEquals(80, fxParam(engine, 3, 1));
        assertEquals(80, fxParam(engine, 4, 2));
        // The track's reverb flag stays 0, because the switches act only on the shown rack's
        // track.
        assertEquals("0", engine("T" + home.tracks.tracks.get(0).trackId)[6]);
        effectSwitch(live.echoControl).performClick();
        // Clicking the echo switch again turns it off, at field 5 + 3.
        assertEquals("0", engine("T" + LIVE)[8]);

        // The seek bar scrolls the rack, and a scroll of the rack moves the seek bar.
        SeekBar bar = home.findViewById(R.id.effect_seekbar);
        // Drags the seek bar 100 px to the right across its middle.
        Driver.drag(bar, 20, bar.getHeight() / 2f, 120, bar.getHeight() / 2f);
        settle();
        // This is the rack scroll in pixels per unit of seek bar progress: six effect widths
        // spread over 170 units. If step were 3.5, progress 20 would put the scroll at 70.
        float step = home.getResources().getDimension(R.dimen.effect_width) * 6 / 170f;
        int scrolled = live.getScrollX();
        assertTrue(scrolled > 0);
        // The scroll follows the progress to within one step, allowing for rounding.
        assertEquals(step * bar.getProgress(), scrolled, step);
        // Dragging the rack 40 px to the right along its bottom edge scrolls it back toward the
        // start.
        Driver.drag(live, 300, live.getHeight() - 2, 340, live.getHeight() - 2);
        settle();
        assertTrue(live.getScrollX() < scrolled);
        // Progress is the scroll divided by step, truncated. At step 3.5, a scroll of 70 gives 20,
        // and so does a scroll of 72.
        assertEquals((int) (live.getScrollX() / step), bar.getProgress());
    }

    @Test
    public void eachTabKeepsARowPerTrackPlusLive() throws Exception {
        AEHome home = startWithTrack(2);
        SingleTrack track = home.tracks.tracks.get(0);
        ListView effects = home.findViewById(R.id.effect_track_listView);
        RecyclerView mixer = home.findViewById(R.id.mixer_lay);
        RecyclerView addon = home.findViewById(R.id.plugin_lay);
        // Each view starts with one row for Live and one for the track.
        assertEquals(2, effects.getAdapter().getCount());
        assertEquals(2, home.effectSpace.getChildCount());
        assertEquals(2, mixer.getAdapter().getItemCount());
        assertEquals(2, addon.getAdapter().getItemCount());

        // Removal asks first, and the positive button confirms it.
        track.controlView.removeButton.performClick();
        Driver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertEquals(0, home.tracks.tracks.size());
        assertEquals(1, effects.getAdapter().getCount());
        assertEquals(1, home.effectSpace.getChildCount());
        // Live's rack remains and is made visible, since the removed track's rack may have been
        // the one shown.
        assertEquals(LIVE, ((EffectRackView) home.effectSpace.getChildAt(0)).trackId);
        assertEquals(View.VISIBLE, home.effectSpace.getChildAt(0).getVisibility());
        assertEquals(1, mixer.getAdapter().getItemCount());
        assertEquals(1, addon.getAdapter().getItemCount());
        // The engine no longer has a line for the removed track.
        assertNull(engine("T" + track.trackId));
    }

    @Test
    public void mixerSendsVolumeAndPanOfTracksAndLive() throws Exception {
        AEHome home = startWithTrack(8);
        // Tab 2 is the Mixer, and settle lets its rows lay out before they are dragged.
        Driver.tab(home, 2);
        settle();
        RecyclerView rows = home.findViewById(R.id.mixer_lay);
        // Row 0 is Live and row 1 is the track; both get the same volume and pan.
        for (int row = 0; row < 2; row++) {
            View item = rows.getChildAt(row);
            slideDown((AEVerticalSeekBar) item.findViewById(R.id.mixer_vol_seek), 0.5f);
            SeekBar pan = item.findViewById(R.id.mixer_lr_seek);
            // Drags the pan thumb from the centre to a quarter of the usable width, with padding
            // left out on both sides. With width 200 and padding 10, that is 10 + 180 × 0.25 = 55.
            Driver.drag(pan, pan.getWidth() / 2f, pan.getHeight() / 2f, pan.getPaddingLeft() + (pan.getWidth() - 2 * pan.getPaddingLeft()) * 0.25f, pan.getHeight() / 2f);
        }
        // A 0.49 tone at volume 50, panned left: left 0.24 (bars 0-4), right 0.24 * 0.5 (bars 0-2).
        int[] meter = meterWhilePlaying(home);
        // The meter counts in these tests match the level × 20 rounded up: 0.24 × 20 = 4.8 gives
        // 5, and 0.12 × 20 = 2.4 gives 3.
        assertEquals(5, meter[0]);
        assertEquals(3, meter[1]);
        // In the M line, field 3 is the volume and fields 4 and 5 are the left and right gains,
        // full and half for a pan to the left.
        String[] live = engine("M");
        assertEquals(50, Float.parseFloat(live[3]), 1);
        assertEquals(1, Float.parseFloat(live[4]), 0);
        assertEquals(0.5, Float.parseFloat(live[5]), 0.02);
    }

    @Test
    public void masterVolumeIsSentSavedOnReleaseAndRestoredAtTheNextStart() throws Exception {
        AEHome home = startWithTrack(8);
        AEVerticalSeekBar master = home.findViewById(R.id.master_vol_slider);
        View thumb = master.getChildAt(0);
        // Presses at y 5 on the thumb, which sits at the top, then moves down by three quarters of
        // the travel.
        Driver.touch(master, MotionEvent.ACTION_DOWN, 10, 5);
        Driver.touch(master, MotionEvent.ACTION_MOVE, 10, 5 + (master.getHeight() - thumb.getHeight()) * 0.75f);
        // Nothing is stored while the finger is still down.
        assertFalse(home.getSharedPreferences("aecommonpref", 0).contains("master_volume"));
        // Releasing the touch is what stores the progress.
        Driver.touch(master, MotionEvent.ACTION_UP, 10, 5 + (master.getHeight() - thumb.getHeight()) * 0.75f);
        Driver.idle();
        int volume = master.getProgress();
        // Three quarters down from 100 at the top leaves 25, within 1 for pixel rounding.
        assertEquals(25, volume, 1);
        assertEquals(volume, home.getSharedPreferences("aecommonpref", 0).getInt("master_volume", -1));
        // A 0.49 tone at master 25: 0.12, bars 0-2.
        int[] meter = meterWhilePlaying(home);
        assertEquals(3, meter[0]);
        assertEquals(3, meter[1]);

        // A new AEHome is opened without answering permissions again, and it reads the stored
        // volume.
        AEHome next = Launcher.open();
        settle();
        assertEquals(volume, ((AEVerticalSeekBar) next.findViewById(R.id.master_vol_slider)).getProgress());
        // Field 1 of the M line is the master volume as a fraction, so 25 becomes 0.25.
        assertEquals(volume / 100f, Float.parseFloat(engine("M")[1]), 0.001);
    }

    @Test
    public void addonTabAddsEditsTogglesAndRemovesAPlugin() throws Exception {
        AEHome home = startWithTrack(2);
        int trackId = home.tracks.tracks.get(0).trackId;
        PluginListView slots = pluginSlots(home, 1);
        PopupWindow editor = addPlugin(slots, 0, "Distortion");
        assertTrue(editor.isShowing());
        // Plugin lines are keyed by the track id and a number after the slash. Field 1 differs by
        // effect type (766 for Distortion in both tests), field 2 is the on flag, and parameter k
        // is at field 3 + k.
        String key = "P" + trackId + "/894";
        assertEquals("766", engine(key)[1]);
        assertEquals("1", engine(key)[2]);
        // Mix, 0..1, turned to 83 of 100.
        turnRight(Driver.all(editor.getContentView(), KnobView.class, new ArrayList<KnobView>()).get(1));
        assertEquals(0.83, Float.parseFloat(engine(key)[3 + 1]), 0.001);
        List<ImageButton> buttons = Driver.all(editor.getContentView(), ImageButton.class, new ArrayList<ImageButton>());
        // Button 0 turns the plugin off, and button 1 closes the editor.
        buttons.get(0).performClick();
        assertEquals("0", engine(key)[2]);
        buttons.get(1).performClick();
        Driver.idle();
        assertFalse(editor.isShowing());

        // The slot menu's second entry turns the plugin on and off.
        slotMenu(slots, 0, 1);
        assertEquals("1", engine(key)[2]);
        slotMenu(slots, 0, 1);
        assertEquals("0", engine(key)[2]);
        // Entry 0 removes the plugin: its engine line goes away and the slot's name is emptied.
        slotMenu(slots, 0, 0);
        assertNull(engine(key));
        assertEquals("", slotName(slots, 0).getText().toString());

        // The Equalizer's editor has sliders: 125 Hz, -12..12, slid to 75 of 100.
        editor = addPlugin(slots, 1, "Equalizer");
        EqualizerSlider slider = Driver.all(editor.getContentView(), EqualizerSlider.class, new ArrayList<EqualizerSlider>()).get(1);
        // Drags slider 1 from its middle to a quarter of its height, which reads as 75 of 100, so
        // -12 + 24 × 0.75 = 6.
        Driver.drag(slider, slider.getWidth() / 2f, slider.getHeight() / 2f, slider.getWidth() / 2f, slider.getHeight() / 4f);
        assertEquals(6, Float.parseFloat(engine("P" + trackId + "/895")[3 + 1]), 0.001);
    }

    @Test
    public void peakMeterShowsTheLevelsWhilePlaying() throws Exception {
        AEHome home = startWithTrack(8);
        // Waits in real time and then settles, so any level the meter would show without playback
        // has had time to appear.
        Thread.sleep(300);
        settle();
        // Nothing is playing yet, so no bar is lit.
        assertEquals(0, lit(home, 0));
        // A 0.49 tone: bars 0-9 of 20.
        int[] meter = meterWhilePlaying(home);
        assertEquals(10, meter[0]);
        assertEquals(10, meter[1]);
    }

    @Test
    public void aSavedProjectRestoresItsPluginsWithTheirParameterNumbers() throws Exception {
        final AEHome home = startWithTrack(2);
        PluginListView slots = pluginSlots(home, 1);
        // Adds two plugins to the track's slots and dismisses each editor; the Distortion's Mix is
        // turned first.
        addPlugin(slots, 0, "L/H Pass Filter").dismiss();
        PopupWindow editor = addPlugin(slots, 1, "Distortion");
        turnRight(Driver.all(editor.getContentView(), KnobView.class, new ArrayList<KnobView>()).get(1));
        editor.dismiss();
        // Tab 4 holds the project controls.
        Driver.tab(home, 4);
        home.findViewById(R.id.save_project).performClick();
        Driver.idle();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.projectDialogEditText)).setText("plugins");
        save.findViewById(R.id.projectSave).performClick();
        // Waits until there is again one track and two plugin rows, one for Live and one for the
        // track.
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.tracks.tracks.size() == 1 && home.tracks.pluginPanel.items.size() == 2;
            }
        });
        // The track id is read after the wait, since the engine keys depend on the track in place
        // at that point.
        int trackId = home.tracks.tracks.get(0).trackId;
        assertEquals("761", engine("P" + trackId + "/894")[1]);
        String[] distortion = engine("P" + trackId + "/895");
        assertEquals("766", distortion[1]);
        assertEquals(0.83, Float.parseFloat(distortion[3 + 1]), 0.001);
        // Parameter 2 was not touched and stays at 0.
        assertEquals(0, Float.parseFloat(distortion[3 + 2]), 0);
        // The slot list is fetched again after the save rather than reusing the earlier reference.
        slots = pluginSlots(home, 1);
        assertEquals("L/H Pass Filter", slotName(slots, 0).getText().toString());
        assertEquals("Distortion", slotName(slots, 1).getText().toString());
    }
}
