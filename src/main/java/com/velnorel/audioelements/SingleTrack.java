package com.velnorel.audioelements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnorel.audioelements.UI.TrackController;
import com.velnorel.audioelements.UI.EditorPanel.EditType;
import com.velnorel.audioelements.UI.WaveCollectionFragment;
import com.velnorel.audioelements.UI.WaveEditorView;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleTrack implements TrackController.TrackControllerListener, WaveEditorView.EditListener, Cloneable {

    public static enum ChannelMode {
        MONO,
        STEREO
    }

    public ChannelMode channelMode;
    public boolean recordArmed = false;
    public ArrayList<SubTrack> subTracks = new ArrayList<SubTrack>();
    public int trackId;
    public boolean formatDetected = false; // channel format (mono/stereo) already detected
    public WaveEditorView waveView;
    public TrackController controlView;
    int viewIndex = -1;
    AtomicInteger idCounter = new AtomicInteger();
    boolean loaded = false;
    int nativeProgress = 0;
    private WaveCollectionFragment fragment;
    private int waveHeight;
    private FrameLayout container;
    private String title;

    private float yOffset;
    private TrackCallback callback;
    private Context context;

    /**
     * Creates a track with its wave editor view and its control pane.
     *
     * @param context          Caller context
     * @param fragment         The fragment instance that this track is added to
     * @param controlContainer A simple FrameLayout container to host track control pane
     * @param title            Title shown on the track control pane
     * @param trackId          Track id
     * @param mode             Initial channel mode of the track
     * @param dirty            Initial dirty flag of the wave editor view
     * @param zoom             Zoom handed to the wave editor view
     */
    public SingleTrack(Context context, WaveCollectionFragment fragment, FrameLayout controlContainer, String title, int trackId, ChannelMode mode, boolean dirty, float zoom) {
        this.context = context;
        this.trackId = trackId;
        this.fragment = fragment;
        container = controlContainer;
        this.title = title;
        channelMode = mode;

        waveHeight = (int) context.getResources().getDimension(R.dimen.wave_height);

        waveView = new WaveEditorView(context, fragment, this, trackId, fragment.getWidth(), fragment.getHeight(), waveHeight);
        waveView.setZoom(zoom);
        waveView.dirty = dirty;
        controlView = new TrackController(context, title, trackId, waveHeight);
        controlContainer.addView(controlView);
        controlView.setTrackControllerListner(this);

        // Sub-track ids start at 768 and rise by one per call. The atomic counter gives concurrent
        // callers distinct ids.
        idCounter.set(768); // first id handed out to sub-tracks
    }

    public int nextSubTrackId() {
        return idCounter.getAndIncrement();
    }

    /**
     * Finds sub-track with the given name.
     *
     * @param name Name of the sub-track to find
     */
    public SubTrack findSubTrack(String name) {
        Iterator<SubTrack> i = subTracks.iterator();
        while (i.hasNext()) {
            SubTrack subTr = i.next();
            // The match ignores case. The first match wins, and null is returned when there is
            // none.
            if (subTr.name.equalsIgnoreCase(name))
                return subTr;
        }
        return null;
    }

    /**
     * Adds a new sub track entry to this track object, loads the wave data and adds it to the wave editor view.
     *
     * @param name             Name of the file (without extension) that this sub-track belongs to.
     * @param subTrackId       Sub track id
     * @param sendToNative     If the callback should be notified about the new sub-track.
     * @param sourceSubTrackId Source sub-track id for a move operation
     * @param copySampleData   Flag passed on to the wave editor view when the sub-track is added
     * @param sourcePieceId    Source piece id for a move operation
     * @param positioning      Should the given piece's positioning apply to the first piece here.
     * @param piece            Piece instance to apply positioning data.
     * @param serialize        Passed on when the first piece gets positioned
     */
    public SubTrack addSubTrack(String name, int subTrackId, boolean sendToNative, int sourceSubTrackId, boolean copySampleData, int sourcePieceId,
                                boolean positioning, WaveEditorView.Piece piece, boolean serialize) {
        // Sub-tracks loaded from a file are type 2 with startOffset 0.
        SubTrack subTrack = new SubTrack(subTrackId, name, 2, 0);

        boolean displayable = false;
        // A missing file has already shown a dialog and returned null. The sub-track is then
        // neither stored nor shown, but it is still returned.
        if (subTrack.loadWaveData() != null) {
            subTracks.add(subTrack);
            displayable = true;
            // Once loading succeeds formatDetected is true, so recording is hidden only for stereo
            // tracks or when the file held no data.
            if (!formatDetected || (controlView != null && channelMode == ChannelMode.STEREO))
                controlView.recordButton.setVisibility(View.GONE); // no recording for stereo wave files
        } else {
            controlView.recordButton.setVisibility(View.GONE);
        }

        // A positive source id marks a move. For a source of type 1 only the positions of its
        // first piece are copied and the source keeps its pieces. Otherwise the matching piece is
        // copied, removed from the source and reported to native code.
        if (sourceSubTrackId > 0) { // if this sub-track is part of move operation
            for (SubTrack st : subTracks) { // find source sub-track
                if (st.subTrackId == sourceSubTrackId && st.pieces.size() > 0) {
                    if (st.type == 1) { // a recording sub-track (type 1, see addEmptySubTrack)
                        subTrack.startSample = st.pieces.get(0).timelineStart;
                        subTrack.endSample = st.pieces.get(0).timelineEnd;
                    } else {
                        for (WaveEditorView.Piece p : st.pieces) { // find the source piece and copy edit positioning data
                            if (p.pieceId == sourcePieceId) {
                                subTrack.startSample = p.timelineStart;
                                subTrack.endSample = p.timelineEnd;
                                // Break straight after the removal so the for-each never continues
                                // over the changed list.
                                st.pieces.remove(p);
                                JNIHelper.pieceHandler(trackId, p.trackId, sourcePieceId, 2, 0, 0, 0);
                                break;
                            }
                        }
                    }
                    // Only the first source sub-track with this id and at least one piece is used.
                    break;
                }
            }
        }

        // The sub-track joins the view only after the move positions above are set, and the
        // callback hears about it last, with the source id.
        if (displayable)
            waveView.addTrackWithData(subTrack, copySampleData);
        if (positioning)
            updateFirstPiece(subTrack, piece, serialize);
        if (sendToNative && callback != null) {
            callback.onTrackEdit(trackId, subTrackId, EditType.SUBTRACK_ADDED, sourceSubTrackId);
            callback.notifyChanged();
        }

        return subTrack;
    }

    public void setZoom(float ratio) {
        if (waveView != null)
            waveView.setZoom(ratio);
    }

    public void setViewIndex(int index) {
        viewIndex = index;
        // The view index is stored even when there is no wave view; the views are updated only
        // when one exists.
        if (waveView != null) {
            waveView.setTrackOffset(viewIndex, yOffset);
            controlView.setViewIndex(viewIndex);
        }
    }

    @Override
    public void onTrackRegistered(String name, int id) {
    }

    @Override
    public void notifyTrackChanged(int subTrackId, EditType type) {
        if (callback != null)
            callback.onTrackEdit(trackId, subTrackId, type, -1);
    }

    @Override
    public void onOptionChanged(int trackId, TrackController.TrackOption option, boolean enabled) {
        switch (option) {
            case GAIN_AUTO:
                onAGainChanged(trackId, enabled);
                break;
        }
    }

    @Override
    public void onMuteChanged(int trackId, boolean checked) {
        // Muting also clears the solo button.
        onMute(trackId, checked);
        controlView.soloButton.setChecked(false);
    }

    public void draw(Canvas canvas) {
        if (waveView != null)
            waveView.onDraw(canvas);
    }

    /**
     * Sets the callback that receives this track's notifications and registers the track with it.
     *
     * @param callback Instance of the callback object.
     */
    public void setCallback(TrackCallback callback) {
        this.callback = callback;

        // Registering first sends a SUBTRACK_REMOVED edit for sub-track 0 and then the attach
        // notice, in that order. The callback must not be null.
        this.callback.onTrackEdit(trackId, 0, EditType.SUBTRACK_REMOVED, 0);
        this.callback.onTrackAttached(trackId);
    }

    /**
     * Updates 1st piece positioning data of the current sub-track.
     */
    public void updateFirstPiece(SubTrack subTr, WaveEditorView.Piece piece, boolean shouldSerialize) {
        Iterator<WaveEditorView.Piece> i = subTr.pieces.iterator();
        // Only the first piece is updated. A sub-track without pieces is left as is.
        if (i.hasNext()) {
            WaveEditorView.Piece firstPiece = i.next();
            firstPiece.clipStart = piece.clipStart;
            firstPiece.clipEnd = piece.clipEnd;
            // When serializing, the offset stretches to the cursor. For example, cursor 500 and
            // clipStart 120 give offset 380. Otherwise the given piece's offset is reused.
            firstPiece.setOffset(shouldSerialize && callback != null ? (int) (callback.getCursorPosition() - firstPiece.clipStart) : piece.offset);

            waveView.notifyTrackPieces(1, firstPiece.trackId);
            fragment.invalidate();

            if (callback != null && shouldSerialize)
                callback.onTrackEdit(trackId, subTr.subTrackId, EditType.PIECES, -1);
        }
    }

    @Override
    public void applyStretch(final WaveEditorView.Piece p, final float stretchFactor) {
        if (callback != null)
            callback.onProcessingStarted(0);
        for (final SubTrack subTr : subTracks)
            if (subTr.subTrackId == p.trackId) {
                // Offset, clip start and clip end are each divided by 150 for native code. For
                // example, an offset of 300 becomes 2.0.
                final double[] parameters = {p.offset / Tracks.BASE_PIXELS_PER_SECOND,
                        p.clipStart / Tracks.BASE_PIXELS_PER_SECOND, p.clipEnd / Tracks.BASE_PIXELS_PER_SECOND};
                // The dialog polls nativeProgress until it reaches 100, so the native call must
                // report 100 through setNativeProgressValue or the dialog stays open.
                new ProgressTask("Time Stretch", "Processing ...").execute();
                // Native processing runs off the calling thread. The callback hears the output
                // path only after the native call returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String output = buildOutputPath();

                        applyStretchJni(subTr.name + ".aet", output, subTr.channelMode == ChannelMode.STEREO ? 2 : 1, stretchFactor, parameters);
                        if (callback != null)
                            callback.onProcessingFinished(output, trackId, subTr.subTrackId, p.pieceId);
                    }
                }).start();
            }
    }

    @Override
    public void applyPitchShift(final WaveEditorView.Piece p, final int total, final int fine) {
        if (callback != null)
            callback.onProcessingStarted(0);
        for (final SubTrack subTr : subTracks)
            if (subTr.subTrackId == p.trackId) {
                final double[] parameters = {p.offset / Tracks.BASE_PIXELS_PER_SECOND,
                        p.clipStart / Tracks.BASE_PIXELS_PER_SECOND, p.clipEnd / Tracks.BASE_PIXELS_PER_SECOND};
                new ProgressTask("Pitch Shift", "Processing ...").execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String output = buildOutputPath();

                        applyPitchJni(subTr.name + ".aet", output, subTr.channelMode == ChannelMode.STEREO ? 2 : 1, total, fine, parameters);
                        if (callback != null)
                            callback.onProcessingFinished(output, trackId, subTr.subTrackId, p.pieceId);
                    }
                }).start();
            }
    }

    @Override
    public void applyFade(final WaveEditorView.Piece p, final boolean fadeIn, final boolean fadeOut, final int curveStart, final int curveEnd) {
        if (callback != null)
            callback.onProcessingStarted(0);
        for (final SubTrack subTr : subTracks)
            if (subTr.subTrackId == p.trackId) {
                final double[] parameters = {p.offset / Tracks.BASE_PIXELS_PER_SECOND,
                        p.clipStart / Tracks.BASE_PIXELS_PER_SECOND, p.clipEnd / Tracks.BASE_PIXELS_PER_SECOND};
                new ProgressTask("Fade In/Out", "Processing ...").execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String output = buildOutputPath();

                        applyFadeJni(subTr.name + ".aet", output, subTr.channelMode == ChannelMode.STEREO ? 2 : 1, fadeIn, fadeOut, curveStart, curveEnd, parameters);
                        if (callback != null)
                            callback.onProcessingFinished(output, trackId, subTr.subTrackId, p.pieceId);
                    }
                }).start();
            }
    }

    private String buildOutputPath() {
        Random rand = new Random();
        // The middle number is random in 1..98 and the last is one above the highest existing
        // index. For example, with a highest index of 7 this gives "clip-23-8".
        String clipPrefix = "clip-" + (rand.nextInt(98) + 1) + "-" + (findMaxClipIndex(ProjectManager.clipsPath) + 1);
        String output = ProjectManager.clipsPath + File.separator + clipPrefix;

        if (callback != null) {
            String projectName = callback.getProjectName();
            // When the project folder exists the clip goes there, prefixed with the project name.
            if (!projectName.isEmpty()) {
                File projectFolder = new File(ProjectManager.projectsPath + File.separator + projectName);
                if (projectFolder.exists())
                    output = projectFolder.getPath() + File.separator + projectName + "-" + clipPrefix;
            }
        }
        return output;
    }

    @Override
    public boolean isEditable() {
        // Without a callback the track is never editable.
        return callback != null && callback.isEditable();
    }

    public static int findMaxClipIndex(String clipPath) {
        File file = new File(clipPath);
        File[] files = file.listFiles();
        ArrayList<String> clips = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        int maxIndex = 0;

        if (files != null) {
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (FilenameUtils.getExtension(f.getPath()).equals("aet")) {
                        if (!f.isDirectory() && !f.getName().startsWith(".") && !f.isHidden())
                            clips.add(FilenameUtils.getBaseName(f.getPath()));
                    }
                }
            } else {
                // An empty or unreadable folder counts as index 0, so the first clip gets index 1.
                return 0;
            }
            for (String s : clips) {
                // Only the text after the second '-' is parsed. For example "clip-42-7" gives 7.
                // Strings with fewer than two dashes or a non-numeric tail are skipped.
                int secondDash = s.indexOf("-", s.indexOf("-") + 1);
                if (secondDash >= 0) {
                    String indexText = s.substring(secondDash + 1);
                    if (indexText != null) {
                        try {
                            indices.add(Integer.parseInt(indexText));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            for (Integer n : indices)
                if (n > maxIndex)
                    maxIndex = n;
        }
        return maxIndex;
    }

    /**
     * Inserts the clip sub-tracks of every listed track that has this track's id
     * and reloads the wave editor view.
     *
     * @param tracks    A list of tracks to merge
     * @param insertPos Insert position handed to native code
     */
    public void mergeTracks(ArrayList<SingleTrack> tracks, float insertPos) {
        for (SingleTrack mergedTrack : tracks) {
            if (mergedTrack.trackId == trackId) { // same track
                for (SubTrack subTr : mergedTrack.subTracks) { // load and merge all sub tracks
                    // Only sub-tracks of type 2, as created by addSubTrack, are inserted into
                    // native code. Those made by addEmptySubTrack are skipped.
                    if (subTr.type == 2) {
                        File f = new File(subTr.name + ".aet");
                        // The file length is cast to int and passed to native code as the length.
                        int len = (int) f.length();

                        insertSubTrackJni(f.getPath(), mergedTrack.trackId, subTr.subTrackId, len, insertPos);
                        // Each inserted sub-track goes into both this track's list and the view's
                        // track list.
                        subTracks.add(subTr);
                        waveView.tracks.add(subTr);
                    }
                }
                // Every sub-track of the merged track is notified, including the ones not
                // inserted. The view reloads once at the end.
                for (SubTrack subTr : mergedTrack.subTracks)
                    waveView.notifyTrackPieces(0, subTr.subTrackId);
            }
        }
        waveView.refresh();

    }

    /**
     * Adds an empty sub-track to current track and starts polling recorded peaks into it.
     *
     * @param data Takes a mutable list that receives the track id and the new sub-track id
     */
    public void addEmptySubTrack(ArrayList<Integer> data, int startOffset) {
        int subTrackId = nextSubTrackId();
        data.add(trackId);
        data.add(subTrackId);
        // Recording sub-tracks are type 1. The caller receives the track id, then the sub-track
        // id, through data.
        SubTrack emptySubTrack = new SubTrack(subTrackId, " ", 1, startOffset);
        subTracks.add(emptySubTrack);
        waveView.addTrack(emptySubTrack);
        emptySubTrack.startPeakTimer();
        recordArmed = true;
    }

    /**
     * Locks and highlights the caller track
     */
    public void setSelected(boolean enabled) {
        waveView.setLocked(enabled);
        controlView.setBorderActive(enabled);
    }

    public void stopPeakTimers() {
        // Stops peak polling on every sub-track that is still recording.
        for (SubTrack st : subTracks)
            if (st.recording)
                st.stopPeakTimer();
    }

    public void setY(float y) {
        if (waveView != null) {
            // The offset is stored only while a wave view exists.
            yOffset = y;
            waveView.setBaseY(yOffset);
            controlView.setYOffset(yOffset);
        }
    }

    public void removeSubTrack(int subTrackId) {
        for (SubTrack st : subTracks)
            if (st.subTrackId == subTrackId) {
                // Break straight after removal so the for-each does not continue over the changed
                // list.
                subTracks.remove(st);
                if (waveView != null)
                    waveView.removeTrack(subTrackId);
                break;
            }
    }

    @Override
    public void onSoloChanged(int trackId, boolean checked) {
        if (callback != null)
            callback.onSoloChanged(trackId, checked);
    }

    public SubTrack findSubTrackById(int subTrackId) {
        for (SubTrack st : subTracks)
            if (st.subTrackId == subTrackId)
                return st;
        return null;
    }

    public void removeView() {
        container.removeView(controlView);
    }

    @Override
    public void onFxToggled(int trackId, boolean enabled) {
        onFxChanged(trackId, enabled);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly. Only the wave view and the sub-track list are
        // copied again; the controller, callback, counter and context stay shared with the
        // original.
        SingleTrack clonedTrack = (SingleTrack) super.clone();
        clonedTrack.waveView = (WaveEditorView) waveView.clone();

        clonedTrack.subTracks = new ArrayList<SubTrack>(subTracks.size());
        for (SubTrack st : subTracks)
            try {
                clonedTrack.subTracks.add((SubTrack) st.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        return clonedTrack;
    }

    public void clearSubTracks() {
        // The view is cleared even when there are no sub-tracks to remove.
        waveView.clearTracks();
        if (subTracks.size() <= 0)
            return;
        for (int i = subTracks.size() - 1; subTracks.size() > 0; i--) {
            removeSubTrackJni(trackId, subTracks.get(i).subTrackId);
            subTracks.remove(i);
        }
        waveView.refresh();
    }

    @Override
    public void onNameClicked(int trackId) {
        callback.onTrackClicked(trackId);
    }

    @Override
    public void onRemoveConfirmed(int trackId, boolean deleteFiles) {
        if (callback != null)
            callback.onTrackRemoveConfirmed(trackId, deleteFiles, this);
    }

    @Override
    public void onPieceMoved(int targetTrackId) {
        if (callback != null)
            callback.onTrackEdit(trackId, -1, EditType.CLIP_TRACK_MOVE, targetTrackId);
    }

    @Override
    public void onRecordChanged(int trackId, boolean newState) {
        callback.onRecordArmToggled(trackId, newState);
    }

    private native void onAGainChanged(int trackId, boolean checked);

    private native void onFxChanged(int trackId, boolean enabled);

    public native void insertSubTrackJni(String filePath, int trackId, int subTrackId, int fileLen, float insertPoint);

    private native void removeSubTrackJni(int trackId, int subTrackId);

    public native void onMute(int trackId, boolean muted);

    public void setNativeProgressValue(int value) {
        nativeProgress = value;
    }

    /**
     * Fetches recorded peak data from native code, scaled to the given height.
     *
     * @param height view height
     */
    private native int[] getRecordPeakJni(int height);

    /**
     * Receives edit and state notifications from a track.
     */
    public static interface TrackCallback {
        void onTrackEdit(int trackId, int subTrackId, EditType type, int dropTrackId);

        float getCursorPosition();

        void onTrackAttached(int trackId);

        void onSoloChanged(int trackId, boolean enabled);

        void onTrackRemoveConfirmed(int trackId, boolean deleteFiles, SingleTrack caller);

        void onProcessingFinished(String output, int trackId, int subTrackId, int pieceId);

        void onTrackClicked(int trackId);

        void onRecordArmToggled(int trackId, boolean armed);

        boolean isEditable();

        void notifyChanged();

        void onProcessingStarted(int value);

        String getProjectName();
    }

    public class SubTrack implements Cloneable {
        public int subTrackId, startSample, endSample;
        private int type;
        public ChannelMode channelMode;
        public int[] waveData, peakData, peakBuffer;
        public String name;
        public int startOffset;
        public ArrayList<WaveEditorView.Piece> pieces = new ArrayList<>();
        public WaveEditorView.Piece currentPiece;
        private Timer peakTimer;
        private boolean recording = false;

        /**
         * The handler binds to the looper of the thread that creates the sub-track, which is where
         * refreshTask runs.
         */
        Handler handler = new Handler();
        Runnable refreshTask = new Runnable() {

            @Override
            public void run() {
                if (fragment != null)
                    fragment.invalidate();
                // Re-posts itself every 100 ms until stopPeakTimer removes it.
                handler.postDelayed(refreshTask, 100);
            }
        };

        public SubTrack(int id, String name, int type, int startOffset) {
            subTrackId = id;
            this.name = name;
            this.type = type;
            channelMode = SingleTrack.this.channelMode;
            this.startOffset = startOffset;
        }

        /**
         * Update the given piece either by adjusting its duration to fill up all the remaining track width or
         * just take the exact same duration.
         *
         * @param piece   Piece instance to apply positioning data.
         * @param exactly If this is set to be true, the piece will fill up the remaining spaces of the container.
         */
        public void updatePiece(WaveEditorView.Piece piece, boolean exactly) {
            float offset = exactly ? callback.getCursorPosition() - piece.clipStart : piece.offset;
            waveView.addPieceToTrack(subTrackId, piece, offset);
        }


        /**
         * Loads the peak data stored in the sub-track's ".aep" file. The first value holds the channel
         * count, which sets the track's channel mode on the first load.
         *
         * @return the loaded wave data, or null when the file is missing
         */
        public int[] loadWaveData() {
            String filename = name + ".aep";
            File waveFile = new File(filename);

            // A missing peak file shows an info dialog and yields null, so the sub-track is not
            // displayed.
            if (!waveFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Info");
                builder.setMessage("Dependency of " + FilenameUtils.getBaseName(waveFile.getName()) + " has been deleted");
                builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

                return null;
            }

            ByteBuffer byteBuffer = null;
            IntBuffer intBuffer = null;

            FileInputStream is = null;
            try {
                is = new FileInputStream(filename);
                FileChannel fc = is.getChannel();
                // The file is read as a memory map of 32-bit little-endian ints. Closing the
                // stream below leaves the mapped buffer readable.
                byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                intBuffer = byteBuffer.asIntBuffer();
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                IOUtils.closeQuietly(is);
            }

            if (intBuffer != null && intBuffer.capacity() > 0) {
                int[] arr = new int[intBuffer.limit()];
                intBuffer.get(arr);
                if (arr != null) {
                    if (!formatDetected) {
                        // Only the first loaded file of the track decides its channel mode: a
                        // header value of 2 or more means stereo. Later sub-tracks copy that mode
                        // but never change it.
                        SingleTrack.this.channelMode = arr[0] >= 2 ? ChannelMode.STEREO : ChannelMode.MONO;
                        channelMode = SingleTrack.this.channelMode;
                        formatDetected = true;
                    }
                    // The header int is dropped and the first remaining sample is forced to 0. For
                    // example, file ints [2, 5, 9, 4] give a stereo track and waveData [0, 9, 4].
                    waveData = Arrays.copyOfRange(arr, 1, arr.length);
                    if (waveData.length > 0)
                        waveData[0] = 0;
                } else
                    waveData = new int[10]; // placeholder when no data was read
            } else
                waveData = new int[10]; // placeholder when no data was read

            return waveData;
        }

        public void startPeakTimer() {
            recording = true;
            handler.post(refreshTask);

            peakTimer = new Timer();
            final boolean[] priorityRaised = {false};
            // Runs every 100 ms on the timer's own thread. Its priority is raised once, on the
            // first tick.
            peakTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!priorityRaised[0]) {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        priorityRaised[0] = true;
                    }
                    // Peaks are requested for half the wave height.
                    int[] samples = getRecordPeakJni(waveHeight / 2);
                    // Ticks before a current piece is set, or with no peaks returned, change
                    // nothing.
                    if (currentPiece != null && samples != null) {
                        int[] old = currentPiece.leftSamples;
                        // Each tick builds a new array of old plus new peaks. For example, 300 old
                        // and 12 new give 312. It is assigned to both samples and leftSamples, so
                        // readers never see a half-filled array.
                        int[] copy = new int[old.length + samples.length];
                        System.arraycopy(old, 0, copy, 0, old.length);
                        System.arraycopy(samples, 0, copy, old.length, samples.length);
                        currentPiece.samples = copy;
                        currentPiece.leftSamples = copy;
                        // The end follows the playback cursor when a callback exists. clipEnd is
                        // then that end less the offset.
                        currentPiece.timelineEnd = callback != null ? (int) callback.getCursorPosition() : currentPiece.timelineEnd + samples.length;
                        currentPiece.clipEnd = currentPiece.timelineEnd - currentPiece.offset;
                    }
                }
            }, 0, 100);
        }

        public void stopPeakTimer() {
            recording = false;
            if (peakTimer != null) {
                peakTimer.cancel();
                peakTimer.purge();
            }
            // Without removing the callback the refresh loop would keep invalidating the fragment
            // after recording stops.
            handler.removeCallbacks(refreshTask);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The pieces list is copied piece by piece. Sample arrays, the handler and the timer
            // stay shared. A piece that fails to clone is left out of the copy.
            SubTrack clonedSubTrack = (SubTrack) super.clone();
            ArrayList<WaveEditorView.Piece> clonedPieces = new ArrayList<>(pieces.size());
            for (WaveEditorView.Piece clip : pieces)
                try {
                    clonedPieces.add((WaveEditorView.Piece) clip.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            clonedSubTrack.pieces = clonedPieces;
            return clonedSubTrack;
        }
    }

    private native void applyStretchJni(String inputFile, String outputFile, int channels, float stretchFactor, double[] parameters);

    private native void applyPitchJni(String inputFile, String outputFile, int channels, int total, int fine, double[] parameters);

    private native void applyFadeJni(String inputFile, String outputFile, int channels, boolean fadeIn, boolean fadeOut, double curveStart, double curveEnd, double[] parameters);

    private class ProgressTask extends AsyncTask<Integer, Integer, String> {

        TextView percentText;
        ProgressBar progressBar;
        AlertDialog dialog;
        String title, message;

        public ProgressTask(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.progress_dialog, null, false);
            builder.setView(view);

            ((TextView) view.findViewById(R.id.progress_title)).setText(title);
            ((TextView) view.findViewById(R.id.progress_message)).setText(message);

            percentText = (TextView) view.findViewById(R.id.progress_text);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_dialog_bar);

            dialog = builder.create();
            dialog.show();

            // The progress is reset both before and after a run, so each dialog starts at 0.
            nativeProgress = 0;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The loop ends only once native code reports 100 or more.
            while (nativeProgress < 100) { // poll the progress reported by native code
                try {
                    publishProgress(nativeProgress);
                    Thread.sleep(100); // little delay to not choke cpu
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            if (progressBar != null)
                progressBar.setProgress(progress[0]);
            if (percentText != null)
                percentText.setText(progress[0] + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            nativeProgress = 0;
        }
    }
}
