/*
 * Robolectric tests that drive the AEHome activity through its own widgets and dialogs, checking
 * how tracks are imported, limited, controlled, moved, removed, recorded into and played. Each
 * test starts the activity with Launcher.start, writes audio files under external storage or
 * ProjectManager's folders, and then clicks buttons and picker rows through the helpers here. The
 * helpers idle the main looper after each step, so dialogs and posted work settle before the next
 * call. Imports and recordings finish in the background, so tests wait on a condition with
 * Driver.waitFor before reading home.tracks. Clips are written at 150 units per second, the scale
 * that pieces, timeline taps and the playhead are checked against.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.audioelements.UI.TimeLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    /** The device's media store: row 7 is the file /sdcard/Music/lib.wav, other rows are empty. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric.setupContentProvider creates the provider instance, not the
         * test; the test stores the song's path here before registering, and query hands it back.
         */
        static String data;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the last path segment is looked at, so any URI ending in 7 gives the row;
            // projection, selection and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if (uri.getLastPathSegment().equals("7")) {
                cursor.addRow(new Object[]{data});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            // Every URI is reported as audio/wav, whatever its id.
            return "audio/wav";
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives null, and delete and update report no rows
            // changed.
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File storage() {
        // Base of the files the explorer picker lists; tests create Music, a dot-folder and loose
        // files under it.
        return Environment.getExternalStorageDirectory();
    }

    /** A clip as the engine writes it: base.aet (mono WAV) and base.aep (header 1, a pair per 1/150 s). */
    static File clip(File dir, String base, double seconds) throws IOException {
        // mkdirs comes first so the .aet and .aep can be created even when ProjectManager's folder
        // does not exist yet; when it does, the call simply returns false.
        dir.mkdirs();
        Driver.wav(new File(dir, base + ".aet"), seconds, 1);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, base + ".aep")))) {
            // DataOutputStream writes big-endian, so each int is byte-reversed to land
            // little-endian in the file; the header value 1 takes 4 bytes and each later pair 8.
            out.writeInt(Integer.reverseBytes(1));
            // The loop count sets the clip length in units: 2 s gives 300 pairs, 2404 bytes in
            // all, and a piece with clipEnd 300, as the project-clips test checks.
            for (int i = 0; i < seconds * 150; i++) {
                // Both values of every pair are 120, a constant level; the tests here depend only
                // on how many pairs there are.
                out.writeInt(Integer.reverseBytes(120));
                out.writeInt(Integer.reverseBytes(120));
            }
        }
        // The .aet path is returned, and the removal test checks whether that file still exists.
        return new File(dir, base + ".aet");
    }

    /** The rows of the open file picker, as FilePicker lists them. */
    static List<String> rows() {
        // Reads the latest dialog, so the picker must be the topmost dialog; folders appear with
        // "is dir" after their name and the first row is back1543.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The cast fails if the adapter holds anything other than strings.
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Clicks Add Track, then the chooser's button. */
    static void choose(AEHome home, int button) {
        // The first idle lets the chooser appear; the button is then looked up in the latest
        // dialog, so nothing else may open in between.
        home.findViewById(R.id.track_add_btn).performClick();
        Driver.idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The second idle lets the chosen picker or intent start before the caller goes on.
        Driver.idle();
    }

    /** Add Track, From project clips, then the rows to the clip: its track is in place at once. */
    static SingleTrack addClip(AEHome home, String... rows) {
        choose(home, R.id.projectfile_picker);
        for (String row : rows) {
            // Each pick opens a folder or, for the last row, the clip; callers pass back1543 first
            // to go up a level.
            Driver.pick(row);
        }
        // With no track added, this is get(-1) and throws, which is how a misspelt row name shows
        // up.
        return home.tracks.tracks.get(home.tracks.tracks.size() - 1);
    }

    /** Long-presses the wave row of a track and taps the menu item. */
    static void trackMenu(AEHome home, int row, String item) {
        // The y coordinate is the middle of the row: with wave_height h, row 2 gives 2.5h, so the
        // press never lands on the edge between two tracks.
        float y = home.getResources().getDimension(R.dimen.wave_height) * (row + 0.5f);
        Driver.menu(home.findViewById(R.id.track_holder), 5000, y, item);
    }

    /** Answers the Remove Track dialog with YES, after ticking "Delete created audio files too" or not. */
    static void confirmRemove(boolean deleteFiles) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked first, so a different latest dialog fails here instead of having
        // its checkbox ticked.
        assertEquals("Remove Track", shadowOf(dialog).getTitle().toString());
        // The first CheckBox in the dialog's view tree is taken as the delete option; setChecked,
        // unlike a click, sets the wanted state whatever the default.
        CheckBox box = Driver.all(dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0);
        box.setChecked(deleteFiles);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the removal and any file deletion finish before the caller asserts.
        Driver.idle();
    }

    static List<String> names(AEHome home) {
        List<String> names = new ArrayList<>();
        // Order follows home.tracks.tracks, so the list reflects moves as well as adds and
        // removals.
        for (SingleTrack track : home.tracks.tracks) {
            names.add(((TextView) track.controlView.findViewById(R.id.track_name_edit)).getText().toString());
        }
        return names;
    }

    static String time(AEHome home) {
        // The transport's time display, compared as a string such as 00:00:00.
        return ((TextView) home.findViewById(R.id.timetxtview)).getText().toString();
    }

    /** Runs the main looper with the clock for the given real time. */
    static void run(long millis) throws Exception {
        // The deadline is wall-clock time, so the looper keeps running until that many real
        // milliseconds have passed; end is final so the lambda can read it.
        final long end = System.currentTimeMillis() + millis;
        Driver.waitFor(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void explorerListsFoldersAndAudioAndImportsTheChosenFileWithItsRows() throws Exception {
        final AEHome home = Launcher.start();
        File music = new File(storage(), "Music");
        music.mkdirs();
        // A dot-folder, which the picker must leave out of its rows.
        new File(storage(), ".hidden").mkdirs();
        Driver.wav(new File(music, "tune.wav"), 1, 1);
        // A non-audio file; once Music is opened, the row check shows it is not listed.
        new File(music, "notes.txt").createNewFile();
        choose(home, R.id.explorer_picker);
        List<String> top = rows();
        assertEquals("back1543", top.get(0));
        assertTrue(top.contains("Musicis dir"));
        assertFalse(top.contains(".hiddenis dir"));
        Driver.pick("Music");
        // Only the back row and the WAV remain, and the WAV is shown without its extension.
        assertEquals(Arrays.asList("back1543", "tune"), rows());
        Driver.pick("tune");
        // A track counts as imported only once it has a sub-track and the progress value is back
        // to 0.
        Driver.waitFor(() -> home.tracks.tracks.size() == 1 && !home.tracks.tracks.get(0).subTracks.isEmpty()
                && home.tracks.progressValue == 0);
        SingleTrack track = home.tracks.tracks.get(0);
        // the waveform: one piece of 1 s (150 units) with the peaks of the tone
        assertEquals(new File(ProjectManager.samplesPath, "tune").getPath(), track.subTracks.get(0).name);
        assertEquals(150, track.subTracks.get(0).pieces.get(0).clipEnd);
        // Index 75 is halfway through the 150-unit second, so it falls inside the tone.
        assertTrue(track.subTracks.get(0).peakBuffer[75] > 0);
        assertEquals(SingleTrack.ChannelMode.MONO, track.channelMode);
        // its control row, mixer row, Addon row and effect rack
        assertEquals(home.findViewById(R.id.track_control), track.controlView.getParent());
        assertEquals(Arrays.asList("tune"), names(home));
        RecyclerView mixer = home.findViewById(R.id.mixer_lay);
        // Two items for one track: the item at index 0 does not belong to a track, which is why
        // the track's id sits at index 1 in both lists.
        assertEquals(2, mixer.getAdapter().getItemCount());
        assertEquals(track.trackId, home.tracks.mixerItems.get(1).trackId);
        RecyclerView addon = home.findViewById(R.id.plugin_lay);
        assertEquals(2, addon.getAdapter().getItemCount());
        assertEquals(track.trackId, home.tracks.pluginPanel.items.get(1).trackId);
        // The newest effect rack belongs to the track and is shown.
        assertEquals(track.trackId, home.effectTracks.get(home.effectTracks.size() - 1).trackId);
        assertEquals(View.VISIBLE, home.effectTracks.get(home.effectTracks.size() - 1).getVisibility());
    }

    @Test
    public void musicLibraryResultIsResolvedAndImportedOrRefusedWithAToast() throws Exception {
        final AEHome home = Launcher.start();
        new File(storage(), "Music").mkdirs();
        // The last argument is 2 here, against 1 everywhere else, and this track is later expected
        // in STEREO mode.
        File song = Driver.wav(new File(storage(), "Music/lib.wav"), 1, 2);
        MediaStoreProvider.data = song.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        choose(home, R.id.music_database);
        // The Music library button starts a chooser for a result; each answer below is sent
        // against this same request intent.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Intent target = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("audio/*", target.getType());
        // nothing found: the toast, no track
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/8")));
        // Id 8 gives an empty cursor, so no path can be resolved.
        Driver.idle();
        assertEquals("Unable to import File. \nTry other explorer", ShadowToast.getTextOfLatestToast());
        assertEquals(0, home.tracks.tracks.size());
        // documents of the Downloads and media providers that have no path: the same toast
        for (String document : new String[]{"com.android.providers.downloads.documents/document/msf%3A12",
                "com.android.providers.media.documents/document/document%3A12"}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            // The authority is the text before the first slash, for example
            // com.android.providers.downloads.documents; it is registered for the documents
            // provider intent so the package manager reports a documents provider with that
            // authority.
            provider.providerInfo.authority = document.substring(0, document.indexOf('/'));
            shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
            // Clears earlier toasts so the assertion sees the one raised by this result.
            ShadowToast.reset();
            shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + document)));
            Driver.idle();
            assertEquals("Unable to import File. \nTry other explorer", ShadowToast.getTextOfLatestToast());
        }
        // the chosen song
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        // Id 7 resolves through the provider's _data row to Music/lib.wav, which is imported as
        // lib in Samples.
        Driver.waitFor(() -> home.tracks.tracks.size() == 1 && !home.tracks.tracks.get(0).subTracks.isEmpty()
                && home.tracks.progressValue == 0);
        assertEquals(new File(ProjectManager.samplesPath, "lib").getPath(), home.tracks.tracks.get(0).subTracks.get(0).name);
        assertEquals(SingleTrack.ChannelMode.STEREO, home.tracks.tracks.get(0).channelMode);
    }

    @Test
    public void projectClipsPickerListsClipsAndAddsTheClipAsATrack() throws Exception {
        AEHome home = Launcher.start();
        // A 2 s clip, 300 units, in a project folder named demo.
        clip(new File(ProjectManager.projectsPath, "demo"), "demo-clip-3-1", 2);
        // A plain .wav in the project folder; the next row check shows the picker leaves it out.
        new File(ProjectManager.projectsPath, "demo/demo.wav").createNewFile();
        choose(home, R.id.projectfile_picker);
        assertTrue(rows().contains("demois dir"));
        Driver.pick("demo");
        assertEquals(Arrays.asList("back1543", "demo-clip-3-1"), rows());
        Driver.pick("demo-clip-3-1");
        // No wait is needed: picking a project clip adds the track straight away.
        assertEquals(1, home.tracks.tracks.size());
        SingleTrack track = home.tracks.tracks.get(0);
        assertEquals(new File(ProjectManager.projectsPath, "demo/demo-clip-3-1").getPath(), track.subTracks.get(0).name);
        assertEquals(300, track.subTracks.get(0).pieces.get(0).clipEnd);
        assertEquals(Arrays.asList("demo-clip-3-1"), names(home));
        assertEquals(2, home.tracks.mixerItems.size());
        assertEquals(track.trackId, home.effectTracks.get(home.effectTracks.size() - 1).trackId);
    }

    @Test
    public void unsupportedFilesGiveTheirToastsAndNoTrack() throws Exception {
        final AEHome home = Launcher.start();
        new File(storage(), "take.ogg").createNewFile();
        // There is no dot before wav, so the picker does not list this file.
        new File(storage(), "takewav").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(storage(), "fake.mp3"))) {
            out.write("ID3 not a wav".getBytes());
        }
        choose(home, R.id.explorer_picker);
        assertFalse(rows().contains("takewav"));
        // take.ogg is listed as take, and picking it raises the load-failure toast at once.
        Driver.pick("take");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not able to load audio file"));
        choose(home, R.id.explorer_picker);
        Driver.pick("fake");
        // fake.mp3 is listed and its import starts, but it is refused in the background, so the
        // test waits for the toast.
        Driver.waitFor(() -> "File not supported".equals(ShadowToast.getTextOfLatestToast()));
        // the loading dialog's task ends too, so later progress dialogs run
        Object loading = home.tracks.progressTask;
        // The test waits for the FINISHED status as well as the toast; the reference is taken
        // before the wait so the lambda can read it.
        Driver.waitFor(() -> ((AsyncTask<?, ?, ?>) loading).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, home.tracks.tracks.size());
        // A refused import leaves no .aet behind in Samples.
        assertFalse(new File(ProjectManager.samplesPath, "fake.aet").exists());
    }

    @Test
    public void theFiftyFirstTrackGivesTheTrackLimitDialog() throws Exception {
        AEHome home = Launcher.start();
        // A short 0.2 s clip keeps fifty imports quick.
        clip(new File(ProjectManager.projectsPath), "loop", 0.2);
        for (int i = 0; i < 50; i++) {
            addClip(home, "loop");
        }
        assertEquals(50, home.tracks.tracks.size());
        // With 50 tracks, Add Track opens the limit dialog instead of the chooser, so choose is
        // not used here.
        home.findViewById(R.id.track_add_btn).performClick();
        Driver.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maximum Track Reached", shadowOf(dialog).getTitle().toString());
        // The message must state the limit of 50.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("50"));
        assertEquals(50, home.tracks.tracks.size());
    }

    /** Exports the mix as WAV from the Project tab and returns its loudest sample. */
    static int exportPeak(final AEHome home, String title) throws Exception {
        home.findViewById(R.id.export_project).performClick();
        Driver.idle();
        // The export dialog is taken as the latest dialog right after the click.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.export_title_name)).setText(title);
        ((android.widget.RadioButton) dialog.findViewById(R.id.wav_export)).setChecked(true);
        dialog.findViewById(R.id.export_button).performClick();
        // Export counts as done when a different dialog holding export_complete_location appears;
        // the comparison keeps the wait from passing on the export dialog itself.
        Driver.waitFor(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.export_complete_location) != null);
        String path = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.export_complete_location)).getText().toString();
        byte[] wav = java.nio.file.Files.readAllBytes(new File(path).toPath());
        int peak = 0;
        // Starts after the 44-byte WAV header and reads 16-bit samples; the i + 1 < length test
        // skips a lone trailing byte.
        for (int i = 44; i + 1 < wav.length; i += 2) {
            // Masking keeps the low byte unsigned, and the cast to short restores the sign: bytes
            // 0x00, 0x80 give -32768, and its absolute value 32768 fits because abs works on the
            // promoted int.
            peak = Math.max(peak, Math.abs((short) ((wav[i] & 255) | wav[i + 1] << 8)));
        }
        // The completion dialog is dismissed so the next export starts with a fresh latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return peak;
    }

    @Test
    public void trackControlsSelectMuteSoloFxGainAndArm() throws Exception {
        AEHome home = Launcher.start();
        clip(new File(ProjectManager.projectsPath), "a", 1);
        SingleTrack first = addClip(home, "a");
        // Both tracks hold the same 1 s clip.
        SingleTrack second = addClip(home, "a");
        // select by name: the row's border lights up
        second.controlView.findViewById(R.id.track_name_edit).performClick();
        Driver.idle();
        View border = second.controlView.findViewById(R.id.controller_border);
        // The border is drawn into a bitmap so its colour can be read back; once the track is
        // selected, the left edge pixel at mid height is cyan.
        Bitmap picture = Bitmap.createBitmap(border.getWidth(), border.getHeight(), Bitmap.Config.ARGB_8888);
        border.draw(new Canvas(picture));
        assertEquals(Color.CYAN, picture.getPixel(0, border.getHeight() / 2));
        // both muted: a silent mix; then solo on the first: the other is muted, the first not
        first.controlView.muteButton.performClick();
        second.controlView.muteButton.performClick();
        assertTrue(first.controlView.muteButton.getButtonState());
        // With both tracks muted, every sample of the export is zero.
        assertEquals(0, exportPeak(home, "muted"));
        first.controlView.soloButton.performClick();
        // Solo on the first track clears its mute and mutes the other; the export then carries the
        // tone, with a peak above 10000.
        assertFalse(first.controlView.muteButton.getButtonState());
        assertTrue(second.controlView.muteButton.getButtonState());
        assertTrue(exportPeak(home, "solo") > 10000);
        // A second solo press lifts the solo and unmutes the other track.
        first.controlView.soloButton.performClick();
        assertFalse(second.controlView.muteButton.getButtonState());
        first.controlView.fxButton.performClick();
        assertTrue(first.controlView.fxButton.getButtonState());
        // gain auto in the track menu: starts on, and shows the last choice
        first.controlView.findViewById(R.id.track_con_menu).performClick();
        Driver.idle();
        // The first CheckBox in the track menu dialog is gain auto.
        CheckBox gain = Driver.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0);
        assertTrue(gain.isChecked());
        gain.performClick();
        // Confirming with the positive button keeps the unticked state, which the reopened menu
        // shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.controlView.findViewById(R.id.track_con_menu).performClick();
        Driver.idle();
        assertFalse(Driver.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0).isChecked());
        // record arm: one armed mono track at a time
        assertEquals(View.VISIBLE, first.controlView.recordButton.getVisibility());
        first.controlView.recordButton.performClick();
        assertTrue(first.recordArmed);
        // Arming the second track disarms the first, both in the track and in its button's state.
        second.controlView.recordButton.performClick();
        assertTrue(second.recordArmed);
        assertFalse(first.recordArmed);
        assertFalse(first.controlView.recordButton.getButtonState());
        // Pressing an armed button again disarms it.
        second.controlView.recordButton.performClick();
        assertFalse(second.recordArmed);
    }

    @Test
    public void trackMenuMovesTracksAndRemovesThemWithOrWithoutTheirUnusedFiles() throws Exception {
        AEHome home = Launcher.start();
        File shared = clip(new File(ProjectManager.clipsPath), "clip-4-1", 1);
        File alone = clip(new File(ProjectManager.clipsPath), "clip-5-2", 1);
        // shared is used by two tracks, alone by one, and imported sits in Samples.
        File imported = clip(new File(ProjectManager.samplesPath), "song", 1);
        // from the project folder up to Samples and its Clips
        addClip(home, "back1543", "Samplesis dir", "Clipsis dir", "clip-4-1");
        addClip(home, "back1543", "Samplesis dir", "Clipsis dir", "clip-5-2");
        addClip(home, "back1543", "Samplesis dir", "Clipsis dir", "clip-4-1");
        addClip(home, "back1543", "Samplesis dir", "song");
        assertEquals(Arrays.asList("clip-4-1", "clip-5-2", "clip-4-1", "song"), names(home));
        SingleTrack moved = home.tracks.tracks.get(1);
        // Move Track Up on row 1 swaps it with row 0 and puts its control row at y 0.
        trackMenu(home, 1, "Move Track Up");
        assertEquals(moved, home.tracks.tracks.get(0));
        assertEquals(0f, moved.controlView.getY(), 0);
        trackMenu(home, 0, "Move Track Down");
        // Two moves down take it from index 0 to index 2, so its control row sits at 2 ×
        // wave_height.
        trackMenu(home, 1, "Move Track Down");
        assertEquals(Arrays.asList("clip-4-1", "clip-4-1", "clip-5-2", "song"), names(home));
        float rowHeight = home.getResources().getDimension(R.dimen.wave_height);
        assertEquals(2 * rowHeight, moved.controlView.getY(), 0);
        // without deleting: the files stay
        trackMenu(home, 2, "Remove Track");
        confirmRemove(false);
        assertEquals(Arrays.asList("clip-4-1", "clip-4-1", "song"), names(home));
        assertTrue(alone.exists());
        // Four mixer items: the three remaining tracks plus the one that is not a track's.
        assertEquals(4, home.tracks.mixerItems.size());
        // deleting: a clip still used by another track stays, then goes with the last one
        trackMenu(home, 1, "Remove Track");
        // Removing one of the two clip-4-1 tracks with deletion keeps the file, because the other
        // track still uses it.
        confirmRemove(true);
        assertTrue(shared.exists());
        trackMenu(home, 0, "Remove Track");
        // The last track using clip-4-1 is removed, so its .aet and .aep both go.
        confirmRemove(true);
        assertFalse(shared.exists());
        assertFalse(new File(ProjectManager.clipsPath, "clip-4-1.aep").exists());
        // an import in Samples is never deleted
        trackMenu(home, 0, "Remove Track");
        confirmRemove(true);
        assertTrue(imported.exists());
        // With every track gone, one mixer item and one effect rack remain.
        assertEquals(0, home.tracks.tracks.size());
        assertEquals(1, home.tracks.mixerItems.size());
        assertEquals(1, home.effectTracks.size());
    }

    /** Record, run, record again: waits until the recording is in its track. */
    static void record(AEHome home, final SingleTrack[] into) throws Exception {
        // The first press starts recording; when no track is armed, a new track appears.
        home.findViewById(R.id.rec_btn).performClick();
        run(700);
        // The track is looked up after 700 ms so a newly created track exists; a track passed in
        // is kept, and into carries the choice back to the caller.
        final SingleTrack track = into[0] != null ? into[0] : home.tracks.tracks.get(home.tracks.tracks.size() - 1);
        into[0] = track;
        // The second press stops recording; the wait ends once the newest sub-track has a
        // non-blank name.
        home.findViewById(R.id.rec_btn).performClick();
        Driver.waitFor(() -> !track.subTracks.get(track.subTracks.size() - 1).name.trim().isEmpty());
        // The extra 300 ms lets later work settle before the caller asserts.
        run(300);
    }

    @Test
    public void recordingGoesIntoANewTrackOrTheArmedOneInItsPlace() throws Exception {
        // Written with commit, which saves before returning, so the values are in place before the
        // activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("aecommonpref", Context.MODE_PRIVATE)
                .edit().putBoolean("latency_check_done", true).putInt("latency_ms", 10).commit();
        AEHome home = Launcher.start();
        // start at 1 s: a tap on the timeline
        View timeLine = home.findViewById(R.id.time_line);
        // At 150 units per second, x 150 is 1 s on the timeline.
        Driver.tap(timeLine, 150, 10);
        // Play with no tracks is refused, and leaves the transport to the recording
        home.findViewById(R.id.play_btn).performClick();
        assertFalse(MediaController.playing);
        SingleTrack[] into = {null};
        record(home, into);
        SingleTrack track = into[0];
        assertEquals(Arrays.asList("Track-1"), names(home));
        assertEquals(1, track.subTracks.size());
        // Outside a saved project, the recording goes to ProjectManager.recordedPath.
        String recorded = new File(ProjectManager.recordedPath, "AUD-01-1").getPath();
        assertEquals(recorded, track.subTracks.get(0).name);
        assertTrue(new File(recorded + ".aet").exists());
        assertTrue(new File(recorded + ".aep").exists());
        WaveEditorViewPiece piece = new WaveEditorViewPiece(track.subTracks.get(0).pieces.get(0));
        // The piece starts at 150, where the 1 s tap put the playhead.
        assertEquals(150, piece.start);
        // About 700 ms was recorded; more than 60 units means over 0.4 s was kept.
        assertTrue(piece.length > 60);
        assertFalse(MediaController.playing);
        // saved as a project, then armed: the next recording joins Track-1, prefixed in the folder
        home.findViewById(R.id.save_project).performClick();
        Driver.idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.projectDialogEditText)).setText("gig");
        save.findViewById(R.id.projectSave).performClick();
        Driver.idle();
        // The track is read again after saving and then armed through its record button.
        track = into[0] = home.tracks.tracks.get(0);
        track.controlView.recordButton.performClick();
        record(home, into);
        assertEquals(1, home.tracks.tracks.size());
        assertEquals(2, track.subTracks.size());
        // After saving as gig, the recording goes into the project's folder with the gig- prefix.
        String inProject = new File(ProjectManager.projectsPath, "gig/gig-AUD-02-2").getPath();
        assertEquals(inProject, track.subTracks.get(1).name);
        assertTrue(new File(inProject + ".aep").exists());
        // nothing armed now: a new Track-2
        record(home, new SingleTrack[]{null});
        assertEquals(2, home.tracks.tracks.size());
        assertEquals("Track-2", names(home).get(1));
    }

    /** Where a piece sits: from timelineStart, timelineEnd - timelineStart units long. */
    static class WaveEditorViewPiece {
        /**
         * For example, timelineStart 150 and timelineEnd 255 give start 150 and length 105.
         */
        final int start, length;

        WaveEditorViewPiece(com.velnorel.audioelements.UI.WaveEditorView.Piece piece) {
            start = piece.timelineStart;
            length = piece.timelineEnd - piece.timelineStart;
        }
    }

    @Test
    public void transportPlaysPausesStopsRestartsAndSeeks() throws Exception {
        AEHome home = Launcher.start();
        clip(new File(ProjectManager.projectsPath), "a", 3);
        // A 3 s clip, so playback lasts through all the checks.
        addClip(home, "a");
        View pointer = home.findViewById(R.id.time_pointer);
        home.findViewById(R.id.play_btn).performClick();
        run(600);
        assertTrue(MediaController.playing);
        assertTrue(pointer.getX() > 0);
        assertNotEquals("00:00:00", time(home));
        home.findViewById(R.id.play_btn).performClick();
        Driver.idle();
        assertFalse(MediaController.playing);
        run(200);
        // Read 200 ms after the pause so it has settled; 300 ms later the pointer and the time
        // must be unchanged.
        float paused = pointer.getX();
        String pausedTime = time(home);
        run(300);
        assertEquals(paused, pointer.getX(), 0);
        assertEquals(pausedTime, time(home));
        // restart while playing: back to 0 and on
        home.findViewById(R.id.play_btn).performClick();
        run(400);
        home.findViewById(R.id.repeat_btn).performClick();
        Driver.idle();
        // The playhead is under 20 units, about 133 ms, right after the jump, and past 20 again
        // 300 ms later.
        assertTrue(home.tracks.playheadTime < 20);
        run(300);
        assertTrue(home.tracks.playheadTime > 20);
        home.findViewById(R.id.stop_btn).performClick();
        run(200);
        assertFalse(MediaController.playing);
        // Stop returns both the time and the pointer to 0.
        assertEquals("00:00:00", time(home));
        assertEquals(0f, pointer.getX(), 0);
        // a tap at 2 s seeks there
        View timeLine = home.findViewById(R.id.time_line);
        // x 300 is 2 s, and the pointer's x equals the unit value.
        Driver.tap(timeLine, 300, 10);
        assertEquals(300f, pointer.getX(), 0);
        // the head stays centred over the bar when it is drawn
        View head = home.findViewById(R.id.time_pointer_header);
        float centred = head.getX();
        // Drawing the head must not move it.
        head.draw(new Canvas(Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(centred, head.getX(), 0);
        home.findViewById(R.id.play_btn).performClick();
        run(300);
        // Playing from 2 s for 300 ms gives a time that starts with 00:02:.
        assertTrue(time(home).startsWith("00:02:"));
    }

    @Test
    public void loopJumpsBackToTheRangeAndGridButtonShowsTheGrid() throws Exception {
        AEHome home = Launcher.start();
        clip(new File(ProjectManager.projectsPath), "a", 5);
        addClip(home, "a");
        // drag the range's end marker to 1 s
        TimeLine timeLine = home.findViewById(R.id.time_line);
        // The touch lands 5 units inside the end marker so the press grabs it.
        float end = timeLine.rangeEnd - 5;
        Driver.touch(timeLine, MotionEvent.ACTION_DOWN, end, 10);
        // Moves in 50-unit steps, then makes one move and lifts exactly at 150 so the end lands on
        // 1 s.
        for (float x = end; x > 150; x -= 50) {
            Driver.touch(timeLine, MotionEvent.ACTION_MOVE, x, 10);
        }
        Driver.touch(timeLine, MotionEvent.ACTION_MOVE, 150, 10);
        Driver.touch(timeLine, MotionEvent.ACTION_UP, 150, 10);
        Driver.idle();
        assertEquals(150, timeLine.rangeEnd);
        View loop = home.findViewById(R.id.looping_btn);
        Driver.tap(loop, 1, 1);
        home.findViewById(R.id.play_btn).performClick();
        // 2 s of play is 300 units, well past the end at 150; with looping the playhead must be
        // back inside the range, allowing 6 units.
        run(2000);
        assertTrue(MediaController.playing);
        assertTrue(home.tracks.playheadNormalized <= 150 + 6);
        home.findViewById(R.id.stop_btn).performClick();
        Driver.idle();
        // grid
        View grid = home.findViewById(R.id.grid_view);
        // The grid starts hidden, and each tap on the grid button toggles it.
        assertEquals(View.GONE, grid.getVisibility());
        View gridButton = home.findViewById(R.id.grid_btn);
        Driver.tap(gridButton, 1, 1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        Driver.tap(gridButton, 1, 1);
        assertEquals(View.GONE, grid.getVisibility());
    }
}
