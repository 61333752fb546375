/*
 * Robolectric tests of the Project tab's new, save, load, delete and export actions and of the
 * save on exit. Each test is driven through the tab's dialogs and checked against the files
 * written and the tracks rebuilt. The helpers switch to tab 4, tap a control and act on the newest
 * dialog, so each step's Driver.idle must finish before the next dialog is read. Loading waits
 * until every track has its clips, because clips fill in after the load is confirmed. Timeline
 * positions run at 150 units a second, so a 2-second clip ends at 300.
 */
package com.velnorel.audioelements;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.audioelements.UI.TimeLine;
import com.velnorel.audioelements.plugin.PluginListView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    static File song(String name, double seconds) throws Exception {
        return Driver.wav(new File(Environment.getExternalStorageDirectory(), name + ".wav"), seconds, 2);
    }

    static AlertDialog click(AEHome home, int id) {
        home.findViewById(id).performClick();
        Driver.idle();
        // Returns the newest dialog; it is the one the tap opened only if the tap opened one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Driver.idle();
    }

    /** Save, types the name, Save in the name dialog. */
    static AlertDialog save(AEHome home, String name) {
        Driver.tab(home, 4);
        // With no tracks, this tap shows an info dialog instead of the name dialog.
        AlertDialog dialog = click(home, R.id.save_project);
        ((EditText) dialog.findViewById(R.id.projectDialogEditText)).setText(name);
        dialog.findViewById(R.id.projectSave).performClick();
        Driver.idle();
        // The dialog is returned so callers can check the warning or cancel when a name was
        // refused.
        return dialog;
    }

    static View row(AEHome home, String name) {
        Driver.tab(home, 4);
        // Lets the list refresh after a save or delete before its rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        ListView list = home.findViewById(R.id.projectlistView);
        // Only laid-out children are scanned, and null comes back when none of them shows the
        // name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txt)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the project's row and answers YES to the load confirm; waits until its tracks are in place. */
    static void load(final AEHome home, String name, final int tracks) throws Exception {
        Driver.tab(home, 4);
        ListView list = home.findViewById(R.id.projectlistView);
        View row = row(home, name);
        list.performItemClick(row, list.indexOfChild(row), 0);
        Driver.idle();
        // Tapping a row only asks for confirmation.
        assertFalse("tapping a project row starts no playback", MediaController.playing);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A track with no subtrack yet is not ready, since clips fill in after the tracks
                // appear.
                if (home.tracks.tracks.size() < tracks) return false;
                for (SingleTrack track : home.tracks.tracks) if (track.subTracks.isEmpty()) return false;
                return true;
            }
        });
    }

    @Test
    public void newProjectConfirmClearsTheTracks() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("song", 1));
        save(home, "kept");
        // Cancel keeps the project and its name
        answer(click(home, R.id.new_project), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("kept", home.getProjectName());
        // Confirming clears the name and the tracks, and one mixer item remains, which is Live's.
        answer(click(home, R.id.new_project), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", home.getProjectName());
        assertEquals(0, home.tracks.tracks.size());
        assertEquals(1, home.tracks.mixerItems.size());
    }

    @Test
    public void saveAsWarnsOnEmptyNameAndNeedsTracksThenWritesAndListsTheProject() throws Exception {
        AEHome home = Launcher.start();
        Driver.tab(home, 4);
        AlertDialog info = click(home, R.id.save_project);
        // With no tracks, the Save button shows this message instead of the name dialog.
        assertEquals("Track list is empty.\nPlease add track and try again.", shadowOf(info).getMessage().toString());
        Driver.importFromExplorer(home, song("song", 1));
        AlertDialog dialog = save(home, "");
        // An empty name shows the warning and leaves the dialog open.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.projectwarning).getVisibility());
        assertTrue(dialog.isShowing());
        save(home, "album");
        // The project is written to projectDir as name.ae, with a folder of the same name under
        // projectsPath.
        File project = new File(AEHome.projectDir, "album.ae");
        assertTrue(FileUtils.readFileToString(project).contains("projectName=\"album\""));
        assertTrue(new File(ProjectManager.projectsPath, "album").isDirectory());
        assertNotNull(row(home, "album"));
        assertEquals("album", home.getProjectName());
        // an empty name, then Cancel: the open project keeps its name
        save(home, "").findViewById(R.id.projectCancle).performClick();
        assertEquals("album", home.getProjectName());
        // a project file that can't be written: the toast, and the tracks stay
        new File(AEHome.projectDir, "locked.ae").mkdir();
        save(home, "locked");
        assertEquals("Error in saving file", ShadowToast.getTextOfLatestToast());
        assertEquals(1, home.tracks.tracks.size());
    }

    @Test
    public void loadRebuildsTracksEffectsAutomationMixerAndPluginsAsSaved() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("song", 2));
        Driver.importFromExplorer(home, song("other", 1));
        // solo and fx on the first track; solo mutes the other
        home.tracks.tracks.get(0).controlView.soloButton.performClick();
        home.tracks.tracks.get(0).controlView.fxButton.performClick();
        save(home, "band");
        File project = new File(AEHome.projectDir, "band.ae");
        // The user's saved settings of the first track: reverb on with wet 77, volume 40, one
        // automation segment and a chorus plugin in slot 1.
        String xml = FileUtils.readFileToString(project);
        // Only the text before <Track1> is edited, so each replace changes the first track alone,
        // even where the second track has the same attributes.
        int second = xml.indexOf("<Track1>");
        String first = xml.substring(0, second)
                .replace("reverbState=\"false\" wet=\"100\"", "reverbState=\"true\" wet=\"77\"")
                .replace("volume=\"100.0\"", "volume=\"40.0\"")
                .replace("<Levels />", "<Levels><Level_0 x1=\"30\" y1=\"20\" x2=\"90\" y2=\"60\" /></Levels>")
                .replace("<Plugins />", "<Plugins><Item_0 name=\"Chorus\" state=\"false\" index=\"1\" total_param=\"5\">"
                        + "<Params p0=\"40.0\" p1=\"30.0\" p2=\"1.0\" p3=\"3.0\" p4=\"0.2\" /></Item_0></Plugins>");
        // Joins the edited first part to the untouched rest of the file.
        FileUtils.writeStringToFile(project, first + xml.substring(second));
        Driver.tab(home, 4);
        // Clearing the project first makes the load rebuild everything from the file.
        answer(click(home, R.id.new_project), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, home.tracks.tracks.size());

        load(home, "band", 2);
        assertEquals(2, home.tracks.tracks.size());
        SingleTrack track = home.tracks.tracks.get(0);
        assertEquals("song", new File(track.subTracks.get(0).name).getName());
        // At 150 units a second, the 2-second clip ends at 300.
        assertEquals(300, track.subTracks.get(0).pieces.get(0).clipEnd);
        assertEquals(1, home.tracks.tracks.get(1).subTracks.size());
        // Rack 0 is Live's, so rack 1 and mixer item 1 belong to the first track.
        EffectRackView rack = home.effectTracks.get(1);
        assertEquals(track.trackId, rack.trackId);
        assertTrue(rack.reverbControl.getState());
        assertEquals(77, (int) rack.reverbControl.params.get(0).second);
        assertFalse(home.effectTracks.get(2).reverbControl.getState());
        assertEquals(40f, home.tracks.mixerItems.get(1).getVolume(), 0.01);
        assertEquals(100f, home.tracks.mixerItems.get(2).getVolume(), 0.01);
        // This is the injected Level_0 segment.
        assertEquals(1, track.waveView.getLevelPoints().size());
        List<PluginListView.PluginParams> plugins = home.tracks.pluginPanel.items.get(1).getPluginParams();
        assertEquals(1, plugins.size());
        assertEquals("Chorus", plugins.get(0).effectName);
        assertEquals(1, plugins.get(0).slotIndex);
        // The plugin saved with state="false" in slot index 1 loads as inactive, in slot 1.
        assertFalse(plugins.get(0).active);
        assertEquals(40f, plugins.get(0).values[0], 0.01);
        assertEquals("band", home.getProjectName());
        // M, S and FX as saved, and the engine mutes the other track: only the first, at 40, is heard
        assertTrue(track.controlView.soloButton.getButtonState() && track.controlView.fxButton.getButtonState());
        assertTrue(home.tracks.tracks.get(1).controlView.muteButton.getButtonState());
        int peak = TrackJobsTest.exportPeak(home, "solo");
        assertTrue(peak > 0 && peak < 10000);
    }

    @Test
    public void aMissingClipFileGivesItsDialogAndTheRestLoads() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("kept", 1));
        Driver.importFromExplorer(home, song("lost", 1));
        save(home, "gap");
        // Deleting lost's sample file leaves the project naming a clip that is gone.
        new File(ProjectManager.samplesPath, "lost.aet").delete();
        Driver.tab(home, 4);
        ListView list = home.findViewById(R.id.projectlistView);
        View row = row(home, "gap");
        list.performItemClick(row, list.indexOfChild(row), 0);
        Driver.idle();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog missing = null;
        // Several dialogs may be shown at once, so every shown dialog is searched for the one with
        // this message.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "File name lost not found.".equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                missing = (AlertDialog) shown;
            }
        }
        assertNotNull(missing);
        // The negative answer dismisses the dialog, and the rest of the load goes on.
        answer(missing, DialogInterface.BUTTON_NEGATIVE);
        final AEHome h = home;
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return h.tracks.tracks.size() == 2 && h.tracks.tracks.get(0).subTracks.size() == 1;
            }
        });
        assertEquals("kept", new File(home.tracks.tracks.get(0).subTracks.get(0).name).getName());
        // The lost clip's track still loads, with no clips.
        assertEquals(0, home.tracks.tracks.get(1).subTracks.size());
    }

    @Test
    public void longPressDeletesTheProjectWithOrWithoutItsFolder() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("song", 1));
        save(home, "keepdir");
        // dropdir is saved last, so it is the open project.
        save(home, "dropdir");
        for (String name : new String[]{"keepdir", "dropdir"}) {
            View row = row(home, name);
            // Long press at the row's left side, at mid height.
            Driver.longPress(home.findViewById(R.id.projectlistView), row.getLeft() + 10, row.getTop() + row.getHeight() / 2f);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(" Delete Project: " + name, shadowOf(dialog).getTitle().toString());
            if (name.equals("keepdir")) {
                // The check box is child 1 of the dialog's view. It is toggled for keepdir only,
                // and only keepdir's folder survives.
                CheckBox folder = (CheckBox) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
                folder.performClick();
            }
            answer(dialog, DialogInterface.BUTTON_POSITIVE);
            // The .ae file is deleted either way.
            assertFalse(new File(AEHome.projectDir, name + ".ae").exists());
        }
        assertTrue(new File(ProjectManager.projectsPath, "keepdir").isDirectory());
        assertFalse(new File(ProjectManager.projectsPath, "dropdir").exists());
        // deleting the open project clears its tracks
        assertEquals(0, home.tracks.tracks.size());
        assertEquals("", home.getProjectName());
    }

    @Test
    public void aProjectInTheOlderLayoutIsRewrittenAndLoaded() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("song", 1));
        String clip = home.tracks.tracks.get(0).subTracks.get(0).name;
        File project = new File(AEHome.projectDir, "old.ae");
        // A project file with no version attribute and one track whose piece ends at 150.
        FileUtils.writeStringToFile(project, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><VPHome>"
                + "<ProjectMain projectName=\"old\" date=\"0\" numberOfTracks=\"1\" /><Track0>"
                + "<Tracks_Params songPath=\"" + clip + "\" volume=\"60.0\" panning=\"50\" mute=\"false\" fx=\"false\" solo=\"false\" />"
                + "<EffectsCategory><EQUALIZER equalizerState=\"false\" low=\"50\" mid=\"50\" high=\"50\" />"
                + "<REVERB reverbState=\"true\" wet=\"70\" dry=\"100\" width=\"100\" roomsize=\"100\" damp=\"100\" />"
                + "<COMPRESSOR compressorState=\"false\" InputGain=\"50\" OutputGain=\"50\" Wet=\"100\" Attack=\"50\" Release=\"50\" Ratio=\"0\" Threshold=\"0\" CutOff=\"0\" />"
                + "<ECHO echoDelayState=\"false\" dry=\"0\" bmp=\"0\" beats=\"0\" decay=\"0\" />"
                + "<FLANGER flangerState=\"false\" wet=\"0\" dry=\"0\" width=\"0\" /></EffectsCategory>"
                + "<Pieces><Piece_0 left=\"0\" right=\"150\" offset=\"0\" /></Pieces><Levels /></Track0></VPHome>");
        // Opens a new AEHome to load from, now that the file is in place.
        home = Launcher.open();
        load(home, "old", 1);
        // Loading rewrote the file, which now carries a version attribute.
        assertTrue(FileUtils.readFileToString(project).contains("version="));
        assertEquals(clip, home.tracks.tracks.get(0).subTracks.get(0).name);
        assertEquals(150, home.tracks.tracks.get(0).subTracks.get(0).pieces.get(0).clipEnd);
        // Mixer item 1 is the track's, and rack 1 holds its effects.
        assertEquals(60f, home.tracks.mixerItems.get(1).getVolume(), 0.01);
        assertTrue(home.effectTracks.get(1).reverbControl.getState());
        assertEquals(70, (int) home.effectTracks.get(1).reverbControl.params.get(0).second);
    }

    static int[] wavRateAndFrames(File file) throws Exception {
        byte[] b = FileUtils.readFileToByteArray(file);
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Reads a canonical 44-byte WAV header in little-endian order: sample rate at offset 24,
        // block align at 32 and data size at 40. Frames are the data bytes divided by block align,
        // for example 352800 / 4 = 88200.
        return new int[]{h.getInt(24), h.getInt(40) / h.getShort(32)};
    }

    static File export(final AEHome home, String title, boolean marked) throws Exception {
        Driver.tab(home, 4);
        AlertDialog dialog = click(home, R.id.export_project);
        dialog.findViewById(R.id.export_button).performClick();
        // Exporting with no title shows the warning first.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.export_warning).getVisibility());
        ((EditText) dialog.findViewById(R.id.export_title_name)).setText(title);
        // Picks WAV output. When marked is set, the marker check box is ticked too, for a
        // range-only export.
        dialog.findViewById(R.id.wav_export).performClick();
        if (marked) dialog.findViewById(R.id.export_marker_checkbox).performClick();
        dialog.findViewById(R.id.export_button).performClick();
        // Waits for the done dialog, recognised by its Done button.
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.export_done_done) != null;
            }
        });
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        File file = new File(((TextView) done.findViewById(R.id.export_complete_location)).getText().toString());
        // Exports land in projectDir/OutPut, named by the title.
        assertEquals(new File(AEHome.projectDir, "OutPut/" + title + ".wav"), file);
        return file;
    }

    @Test
    public void exportWritesTheWholeSongOrTheMarkedRangeAndOffersPlayFolderShareDone() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("song", 2));
        int[] whole = wavRateAndFrames(export(home, "whole", false));
        // A 2-second song gives twice the sample rate in frames.
        assertEquals(2 * whole[0], whole[1]);

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_GET_CONTENT, Intent.ACTION_SEND};
        int[] buttons = {R.id.export_done_play, R.id.export_done_explorer, R.id.export_done_share};
        Intent sent = null;
        // Play, folder and share each start a chooser whose wrapped intent has the action at the
        // same index.
        for (int i = 0; i < 3; i++) {
            done.findViewById(buttons[i]).performClick();
            Intent chooser = shadowOf(home).getNextStartedActivity();
            sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(actions[i], sent.getAction());
        }
        // Share sends a content URI that reads the exported file
        Uri shared = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        // Reading the URI yields as many bytes as the file holds.
        assertEquals(new File(AEHome.projectDir, "OutPut/whole.wav").length(), IOUtils.toByteArray(home.getContentResolver().openInputStream(shared)).length);
        done.findViewById(R.id.export_done_done).performClick();
        Driver.idle();
        assertFalse(done.isShowing());

        Driver.tab(home, 0);
        TimeLine timeLine = home.findViewById(R.id.time_line);
        // Drags the range start from x 10 to 75, and the end from the right edge to 225.
        Driver.drag(timeLine, 10, timeLine.getHeight() / 2f, 75, timeLine.getHeight() / 2f);
        Driver.drag(timeLine, timeLine.getWidth() - 10, timeLine.getHeight() / 2f, 225, timeLine.getHeight() / 2f);
        int[] range = wavRateAndFrames(export(home, "range", true));
        // Frames follow the range in timeline units at 150 a second. If the drags set 75 and 225,
        // 150 units is one second, so the frames equal the rate, within 2.
        assertEquals((timeLine.rangeEnd - timeLine.rangeStart) / 150.0 * range[0], range[1], 2);
        assertTrue(range[1] < whole[1] && range[1] > 0);
    }

    static void back(AEHome home) {
        // A full press of the key: down, then up.
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Driver.idle();
    }

    @Test
    public void backSavesANamedProjectOrTheTempProjectAndTheNextStartLoadsIt() throws Exception {
        AEHome home = Launcher.start();
        Driver.importFromExplorer(home, song("song", 1));
        // Back with an unnamed project writes temp_project.tmp before asking whether to exit.
        back(home);
        assertTrue(FileUtils.readFileToString(new File(AEHome.projectDir, "temp_project.tmp")).contains("numberOfTracks=\"1\""));
        // The positive answer exits, and the activity finishes.
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        // The next start loads the temp project by itself, without a tap on a row.
        final AEHome next = Launcher.open();
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return next.tracks.tracks.size() == 1 && next.tracks.tracks.get(0).subTracks.size() == 1;
            }
        });

        Driver.importFromExplorer(next, song("other", 1));
        save(next, "named");
        back(next);
        // With a named project, the exit dialog asks to save, and its positive button reads Exit
        // Only.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save current project before exit?", shadowOf(exit).getMessage().toString());
        assertEquals("Exit Only", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative answer is chosen, and the next start opens "named" with both tracks.
        answer(exit, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next.isFinishing());
        final AEHome third = Launcher.open();
        Driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return third.tracks.tracks.size() == 2 && !third.tracks.tracks.get(1).subTracks.isEmpty();
            }
        });
        assertEquals("named", third.getProjectName());
    }
}
