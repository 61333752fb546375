/*
 * Exercises editing mode on the wave view from end to end: split, erase, move, range cut and
 * paste, automation, zoom, pinch, scrolling, the long-press clip menu, and clip processing that
 * writes new clip files. Each test imports generated WAVs through Driver, turns on a tool, and
 * touches the wave view at pixel positions. At zoom 1 with no scroll, one pixel is one time unit,
 * so a 2 s clip spans 0..300. Results are read back as piece spans, level points or clip files,
 * and undo and redo are checked against the same spans.
 */
package com.velnorel.audioelements;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelements.UI.WaveCollectionFragment;
import com.velnorel.audioelements.UI.WaveEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Editing mode and its tools, the clip menu and its processing (issue 6, jobs 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {

    /**
     * Taps the centre of the view, as for a button.
     */
    static void tap(View view) {
        Driver.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The drawn span of every piece of the track, clip by clip, in time units (1/150 s). */
    static String spans(SingleTrack track) {
        // Pieces are listed subtrack by subtrack and, within each subtrack, in piece order; an
        // empty track gives an empty string.
        StringBuilder b = new StringBuilder();
        for (SingleTrack.SubTrack st : track.subTracks) {
            for (WaveEditorView.Piece p : st.pieces) {
                b.append(p.timelineStart).append("..").append(p.timelineEnd).append(' ');
            }
        }
        return b.toString().trim();
    }

    /** Two fingers on y: one stays at x0, the other goes from x1 to x2. */
    static void pinch(View view, float x0, float x1, float x2, float y) {
        // The events are built by hand because Driver.touch sends only one pointer.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        coords[0].x = x0;
        coords[1].x = x1;
        Driver.touch(view, MotionEvent.ACTION_DOWN, x0, y);
        // Pointer 1 goes down, moves four times and lifts; the index shift marks which pointer
        // each down or up refers to.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int k = 0; k < actions.length; k++) {
            if (actions[k] == MotionEvent.ACTION_MOVE) {
                // Four equal steps take pointer 1 from x1 to x2: from 600 to 900 it moves 75 each
                // time.
                coords[1].x += (x2 - x1) / 4;
            }
            t += 20;
            // Two pointers with meta state and button state 0, precision 1 and 1, and device id,
            // edge flags, source and flags all 0.
            MotionEvent e = MotionEvent.obtain(t - 200, t, actions[k], 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            Driver.idle();
        }
        // The first finger lifts last, with a single-pointer UP.
        Driver.touch(view, MotionEvent.ACTION_UP, x0, y);
    }

    /** AEHome with a track per name: "song" 2 s stereo, "drums" 1 s stereo, "voice" 1 s mono. */
    static AEHome start(String... names) throws Exception {
        AEHome home = Launcher.start();
        // The files are written again on every call; at zoom 1 they span 0..300, 0..150 and
        // 0..150.
        File song = Driver.wav(new File(Environment.getExternalStorageDirectory(), "song.wav"), 2, 2);
        File voice = Driver.wav(new File(Environment.getExternalStorageDirectory(), "voice.wav"), 1, 1);
        File drums = Driver.wav(new File(Environment.getExternalStorageDirectory(), "drums.wav"), 1, 2);
        for (String name : names) {
            // Any name other than voice or drums imports the song.
            Driver.importFromExplorer(home, name.equals("voice") ? voice : name.equals("drums") ? drums : song);
        }
        return home;
    }

    static SingleTrack track(AEHome home, int row) {
        return home.tracks.tracks.get(row);
    }

    static WaveCollectionFragment waves(AEHome home) {
        return home.findViewById(R.id.track_holder);
    }

    /** Turns editing mode on and taps the tool button (0 for none). */
    static void tool(AEHome home, int id) {
        // Editing is switched on only while its tool row is hidden, because the switch toggles it.
        if (home.findViewById(R.id.edit_layout).getVisibility() != View.VISIBLE) {
            home.findViewById(R.id.edit_btn_switch).performClick();
            Driver.idle();
        }
        if (id != 0) {
            tap(home.findViewById(id));
        }
    }

    /** Rows are 80 px high: row r is touched at y = 40 + 80 r. */
    static float row(int r) {
        return 40 + 80 * r;
    }

    /**
     * A split at x 100 cuts 0..300 into 0..100 and 100..300, and an erase at 200 removes the piece
     * under it, 100..300.
     */
    @Test
    public void editingModeShowsTheToolsThatSplitAndEraseAClip() throws Exception {
        AEHome home = start("song");
        SingleTrack track = track(home, 0);
        assertEquals(View.GONE, home.findViewById(R.id.edit_layout).getVisibility());
        tool(home, R.id.editor_split);
        assertEquals(View.VISIBLE, home.findViewById(R.id.edit_layout).getVisibility());
        Driver.tap(waves(home), 100, row(0));
        assertEquals("0..100 100..300", spans(track));
        // A second tool turns the first off.
        tap(home.findViewById(R.id.editor_erase));
        Driver.tap(waves(home), 200, row(0));
        assertEquals("0..100", spans(track));
        // A tap below the last row touches nothing.
        Driver.tap(waves(home), 50, row(1));
        assertEquals("0..100", spans(track));
        // Leaving editing mode hides the tools and turns them off.
        home.findViewById(R.id.edit_btn_switch).performClick();
        Driver.idle();
        assertEquals(View.GONE, home.findViewById(R.id.edit_layout).getVisibility());
        Driver.tap(waves(home), 50, row(0));
        assertEquals("0..100", spans(track));
    }

    /**
     * Dragging on row 0 from 100 to 160 shifts the clip by 60, to 60..360.
     */
    @Test
    public void moveDragsAClipAlongItsTrackAndToTheNextTrack() throws Exception {
        AEHome home = start("song", "drums", "voice");
        tool(home, R.id.editor_move);
        Driver.drag(waves(home), 100, row(0), 160, row(0));
        assertEquals("60..360", spans(track(home, 0)));
        // Half a row down from the stereo drums to the mono voice track is refused.
        Driver.drag(waves(home), 50, row(1), 50, row(2));
        assertEquals("Can't move clip from Stereo to Mono", ShadowToast.getTextOfLatestToast());
        assertEquals("0..150", spans(track(home, 1)));
        assertEquals("0..150", spans(track(home, 2)));
        // Up into the stereo song track: the drums join it as a second clip.
        Driver.drag(waves(home), 50, row(1), 50, row(0));
        // The drums leave track 1 empty, keep their start at 0 in the song track, and become its
        // second subtrack.
        assertEquals("", spans(track(home, 1)));
        assertEquals("60..360 0..150", spans(track(home, 0)));
        assertEquals(2, track(home, 0).subTracks.size());
    }

    /**
     * Undo and redo restore both moves within one track and moves across tracks, including the
     * emptied source track; a new edit after an undo clears the redo.
     */
    @Test
    public void undoAndRedoStepThroughTheEdits() throws Exception {
        AEHome home = start("song", "drums");
        tool(home, R.id.editor_move);
        Driver.drag(waves(home), 100, row(0), 160, row(0));
        tap(home.findViewById(R.id.editor_undo));
        assertEquals("0..300", spans(track(home, 0)));
        tap(home.findViewById(R.id.editor_redo));
        assertEquals("60..360", spans(track(home, 0)));
        Driver.drag(waves(home), 50, row(1), 50, row(0));
        assertEquals("60..360 0..150", spans(track(home, 0)));
        tap(home.findViewById(R.id.editor_undo));
        assertEquals("60..360", spans(track(home, 0)));
        assertEquals("0..150", spans(track(home, 1)));
        tap(home.findViewById(R.id.editor_redo));
        assertEquals("60..360 0..150", spans(track(home, 0)));
        assertEquals("", spans(track(home, 1)));
        // Tapping split while move is on switches tools.
        tap(home.findViewById(R.id.editor_split));
        Driver.tap(waves(home), 300, row(0));
        assertEquals("60..300 300..360 0..150", spans(track(home, 0)));
        tap(home.findViewById(R.id.editor_undo));
        assertEquals("60..360 0..150", spans(track(home, 0)));
        // Nothing to redo after a new edit.
        Driver.tap(waves(home), 200, row(0));
        tap(home.findViewById(R.id.editor_redo));
        // Redo did nothing: the split at 200 stands and the undone split at 300 stays gone.
        assertEquals("60..200 200..360 0..150", spans(track(home, 0)));
    }

    /**
     * A drag from 150 back to 50 selects 50..150, and cutting it from 0..300 leaves 0..50 and
     * 150..300.
     */
    @Test
    public void aRangeIsCutAndPastedAtThePlayhead() throws Exception {
        AEHome home = start("song");
        tool(home, R.id.editor_range);
        Driver.drag(waves(home), 150, row(0), 50, row(0));
        tap(home.findViewById(R.id.editor_cut));
        assertEquals("0..50 150..300", spans(track(home, 0)));
        // The paste lands at the playhead, 0 here, as a third piece 100 units long.
        tap(home.findViewById(R.id.editor_paste));
        assertEquals("0..50 150..300 0..100", spans(track(home, 0)));
        WaveEditorView.Piece pasted = track(home, 0).subTracks.get(0).pieces.get(2);
        // The pasted piece plays the source from 50 to 150, the range that was cut.
        assertEquals(50, pasted.clipStart);
        assertEquals(150, pasted.clipEnd);
    }

    @Test
    public void automationPointsAddAndSplitGainSegments() throws Exception {
        AEHome home = start("song");
        SingleTrack track = track(home, 0);
        tool(home, R.id.editor_automate);
        Driver.drag(waves(home), 10, row(0) + 20, 200, row(0) - 20);
        ArrayList<WaveEditorView.LevelSegment> points = track.waveView.getLevelPoints();
        assertEquals(1, points.size());
        assertEquals("[0, 80, 200, 20]", Arrays.toString(points.get(0).toArray()));
        tap(home.findViewById(R.id.editor_undo));
        assertEquals(0, track.waveView.getLevelPoints().size());
        tap(home.findViewById(R.id.editor_redo));
        assertEquals(1, track.waveView.getLevelPoints().size());
        // A touch inside the segment splits it at the touch.
        Driver.drag(waves(home), 100, row(0), 100, row(0) - 30);
        points = track.waveView.getLevelPoints();
        assertEquals(2, points.size());
        assertEquals("[0, 80, 100, 10]", Arrays.toString(points.get(0).toArray()));
        assertEquals("[100, 10, 200, 20]", Arrays.toString(points.get(1).toArray()));
    }

    @Test
    public void aClipIsCopiedAndPastedThroughTheLongPressMenu() throws Exception {
        // Stereo song in row 0 and mono voice in rows 1 and 2.
        AEHome home = start("song", "voice", "voice");
        Driver.menu(waves(home), 100, row(1), "Copy Clip");
        Driver.menu(waves(home), 100, row(2), "Paste Clip");
        // The copied voice clip appears in row 2's track as a second 0..150 piece.
        assertEquals("0..150 0..150", spans(track(home, 2)));
        Driver.menu(waves(home), 100, row(0), "Paste Clip");
        assertEquals("Can't copy clip from Mono to Stereo", ShadowToast.getTextOfLatestToast());
        // The refused paste leaves the song track unchanged.
        assertEquals("0..300", spans(track(home, 0)));
    }

    @Test
    public void zoomButtonsScaleTheClips() throws Exception {
        AEHome home = start("song");
        // At zoom 1.1 the screen x 111 is the time 100.
        tool(home, R.id.editor_zoom_in);
        tap(home.findViewById(R.id.editor_split));
        Driver.tap(waves(home), 111, row(0));
        assertEquals("0..100 100..300", spans(track(home, 0)));
        // At zoom 1 / 1.1 the screen x 101 is the time 111.
        tap(home.findViewById(R.id.editor_zoom_out));
        tap(home.findViewById(R.id.editor_zoom_out));
        // 101 × 1.1 is 111.1, which lands on time 111.
        Driver.tap(waves(home), 101, row(0));
        assertEquals("0..100 100..111 111..300", spans(track(home, 0)));
    }

    @Test
    public void aPinchZoomsAroundTheFingers() throws Exception {
        AEHome home = start("song");
        // The span grows from 375 (where the gesture starts) to 600: zoom 1.6; the time under
        // the fingers' centre, 487.5, moves with the centre to 600, so the view starts at 112.5.
        pinch(waves(home), 300, 600, 900, row(0));
        // The offset is in time units, measured at the new zoom.
        assertEquals(112.5, waves(home).getXOffset(), 0.01);
        tool(home, R.id.editor_split);
        // Screen x 104 at zoom 1.6 from offset 112.5 is 112.5 + 104 / 1.6 = 177.5, which the split
        // stores as 177.
        Driver.tap(waves(home), 104, row(0));
        assertEquals("0..177 177..300", spans(track(home, 0)));
    }

    @Test
    public void scrollingMovesTheClipsAndStopScrollsBack() throws Exception {
        AEHome home = start("song", "voice");
        // With no tool on, dragging left by 100 scrolls the view, so screen x 50 becomes time 150.
        Driver.drag(waves(home), 500, row(0), 400, row(0));
        tool(home, R.id.editor_split);
        Driver.tap(waves(home), 50, row(0));
        assertEquals("0..150 150..300", spans(track(home, 0)));
        // Stop returns the view to the start, so x 100 is time 100 again and splits the 0..150
        // piece into 0..100 and 100..150.
        home.findViewById(R.id.stop_btn).performClick();
        Driver.idle();
        Driver.tap(waves(home), 100, row(0));
        assertEquals("150..300 0..100 100..150", spans(track(home, 0)));
        // Scrolling up by a row puts the voice track's row at the top.
        tap(home.findViewById(R.id.editor_split));
        // Row 1's control y before the scroll, kept to measure the vertical move.
        float y = track(home, 1).controlView.getY();
        // An upward drag of 80 px, exactly one row, made with no tool active.
        Driver.drag(waves(home), 300, 300, 300, 220);
        assertEquals(y - 80, track(home, 1).controlView.getY(), 0.1);
        tool(home, R.id.editor_split);
        // The voice track is now at row 0, and x 75 splits its 0..150 clip.
        Driver.tap(waves(home), 75, row(0));
        assertEquals("0..75 75..150", spans(track(home, 1)));
    }

    /**
     * Each processing step replaces the clip under the touch with a new clip file, added as a new
     * subtrack at the same place on the timeline; saving a project moves the clips into its
     * folder.
     */
    @Test
    public void fadePitchAndStretchReplaceTheClipAtItsPlaceInAndOutOfAProject() throws Exception {
        AEHome home = start("song");
        SingleTrack track = track(home, 0);
        tool(home, R.id.editor_split);
        Driver.tap(waves(home), 100, row(0));
        Driver.tap(waves(home), 200, row(0));
        // Tapping split again turns it off before the long presses.
        tap(home.findViewById(R.id.editor_split));
        Driver.menu(waves(home), 150, row(0), "Fade In/Out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.fadein_checkbox)).setChecked(true);
        // an empty length is refused and the dialog stays
        ((EditText) dialog.findViewById(R.id.fadein_input)).setText("");
        dialog.findViewById(R.id.fade_apply).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.fadein_input)).setText("200");
        ((EditText) dialog.findViewById(R.id.fadeout_input)).setText("0");
        dialog.findViewById(R.id.fade_apply).performClick();
        // The fade replaces the middle piece, 100..200, and its new clip is the second subtrack,
        // so spans list it last.
        processed(track, 2);
        assertEquals("0..100 200..300 100..200", spans(track));
        // While no project is saved, processed clips are written to the shared clips folder.
        assertEquals(ProjectManager.clipsPath, new File(track.subTracks.get(1).name).getParent());

        Driver.menu(waves(home), 250, row(0), "Pitch Shift");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.pitch_semi_seek)).setProgress(19);
        assertEquals("7", ((TextView) dialog.findViewById(R.id.semitone_indicator)).getText().toString());
        dialog.findViewById(R.id.pitch_apply).performClick();
        processed(track, 3);
        // Pitch shift keeps the length, so the 200..300 piece comes back in the same place, now in
        // the third subtrack.
        assertEquals("0..100 100..200 200..300", spans(track));

        Driver.menu(waves(home), 50, row(0), "Time Stretch");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.stretch_rate)).setText("");
        dialog.findViewById(R.id.stretch_apply).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.stretch_rate)).setText("2");
        dialog.findViewById(R.id.stretch_apply).performClick();
        processed(track, 4);
        // A rate of 2 doubles the first piece from 100 units to 200, and it still starts at 0.
        assertEquals("100..200 200..300 0..200", spans(track));

        // Saved as a project, the clips move to its folder; a new one is made there.
        home.findViewById(R.id.save_project).performClick();
        Driver.idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.projectDialogEditText)).setText("demo");
        dialog.findViewById(R.id.projectSave).performClick();
        // Saving reloads the project as one track with four subtracks, so the test waits for that
        // state.
        Driver.waitFor(() -> home.tracks.tracks.size() == 1 && track(home, 0).subTracks.size() == 4);
        // The track is read again after the reload instead of reusing the earlier reference.
        final SingleTrack saved = track(home, 0);
        Driver.menu(waves(home), 250, row(0), "Time Stretch");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.stretch_rate)).setText("0.5");
        dialog.findViewById(R.id.stretch_apply).performClick();
        processed(saved, 5);
        // A rate of 0.5 halves the 200..300 piece to 200..250.
        assertEquals("100..200 0..200 200..250", spans(saved));
        File clip = new File(saved.subTracks.get(4).name);
        assertEquals(new File(ProjectManager.projectsPath, "demo"), clip.getParentFile());
        // A clip made inside a project is stored in the project's folder and named with the
        // project's name as prefix.
        assertTrue(clip.getName().startsWith("demo-clip-"));
    }

    /** Waits until the processed clip has joined the track. */
    static void processed(final SingleTrack track, final int clips) throws Exception {
        // The new clip arrives asynchronously, so the test polls until the subtrack count reaches
        // clips.
        Driver.waitFor(() -> track.subTracks.size() == clips);
    }
}
