/*
 * Runs a multi-track audio editor screen: it owns the list of SingleTrack rows and keeps it in
 * step with the mixer rows, the plugin panel, the timeline views and a native audio engine reached
 * through native methods. Tracks come from picked files decoded by native code on a worker thread,
 * from project restore through addTrack, or from recording through setRecordingState and
 * recordCompleted. The playhead is held three ways: playheadNormalized in pixels at zoom 1,
 * playheadTime in zoomed pixels and playheadX on screen, and a 40 ms timer advances all three
 * while playing. Progress values written through progressUpdater, updateProgressExport and
 * setProgressStep are polled by ProgressTask, which shows a loading or export dialog chosen by
 * loadMode. setTrackListener must be called before the add-track, edit and menu buttons are used,
 * because their handlers call trackListener without a null check.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.audioelements.Controls.ImageSwitchButton;
import com.velnorel.audioelements.Controls.SwitchButton;
import com.velnorel.audioelements.Controls.ToastHelper;
import com.velnorel.audioelements.UI.EditorPanel;
import com.velnorel.audioelements.UI.FilePicker;
import com.velnorel.audioelements.UI.GridView;
import com.velnorel.audioelements.UI.MarkerView;
import com.velnorel.audioelements.UI.TimeLine;
import com.velnorel.audioelements.UI.TimePointer;
import com.velnorel.audioelements.UI.TimePointerHead;
import com.velnorel.audioelements.UI.TrackController;
import com.velnorel.audioelements.UI.WaveCollectionFragment;
import com.velnorel.audioelements.UI.WaveEditorView;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The overridden methods below are the callbacks of these two interfaces; the constructor
 * registers this object through mediaController.setListener(this) and
 * waveCollection.setWaveCollectionListener(this).
 */
public class Tracks extends Activity implements MediaController.PlaybackListener, WaveCollectionFragment.WaveListener {
    /**
     * Pixels per second at zoom 1. getPixelsPerSecond multiplies it by zoom, and export divides
     * unzoomed timeline pixels by it to get seconds, so 300 px is 2 s.
     */
    public static float BASE_PIXELS_PER_SECOND = 150;
    /**
     * Track ids are handed out upward from this value by trackIdCounter, and the recorded file
     * name subtracts it to turn an id into a small two-digit number.
     */
    final int BASE_TRACK_ID = 2141;
    public Context context;
    /**
     * Row order of the tracks: a track's index here is its view index, the row findItemAt
     * hit-tests and the neighbour findAdjacentTrack returns.
     */
    public ArrayList<SingleTrack> tracks = new ArrayList<>();
    public EditorPanel clipEditor;
    public PluginPanel pluginPanel;
    public MediaController mediaController;
    public ArrayList<TrackController> clips;
    public int latencyMs;
    /**
     * Drives the playhead while playing; startPlaybackTimer replaces it, and pause, stop and
     * loading a file cancel and purge it.
     */
    private Timer playbackTimer;
    Handler handler = new Handler();
    /**
     * Returned by addTrack to its caller.
     */
    double lastResult = 0;
    /**
     * Cached result of updateMaxTrackTime, the largest clip end over all tracks.
     */
    int maxTrackTime;
    int clipCursor = 0;
    /**
     * Playhead in zoomed pixels; it always equals playheadNormalized times zoom, and dividing it
     * by getPixelsPerSecond gives seconds.
     */
    float playheadTime = 0;
    /**
     * Playhead in pixels at zoom 1, so it does not change with zoom; onZoomChanged rebuilds
     * playheadTime from it and setScrollX derives playheadX from it.
     */
    float playheadNormalized = 0;
    /**
     * Picks both the dialog ProgressTask builds and the field it polls; it must be set before a
     * task is created and stay fixed while that task runs.
     */
    private LoadMode loadMode;
    ProgressTask progressTask;
    /**
     * Load progress from 0 to 100, written by progressUpdater and read by the loading task's
     * polling loop.
     */
    int progressValue = 0;
    float savedSeconds = 0;
    private TimePointer playheadPointer;
    private TimePointerHead playheadHeader;
    private TextView timeText;
    Handler uiHandler;
    boolean trackDragging = false;
    ArrayList<Integer> trackOrder;
    /**
     * Once posted to handler, it recomputes maxTrackTime and reposts itself every 5000 ms, so it
     * keeps running until its callbacks are removed from that handler.
     */
    Runnable periodicUpdater = new Runnable() {
        @Override
        public void run() {
            updateMaxTrackTime();
            handler.postDelayed(periodicUpdater, 5000);
        }
    };
    /**
     * Custom view that hosts the waveform rows; it calls back into the WaveListener methods here
     * for drawing, scrolling, zoom and clip moves.
     */
    WaveCollectionFragment waveCollection;
    private FrameLayout trackControl;
    /**
     * Height of one track row in pixels, read from the wave_height dimension.
     */
    int waveHeight;
    boolean snapEnabled = true;
    boolean autoScroll = true;
    boolean allowEdit = true;
    private boolean editingMode = false;
    private RelativeLayout editButton;
    private ImageSwitchButton gridButton;
    private GridView gridView;
    private TimeLine timeLine;
    private ImageSwitchButton loopButton;
    private MarkerView markerView;
    private ImageButton menuButton;
    private RelativeLayout addTrackButton;
    /**
     * True after a track attaches or reports a change, and cleared when an edit snapshot is
     * pushed; isEditable hands it to the tracks.
     */
    private boolean clipPending = false;
    /**
     * Refreshes the clock text, then reposts itself every 100 ms while playing is true; on the
     * first run after playing turns false, it writes one last value and stops.
     */
    Runnable uiUpdater = new Runnable() {
        @Override
        public void run() {
            // Example at zoom 1 (150 px/s) with playheadTime 9375: that is 62.5 s, so seconds is
            // 62, hrs 0, min 1, sec 2, and hundredths = (9375*1000/150) % 1000 / 10 = 50, which
            // shows "01:02:50".
            int seconds = (int) (playheadTime / getPixelsPerSecond());
            int hrs = seconds / 3600;
            int min = (seconds % 3600) / 60;
            int sec = seconds % 60;
            float hundredths = playheadTime * 1000 / getPixelsPerSecond() % 1000 / 10;
            // From one hour up, the text shows hours, minutes and seconds; below that it shows
            // minutes, seconds and hundredths.
            if (hrs > 0) {
                timeText.setText(String.format("%02d:%02d:%02d", hrs, min, sec));
            } else {
                // The int cast on hundredths is needed because %d rejects a float with an
                // IllegalFormatConversionException.
                timeText.setText(String.format("%02d:%02d:%02d", min, sec, (int) hundredths));
            }
            if (!playing) {
                uiHandler.removeCallbacks(uiUpdater);
                return;
            }
            uiHandler.postDelayed(uiUpdater, 100);
        }
    };
    private RecyclerView mixerView;
    MixerAdapter mixerAdapter;
    int exportProgress;
    /**
     * Raw AsyncTask that shows a progress dialog and polls a shared progress field every 100 ms
     * until it reaches 100. Each callback switches on loadMode again, so the mode seen at
     * onPreExecute must still hold at onPostExecute.
     */
    private class ProgressTask extends AsyncTask {
        private AlertDialog loadingDialog;
        private ProgressBar loadingBar;
        private ProgressBar exportBar;
        TextView messageTv;
        private AlertDialog exportDialog;
        TextView titleTv;

        @Override
        protected void onPreExecute() {
            // Loading shows a plain horizontal bar; export adds a step title above the bar and a
            // percent text below it.
            switch (loadMode) {
                case LOADING_AUDIO:
                    AlertDialog.Builder loadingBuilder = new AlertDialog.Builder(context);
                    loadingBuilder.setTitle("loading Audio...");
                    loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                    loadingBar.setMax(100);
                    loadingBuilder.setView(loadingBar);
                    loadingDialog = loadingBuilder.create();
                    loadingDialog.show();
                    break;

                case SAVING_AUDIO:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Exporting Audio...");
                    exportBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                    exportBar.setMax(100);
                    LinearLayout mainLinearLayout = new LinearLayout(context);
                    mainLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout linearLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    linearLayout.setLayoutParams(lp);
                    lp.setMargins(15, 15, 15, 15);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setGravity(Gravity.CENTER);
                    titleTv = new TextView(context);
                    titleTv.setText("");
                    titleTv.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    titleTv.setTextSize(15f);
                    titleTv.setTextColor(Color.BLACK);
                    linearLayout.addView(titleTv);
                    linearLayout.addView(exportBar);
                    messageTv = new TextView(context);
                    messageTv.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    messageTv.setGravity(Gravity.CENTER);
                    messageTv.setText("0%");
                    linearLayout.addView(messageTv);
                    mainLinearLayout.addView(linearLayout);
                    builder.setView(mainLinearLayout);
                    exportDialog = builder.create();
                    exportDialog.show();
                    break;
            }
        }

        @Override
        protected String doInBackground(Object[] params) {
            // Runs on the AsyncTask worker thread and only reads the fields; it publishes each
            // value to onProgressUpdate on the UI thread.
            switch (loadMode) {
                case LOADING_AUDIO:
                    // The loop ends once the polled value reaches 100 or the decode's end cancels
                    // the task; until then a value is published every 100 ms.
                    while (progressValue < 100 && !isCancelled()) {
                        try {
                            publishProgress(progressValue);
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case SAVING_AUDIO:
                    // The export loop checks only exportProgress, so it ends only when
                    // updateProgressExport reports 100 or more.
                    while (exportProgress < 100) {
                        try {
                            publishProgress(exportProgress);
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            switch (loadMode) {
                case LOADING_AUDIO:
                    // The null check covers an update that arrives when onPreExecute built the
                    // other mode's dialog.
                    if (values.length > 0 && loadingBar != null) {
                        loadingBar.setProgress((Integer) values[0]);
                    }
                    break;
                case SAVING_AUDIO:
                    if (values.length > 0 && exportBar != null) {
                        exportBar.setProgress((Integer) values[0]);
                        messageTv.setText(values[0] + "%");
                        // The title changes only when exportStep moves, 1 to "Mixing Audio" and 2
                        // to "Encoding Audio"; other steps leave the previous title.
                        if (titleTv != null && lastExportStep != exportStep) {
                            if (exportStep == 1) {
                                titleTv.setText("Mixing Audio");
                            } else if (exportStep == 2) {
                                titleTv.setText("Encoding Audio");
                            }
                        }
                        // Recording the step here means the title is set once per change rather
                        // than on every 100 ms tick.
                        lastExportStep = exportStep;
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            switch (loadMode) {
                case LOADING_AUDIO:
                    // The dialog field used here is the one onPreExecute created for the same
                    // mode.
                    loadingDialog.dismiss();
                    break;
                case SAVING_AUDIO:
                    exportDialog.dismiss();
                    exportStep = 0;
                    lastExportStep = 0;
                    break;
            }
            // Both counters are zeroed so the next task's loop starts below 100 instead of ending
            // at once.
            progressValue = 0;
            exportProgress = 0;
        }
    }
    boolean scrubbing = false;
    /**
     * Export phase number written by setProgressStep; lastExportStep holds the value the title
     * last reflected.
     */
    int exportStep = 0;
    int lastExportStep = 0;
    /**
     * Numbers new tracks Track-1, Track-2 and so on; the constructor starts it at 1.
     */
    AtomicInteger trackNameCounter = new AtomicInteger();
    /**
     * Suffix for recorded file names; the constructor starts it one past the highest clip index
     * found under recordedPath.
     */
    AtomicInteger recordCounter = new AtomicInteger();
    /**
     * This object's own play flag, read by uiUpdater; the static MediaController.playing checked
     * elsewhere is a separate value.
     */
    private Boolean playing = false;
    private Boolean paused = false;

    float dragOffset = 0;
    // 9867567 is the id of the live input channel in the mixer
    MixerAdapter.VolumeListener volumeListener = new MixerAdapter.VolumeListener() {
        @Override
        public void onVolumeChanged(int trackId, float vol) {
            // A plain volume change on the live channel is sent with stereo false and both pans at
            // 1.0; any other id sets that track's volume in the engine.
            if (trackId == 9867567) {
                liveVolControl(vol, 1.0f, 1.0f, false);
            } else {
                selectedTrackVol(trackId, vol);
            }
        }

        @Override
        public void onVolumeAndPanChanged(int trackId, float volLeft, float volRight) {
            if (trackId == 9867567) {
                // A pan change on the live channel keeps the volume at 1.0 and sends stereo true
                // with the two sides; other tracks get the right side set and then the left.
                liveVolControl(1.0f, volLeft, volRight, true);
            } else {
                onRightVolChanged(trackId, volRight);
                onLeftVolChanged(trackId, volLeft);
            }
        }
    };
    ArrayList<MixerAdapter.MixerTrack> mixerItems = new ArrayList<>();
    Activity activity;
    /**
     * Id of the track to act on; -1 means none, and clearSelectedTrack treats any value of 0 or
     * below as "use the last track".
     */
    private int selectedTrackId = -1;
    private int trackIndexCursor = 0;
    private float playheadX = 0;
    AtomicInteger trackIdCounter = new AtomicInteger();
    /**
     * When true, the next updateTrackSelection call only clears this flag and changes no
     * selection.
     */
    boolean skipNextSelection = false;
    /**
     * Current zoom factor; every conversion between the three playhead values goes through it.
     */
    float zoom = 1.0f;
    float pendingZoom = 1.0f;

    private int[] peakBuffer;

    private TrackListener trackListener;

    /**
     * Needs the activity's layout already inflated, since every view is looked up by id here and
     * used without null checks.
     */
    public Tracks(Activity activity, Context myContext, final TabHost tabHost) {
        this.activity = activity;
        this.context = myContext;
        mediaController = new MediaController(activity, tabHost);
        mediaController.setListener(this);
        clips = new ArrayList<>();
        trackOrder = new ArrayList<>();
        peakBuffer = new int[50];
        playheadPointer = (TimePointer) activity.findViewById(R.id.time_pointer);
        playheadHeader = (TimePointerHead) activity.findViewById(R.id.time_pointer_header);

        timeText = (TextView) activity.findViewById(R.id.timetxtview);
        mixerView = (RecyclerView) activity.findViewById(R.id.mixer_lay);
        mixerAdapter = new MixerAdapter(activity.getApplicationContext(), mixerItems);
        mixerView.setAdapter(mixerAdapter);
        mixerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The live input row is added first, so it sits at mixer position 0 ahead of every track
        // row; clearSelectedTrack's position count relies on this.
        MixerAdapter.MixerTrack liveTrackItem = mixerAdapter.createTrack(9867567, "Live", volumeListener, 100);
        mixerItems.add(liveTrackItem);
        mixerAdapter.notifyDataSetChanged();

        timeLine = (TimeLine) activity.findViewById(R.id.time_line);
        gridView = (GridView) activity.findViewById(R.id.grid_view);

        markerView = (MarkerView) activity.findViewById(R.id.marker_space);
        timeLine.setBackgroundColor(Color.BLACK);
        // Default mode, so a ProgressTask created before any load or export shows the loading
        // dialog.
        loadMode = LoadMode.LOADING_AUDIO;
        trackNameCounter.set(1);
        timeLine.setTimeLineListener(new TimeLine.TimeLineListener() {
            @Override
            public void onTap(float touchX, float offset) {
                // Taps on the timeline are ignored while recording runs unpaused, so the playhead
                // cannot jump during a take.
                if (mediaController.recording && !mediaController.recordPaused) {
                    return;
                }
                // Example at zoom 2 with touchX 300 and offset 100: playheadTime = 300 + 200 =
                // 500, playheadNormalized = 150 + 100 = 250, and the seek goes to 500 / 300 = 1.67
                // s, the same as 250 / 150.
                playheadTime = touchX + offset * zoom;
                playheadNormalized = touchX / zoom + offset;
                playheadX = touchX;
                playheadPointer.setX(playheadX);
                playheadHeader.setPosi(playheadX);
                seekOnTimeline(playheadTime);
            }

            @Override
            public void onRangeChanged(float rangeStart, float rangeEnd) {
                markerView.setRange(rangeStart, rangeEnd);
            }
        });
        playheadPointer.setTimePointerListener(new TimePointer.TimePointerListener() {
            @Override
            public void onPositionChanged(float x) {
            }
        });
        waveCollection = (WaveCollectionFragment) activity.findViewById(R.id.track_holder);
        trackControl = (FrameLayout) activity.findViewById(R.id.track_control);
        waveHeight = (int) activity.getResources().getDimension(R.dimen.wave_height);
        addTrackButton = (RelativeLayout) activity.findViewById(R.id.track_add_btn);
        waveCollection.setWaveCollectionListener(this);
        uiHandler = new Handler();

        clipEditor = new EditorPanel(activity);
        // Undo and redo hand back snapshots here; commands, switch states and zoom from the editor
        // panel are passed on to the wave collection.
        clipEditor.setListener(new EditorPanel.EditorListener() {
            @Override
            public void onSnapshot(EditorPanel.EditSnapshot snapshot) {
                // A clip move rebuilds the source track (trackId) and the target (dropTrackId)
                // from the snapshot.
                if(snapshot.type == EditorPanel.EditType.CLIP_TRACK_MOVE) {
                    for (SingleTrack track : tracks) {
                        if(track.trackId == snapshot.trackId || track.trackId == snapshot.dropTrackId) {
                            track.clearSubTracks();
                            track.mergeTracks(snapshot.tracks, playheadTime / getPixelsPerSecond());
                        }
                    }
                }
                // For a non-move edit this pass rebuilds only the snapshot's own track; for a move
                // it rebuilds the source track a second time after the pass above.
                for (SingleTrack track : tracks) {
                    if (track.trackId == snapshot.trackId) {
                        // An automation snapshot restores only the level points, taken from the
                        // snapshot's copy of the same track, and leaves the clips as they are.
                        if (snapshot.type == EditorPanel.EditType.AUTOMATION) {
                            for (SingleTrack snapshotTrack : snapshot.tracks) {
                                if (snapshotTrack.trackId == snapshot.trackId) {
                                    ArrayList<WaveEditorView.LevelSegment> points = snapshotTrack.waveView.getLevelPoints();
                                    track.waveView.restoreLevelPoints(points);
                                    break;
                                }
                            }
                            updateMaxTrackTime();
                            waveCollection.invalidate();
                            return;
                        } else {
                            // Clips are rebuilt from the snapshot, with the playhead given in
                            // seconds.
                            track.clearSubTracks();
                            track.mergeTracks(snapshot.tracks, playheadTime / getPixelsPerSecond());
                            break;
                        }
                    }
                }
                updateMaxTrackTime();
                waveCollection.invalidate();

            }

            @Override
            public void onCommand(EditorPanel.EditCommand command, int itemId) {
                // A command needs an active range selection; with none it is dropped, and
                // afterwards the selection is cleared.
                WaveCollectionFragment.RangeParam param = waveCollection.getRangeParam();
                if (param == null) {
                    return;
                }
                for (SingleTrack track : tracks) {
                    if(track.trackId == param.trackId) {
                        track.waveView.handleDrop(command, param, playheadTime);
                    }
                }
                waveCollection.clearSelection();
            }

            @Override
            public void onSwitchesChanged(ArrayList<SwitchButton> switchButtons) {
                waveCollection.setEditorFlags(switchButtons);
            }

            @Override
            public void onZoomChanged(boolean zoomIn) {
                waveCollection.zoom(zoomIn);
            }
        });
        pluginPanel = new PluginPanel(this);
        addTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fifty is the track limit here, as in addTrack, isReady and the limit dialog.
                if (tracks.size() >= 50) {
                    showTrackLimitDialog();
                    return;
                }
                // The listener is asked to focus tab 0 before the picker opens.
                trackListener.onTrackFocus(0);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
                View pickerView = inflater.inflate(R.layout.pickerchoice_dialog, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
                builder.setView(pickerView);
                Button addFromProject = (Button) pickerView.findViewById(R.id.projectfile_picker);
                Button addFromLibrary = (Button) pickerView.findViewById(R.id.music_database);
                Button addFromExplore = (Button) pickerView.findViewById(R.id.explorer_picker);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // Width and height are set after show(), since the dialog's window is laid out
                // only once it is shown.
                dialog.getWindow().setLayout(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                addFromProject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FilePicker filePicker = new FilePicker(activity, true);
                        filePicker.loadDirectory(ProjectManager.projectsPath);
                        filePicker.setChosenListener(new FilePicker.FilePickListener() {
                            @Override
                            public void onFileChosen(String path, String projectName) {
                                // clips are referenced by their path without extension
                                final String trackPath = FilenameUtils.getFullPath(path) + FilenameUtils.getBaseName(path);
                                // The clip is added only when the new track reports it has
                                // attached, because addTrack builds the track on the UI thread.
                                final TrackLoadCallback callback = new TrackLoadCallback() {
                                    @Override
                                    public void onTrackFileLoaded(String path, int trackId) {
                                        addClipToTrack(trackPath, trackId, null);
                                    }
                                };
                                addTrack(trackPath, false, null, callback);
                                filePicker.dismiss();
                            }
                        });
                        filePicker.show();
                        dialog.dismiss();
                    }
                });

                addFromLibrary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The music library flow is left entirely to the listener.
                        trackListener.onOpenMusicLibrary();
                        dialog.dismiss();
                    }
                });

                addFromExplore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FilePicker filePicker = new FilePicker(activity, false);
                        filePicker.loadDirectory(AEHome.explorerPath);
                        filePicker.setChosenListener(new FilePicker.FilePickListener() {
                            @Override
                            public void onFileChosen(String path, String projectName) {
                                // Files from the explorer go through the native decode path rather
                                // than being added as clips directly.
                                loadAudioFile(path);
                                filePicker.dismiss();
                            }
                        });
                        filePicker.show();
                        dialog.dismiss();
                    }
                });
            }
        });

        final LinearLayout panelContainer = (LinearLayout) activity.findViewById(R.id.edit_layout);
        editButton = (RelativeLayout) activity.findViewById(R.id.edit_btn_switch);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackListener.onTrackFocus(0);
                // Every wave view is marked dirty with the new mode, and the editor panel row is
                // shown only in edit mode.
                editingMode = !editingMode;

                waveCollection.setEditingMode(editingMode);
                for (SingleTrack track : tracks) {
                    track.waveView.dirty = editingMode;
                }
                panelContainer.setVisibility(editingMode ? View.VISIBLE : View.GONE);

                if (editingMode) {
                    editButton.setBackgroundResource(R.drawable.home_item_bg_on);
                } else {
                    editButton.setBackgroundResource(R.drawable.home_item_bg);
                    // Leaving edit mode unchecks all editor tools, so no tool stays armed while
                    // edit is off.
                    clipEditor.uncheckAll();
                }
            }
        });
        gridButton = (ImageSwitchButton) activity.findViewById(R.id.grid_btn);
        gridButton.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean active, boolean fromUserClick) {
                // With the grid on, every waveform is drawn dimmed so the grid shows through.
                gridView.setVisibility(active ? View.VISIBLE : View.GONE);
                for (SingleTrack track : tracks) {
                    track.waveView.setPaintDimmed(active);
                }
            }
        });
        loopButton = (ImageSwitchButton) activity.findViewById(R.id.looping_btn);
        loopButton.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean active, boolean fromUserClick) {
                // This only marks the range; startPlaybackTimer reads the button state on every
                // tick to loop playback.
                markerView.setMarked(active);
            }
        });
        menuButton = (ImageButton) activity.findViewById(R.id.main_menu_btn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackListener.onMainMenu();
            }
        });
        waveCollection.requestLayout();
        // The first track therefore gets id 2141, the next 2142, and so on.
        trackIdCounter.set(BASE_TRACK_ID);
        int recordIndex = SingleTrack.findMaxClipIndex(ProjectManager.recordedPath);
        recordCounter.set(recordIndex + 1);

    }

    private void onTrackOrderChanged() {
    }

    /**
     * Returns the neighbour in list order, where up means the lower index; null when the id is
     * unknown or the track is already first (up) or last (down).
     */
    private SingleTrack findAdjacentTrack(boolean up, int id) {
        SingleTrack track = findTrackById(id);
        if (track != null) {
            int index = tracks.indexOf(track);
            if (up) {
                index--;
            } else {
                index++;
            }
            if (index < 0) {
                return null;
            }
            if (index > (tracks.size() - 1)) {
                return null;
            }
            return tracks.get(index);
        }
        return null;
    }

    /**
     * Codes -1 and -2 get a message; other codes show none. The work is posted to the UI thread
     * because the decode result arrives on a worker thread. The task is cancelled and onPostExecute
     * is then called directly to close the dialog and zero the counters.
     */
    private void showLoadError(final int errorCode, final ProgressTask progressTask) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorCode == -1) {
                    Toast.makeText(activity, "File not supported", Toast.LENGTH_SHORT).show();
                } else if (errorCode == -2) {
                    Toast.makeText(activity, "Maximum File reached", Toast.LENGTH_SHORT).show();
                }
                if (progressTask != null) {
                    progressTask.cancel(false);
                    progressTask.onPostExecute("");
                }
            }
        });
    }

    /**
     * Linear search by id; null when no track has it.
     */
    private SingleTrack findTrackById(int id) {
        for (SingleTrack track : tracks) {
            if (track.trackId == id) {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns a result code that showLoadError turns into a message.
     */
    private native int decodeTrackJNI(String fullName, String trackName, int channels);

    /**
     * Converts zoomed pixels to seconds: 600 px at zoom 2 is 600 / 300 = 2 s.
     */
    private void seekOnTimeline(float x) {
        seekOnTouchTime(x / getPixelsPerSecond());
    }

    private void refreshMaxTrackTime() {
        updateMaxTrackTime();
    }

    /**
     * Scans every track's getMaxEnd and keeps the largest; with no tracks the result is 0.
     */
    private int updateMaxTrackTime() {
        int globalEnd = 0;
        for (SingleTrack track : tracks) {
            if (track.waveView.getMaxEnd() > globalEnd) {
                globalEnd = track.waveView.getMaxEnd();
            }
        }
        maxTrackTime = globalEnd;
        return maxTrackTime;
    }

    private native void insertSingleTrackJNI(int id);

    /**
     * Returns the current counter value and then increments it, so ids are unique within this
     * object.
     */
    private int nextTrackId() {
        return trackIdCounter.getAndIncrement();
    }

    /**
     * Marks only the track whose id equals selectedTrackId as selected and clears every other; if
     * the id matches none, all are cleared.
     */
    private void updateTrackSelection() {
        if (skipNextSelection) {
            skipNextSelection = false;
            return;
        }
        if (tracks.size() <= 0) {
            return;
        }
        for (SingleTrack track : tracks) {
            if (track.trackId == selectedTrackId) {
                track.setSelected(true);
            } else {
                track.setSelected(false);
            }
        }
    }

    private native void liveVolControl(float volume, float volLeft, float volRight, boolean stereo);

    /**
     * Zoom 2 gives 300 pixels per second.
     */
    private float getPixelsPerSecond() {
        return BASE_PIXELS_PER_SECOND * zoom;
    }

    private native void onLeftVolChanged(int id, float jvolleft);

    private native void onRightVolChanged(int id, float jvolRight);

    private native void recordedTrackJNI(String folderPath, String trackName, int filesize);

    private native void removeSelectedTrack(int id);

    private native void seekOnTouchTime(float time);

    private native void selectedTrackVol(int id, float jvol);

    /**
     * Returns lastResult at once; the track itself is built by runOnUiThread, which runs the work
     * immediately when called on the UI thread and posts it otherwise.
     */
    public double addTrack(final String fileName, final boolean restoreFromProject, final ProjectManager.TrackData trackMeta, final TrackLoadCallback callback) {
        if (tracks.size() >= 50) {
            showTrackLimitDialog();
            return 0;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Playback is stopped before the track list changes.
                mediaController.stopButton.performClick();
                int newTrackId = nextTrackId();
                final String newTrackName = FilenameUtils.getBaseName(fileName);
                // A null base name falls back to "Unknown".
                String trackName = newTrackName == null ? "Unknown" : newTrackName;
                SingleTrack newTrack = new SingleTrack(activity, waveCollection, trackControl, trackName,
                        newTrackId, SingleTrack.ChannelMode.STEREO, editingMode, zoom);
                // Tracks added here are stereo; createTrack makes mono ones.
                tracks.add(newTrack);

                newTrack.setViewIndex(tracks.indexOf(newTrack));
                // The id is passed to the native side before callbacks are wired and the view is
                // aligned.
                insertSingleTrackJNI(newTrackId);
                if (trackListener != null) {
                    trackListener.onTrackAdded(newTrackId, trackName);
                }
                // Wiring the callbacks here lets the track's attach event apply saved levels and
                // run the load callback.
                wireTrackCallbacks(newTrack, trackMeta, callback);
                // The new row takes the current scroll and zoom so it lines up with existing rows.
                newTrack.waveView.setScrollPixels(timeLine.getStartPoint() * zoom);
                newTrack.waveView.setZoom(zoom);
                newTrack.setY(waveCollection.getYOffset());

                playheadPointer.bringToFront();
                // Restored tracks read params by position: 0 volume, 2 mute, 3 FX, 4 solo; params
                // 1 is not read here.
                float volume = 100;
                if (restoreFromProject && trackMeta != null) {
                    volume = Float.parseFloat(trackMeta.params.get(0));
                    // M and FX are restored through their buttons, which also tell the engine; S
                    // only shows, as the saved mutes already hold what it did.
                    if (Boolean.parseBoolean(trackMeta.params.get(2)))
                        newTrack.controlView.muteButton.performClick();
                    if (Boolean.parseBoolean(trackMeta.params.get(3)))
                        newTrack.controlView.fxButton.performClick();
                    newTrack.controlView.soloButton.setChecked(Boolean.parseBoolean(trackMeta.params.get(4)));
                }
                MixerAdapter.MixerTrack mixerItem = mixerAdapter.createTrack(newTrackId, trackName, volumeListener, volume);
                mixerItems.add(mixerItem);
                mixerAdapter.notifyDataSetChanged();
                // The plugin panel gets the project metadata so it can restore that track's
                // settings.
                pluginPanel.addItem(newTrackId, trackName, trackMeta);
                // Only a restored track's volume is set on the mixer row after creation.
                if (restoreFromProject) {
                    mixerItem.setVolume(volume, false);
                }
                refreshMaxTrackTime();
            }
        });
        return lastResult;
    }

    /**
     * Returns the target track's id on success, or -1 when there is no neighbour, the channel
     * modes differ or the clip is not found.
     */
    @Override
    public int moveClipToAdjacentTrack(boolean moveUp, int trackId, WaveEditorView.Piece item) {
        SingleTrack targetTrack = findAdjacentTrack(moveUp, trackId);
        if (targetTrack == null) {
            return -1;
        }
        // This lookup finds the same id that findAdjacentTrack already resolved, so sourceTrack is
        // not null here.
        SingleTrack sourceTrack = findTrackById(trackId);
        // Clips move only between tracks of the same channel mode.
        if (targetTrack.channelMode != sourceTrack.channelMode) {
            ToastHelper.showToast(context, "Can't move clip from "
                    + (sourceTrack.channelMode == SingleTrack.ChannelMode.MONO ? "Mono" : "Stereo")
                    + " to "
                    + (targetTrack.channelMode == SingleTrack.ChannelMode.MONO ? "Mono" : "Stereo"));
            return -1;
        }
        SingleTrack.SubTrack subTrack = sourceTrack.findSubTrackById(item.trackId);
        if (subTrack != null) {
            if(clipPending) {
                clipPending = false;
            }
            // The snapshot is pushed before anything changes, with both track ids, so undo can
            // rebuild source and target.
            clipEditor.history.push(clipEditor.createSnapshot(trackId, subTrack.subTrackId, EditorPanel.EditType.CLIP_TRACK_MOVE, tracks, targetTrack.trackId));
            SingleTrack.SubTrack existingTrack = targetTrack.findSubTrack(subTrack.name);
            // If the target already holds a clip from the same file, the piece joins that clip
            // instead of registering the file again.
            if(existingTrack != null) {
                existingTrack.updatePiece(item, false);
            } else {
                final int newId = targetTrack.nextSubTrackId();
                // Clips are stored as name plus ".aet"; File.length() gives 0 for a missing file.
                File newFile = new File(subTrack.name + ".aet");
                int fileSize = (int) newFile.length();
                // The engine learns of the clip first, with the playhead in seconds, and then the
                // track adds it to its views.
                targetTrack.insertSubTrackJni(newFile.getPath(), targetTrack.trackId, newId, fileSize, playheadTime / getPixelsPerSecond());
                targetTrack.addSubTrack(subTrack.name, newId, false, -1, false, 0, true, item, false);
            }
            refreshMaxTrackTime();
            waveCollection.invalidate();
            return targetTrack.trackId;
        }
        return -1;
    }

    @Override
    public void disarmTracks() {
        for (SingleTrack track : tracks) {
            track.controlView.recordButton.setChecked(false);
            track.recordArmed = false;
        }
    }

    @Override
    public void onVerticalScroll(float scrollY) {
        for (SingleTrack track : tracks) {
            track.setY(scrollY);
        }
    }

    @Override
    public void onZoomBegin(float scaleFactor, float currentSpan) {
        scrubbing = true;
        if (MediaController.playing) {
            playheadPointer.setVisibility(View.INVISIBLE);
            playheadHeader.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onZoomChanged(float scaleFactor, boolean animate) {
        scrubbing = false;
        playheadTime = playheadNormalized * zoom;

        refreshMaxTrackTime();
        playheadPointer.setVisibility(View.VISIBLE);
        playheadHeader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrackRemovalRequested(int trackId) {
        final SingleTrack track = findTrackById(trackId);
        if (track != null) {
            track.controlView.removeButton.performClick();
        }
    }

    @Override
    public void onItemLongPress(int trackId, MotionEvent event) {
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                track.waveView.showTouchMenu(event);
            }
        }
    }

    @Override
    public void pasteItem(int targetTrackId, WaveEditorView.Piece item) {
        if (item == null) {
            return;
        }
        for (SingleTrack targetTrack : tracks) {
            if (targetTrack.trackId == targetTrackId) {
                SingleTrack sourceTrack = null;
                for (SingleTrack candidate : tracks) {
                    // The source is the track whose id matches the piece's ownerId.
                    if(candidate.trackId == item.ownerId) {
                        sourceTrack = candidate;
                        break;
                    }
                }
                if(sourceTrack != null) {
                    if (targetTrack.channelMode != sourceTrack.channelMode) {
                        ToastHelper.showToast(context, "Can't copy clip from "
                                + (sourceTrack.channelMode == SingleTrack.ChannelMode.MONO ? "Mono" : "Stereo")
                                + " to "
                                + (targetTrack.channelMode == SingleTrack.ChannelMode.MONO ? "Mono" : "Stereo"));
                        return;
                    }

                    SingleTrack.SubTrack subTrack = sourceTrack.findSubTrackById(item.trackId);
                    if (subTrack != null) {
                        SingleTrack.SubTrack existingTrack = targetTrack.findSubTrack(subTrack.name);
                        if (existingTrack != null) {
                            // updatePiece gets true here and false when moving.
                            existingTrack.updatePiece(item, true);
                        } else {
                            final int newId = targetTrack.nextSubTrackId();
                            File newFile = new File(subTrack.name + ".aet");
                            int fileSize = (int) newFile.length();
                            targetTrack.insertSubTrackJni(newFile.getPath(), targetTrack.trackId, newId, fileSize, playheadTime / getPixelsPerSecond());
                            targetTrack.addSubTrack(subTrack.name, newId, true, -1, false, 0, true, item, true);
                        }
                        refreshMaxTrackTime();
                        waveCollection.invalidate();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs the native export on a new thread while a ProgressTask shows progress polled from
     * exportProgress.
     */
    public void exportMix(final int formatId, final String exportPath, final String fileName, final boolean onRange) {
        // The mode is set before the task is created, since onPreExecute reads it.
        loadMode = LoadMode.SAVING_AUDIO;
        mediaController.stopButton.performClick();
        progressTask = new ProgressTask();
        progressTask.execute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (onRange) {
                    // Range export turns timeline pixels into seconds at zoom 1: range 300 to 1500
                    // exports from 2 s to 10 s.
                    exportAudio(formatId, exportPath, fileName, timeLine.rangeStart / BASE_PIXELS_PER_SECOND, timeLine.rangeEnd / BASE_PIXELS_PER_SECOND);
                } else {
                    // A full export runs from 0 to the largest clip end over 150, so an end at
                    // 4500 px gives 30 s.
                    exportAudio(formatId, exportPath, fileName, 0, updateMaxTrackTime() / BASE_PIXELS_PER_SECOND);
                }
            }
        }).start();
    }

    @Override
    public void onMoveTrack(int trackId, boolean moveUp) {
        final SingleTrack adjacentTrack = findAdjacentTrack(moveUp, trackId);
        if (adjacentTrack == null) {
            return;
        }
        final SingleTrack selectedTrack = findTrackById(trackId);
        Collections.swap(tracks, tracks.indexOf(adjacentTrack), tracks.indexOf(selectedTrack));
        adjacentTrack.setViewIndex(tracks.indexOf(adjacentTrack));
        selectedTrack.setViewIndex(tracks.indexOf(selectedTrack));
        waveCollection.invalidate();
    }

    @Override
    public void drawWaves(Canvas canvas) {
        for (SingleTrack track : tracks) {
            track.draw(canvas);
        }
    }

    /**
     * Gives a track every callback it needs, closing over its project metadata and load callback;
     * addTrack and createTrack call this for each new track.
     */
    public void wireTrackCallbacks(final SingleTrack track, final ProjectManager.TrackData meta, final TrackLoadCallback callback) {
        track.setCallback(new SingleTrack.TrackCallback() {
            @Override
            public void onTrackAttached(int trackId) {
                if (meta != null) {
                    track.waveView.setLevelPoints(meta.levels);
                }
                if (callback != null) {
                    callback.onTrackFileLoaded(null, track.trackId);
                }
                // A newly attached track makes the tracks editable through isEditable.
                clipPending = true;
                refreshMaxTrackTime();
            }

            @Override
            public void onTrackEdit(int trackId, int subTrackId, EditorPanel.EditType editType, int dropTrackId) {
                if(clipPending) {
                    clipPending = false;
                }
                // Each edit pushes one snapshot of all tracks for undo.
                clipEditor.history.push(clipEditor.createSnapshot(trackId, subTrackId, editType, tracks, dropTrackId));
            }

            @Override
            public void onTrackRemoveConfirmed(int trackId, boolean deleteFiles, SingleTrack track) {
                selectedTrackId = trackId;
                // Clip names are copied first because clearSelectedTrack removes the track from
                // the list.
                ArrayList<String> list = new ArrayList<>();
                for (SingleTrack.SubTrack subTrack : track.subTracks) {
                    list.add(subTrack.name);
                }
                // selectedTrackId was set just above, so this removes the confirmed track.
                clearSelectedTrack();
                if (deleteFiles) {
                    for (String clipName : list) {
                        File clip = new File(clipName + ".aet");
                        // The folder name decides whether a clip may be deleted: Clips, Recorded
                        // or the project's own folder, ignoring case; files elsewhere are kept.
                        String clipDirName = clip.getParentFile().getName();
                        boolean isProjectClip = false;
                        String projectName = trackListener.getProjectName();
                        // An empty project name skips the project-folder match.
                        if (!projectName.isEmpty()) {
                            if (clipDirName.equalsIgnoreCase(projectName)) {
                                isProjectClip = true;
                            }
                        }
                        if (clipDirName.equalsIgnoreCase("Clips") || clipDirName.equalsIgnoreCase("Recorded") || isProjectClip) {
                            boolean inUse = false;
                            // The removed track is no longer in the list, so only other tracks can
                            // keep a clip in use; the name comparison ignores case.
                            for (SingleTrack iteratee : tracks) {
                                for (SingleTrack.SubTrack iterateeClip : iteratee.subTracks) {
                                    if (iterateeClip.name.equalsIgnoreCase(clipName)) {
                                        inUse = true;
                                    }
                                }
                            }
                            // An unused clip loses both its .aet file and its .aep file.
                            if (!inUse) {
                                File aepFile = new File(clipName + ".aep");
                                if (clip.exists()) {
                                    clip.delete();
                                }
                                if (aepFile.exists()) {
                                    aepFile.delete();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public float getCursorPosition() {
                return playheadTime / zoom;
            }

            @Override
            public void onProcessingFinished(final String outputPath, final int trackId, final int subTrackId, final int pieceId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (SingleTrack track : tracks) {
                            if (track.trackId == trackId) {
                                int newId = track.nextSubTrackId();
                                File newFile = new File(outputPath + ".aet");
                                int fileSize = (int) newFile.length();
                                track.insertSubTrackJni(newFile.getPath(), trackId, newId, fileSize, playheadTime / getPixelsPerSecond());
                                track.addSubTrack(outputPath, newId, true, subTrackId, true, pieceId, false, null, false);
                                refreshMaxTrackTime();
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onTrackClicked(int trackId) {
                refreshMaxTrackTime();
                selectedTrackId = trackId;
                updateTrackSelection();
                updateMaxTrackTime();
            }

            @Override
            public void onSoloChanged(int trackId, boolean state) {
                // Solo on mutes and unsolos every other track and unmutes this one; solo off
                // clears every mute and solo.
                if (state) {
                    for (SingleTrack iteratee : tracks) {
                        if (iteratee.trackId != trackId) {
                            iteratee.controlView.muteButton.setChecked(true);
                            iteratee.controlView.soloButton.setChecked(false);
                            iteratee.onMute(iteratee.trackId, true);
                        } else {
                            iteratee.onMute(trackId, false);
                            iteratee.controlView.muteButton.setChecked(false);
                        }
                    }
                } else {
                    for (SingleTrack other : tracks) {
                        other.controlView.muteButton.setChecked(false);
                        other.controlView.soloButton.setChecked(false);
                        other.onMute(other.trackId, false);
                    }
                }
            }

            @Override
            public void onRecordArmToggled(int trackId, boolean stateChecked) {
                // Any arm toggle during a recording stops the recording instead.
                if (mediaController.recording) {
                    mediaController.stopButton.performClick();
                    return;
                }
                // recordArmed marks this track, and setRecordingState records into the first
                // track that has it. Other mono tracks lose their record check; stereo tracks keep
                // the check but lose the flag. Unchecking clears this track's flag.
                if (stateChecked) {
                    for (SingleTrack iteratee : tracks) {
                        if (iteratee.trackId == trackId) {
                            iteratee.controlView.recordButton.setChecked(true);
                            iteratee.recordArmed = true;
                        } else {
                            if (iteratee.channelMode == SingleTrack.ChannelMode.MONO) {
                                iteratee.controlView.recordButton.setChecked(false);
                            }
                            iteratee.recordArmed = false;
                        }
                    }
                } else {
                    SingleTrack track = findTrackById(trackId);
                    if (track != null)
                        track.recordArmed = false;
                }
            }

            @Override
            public boolean isEditable() {
                return clipPending;
            }

            @Override
            public void notifyChanged() {
                clipPending = true;
            }
            @Override
            public String getProjectName() {
                return trackListener.getProjectName();
            }

            @Override
            public void onProcessingStarted(int trackId) {
                if(MediaController.playing) {
                    mediaController.playButton.performClick();
                }
            }
        });
    }

    public void setTrackListener(TrackListener listener) {
        this.trackListener = listener;
    }

    @Override
    public void onToolAction(EditorPanel.EditCommand command, MotionEvent e, int id) {
        for (SingleTrack track : tracks) {
            if (track.trackId == id) {
                track.waveView.handleTouch(command, e);
            }
        }
    }

    @Override
    public void setToolEnabled(EditorPanel.EditCommand command, boolean enabled) {
        for (SingleTrack track : tracks) {
            track.waveView.setToolEnabled(command, enabled);
        }
    }

    /**
     * Checks the extension, shows the loading dialog, reads the channel count on this thread and
     * runs the native decode on a new one.
     */
    public void loadAudioFile(String filePath) {
        // Playback is stopped and the playhead timer cancelled before decoding starts.
        mediaController.stopButton.performClick();
        File file = null;
        try {
            file = new File(filePath);
        } catch (NullPointerException e) {
            Toast.makeText(activity, "Not able to load audio file \n" +
                            "1. File format not supported \n" +
                            "2. or Try with another File Explorer ",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The pattern ignores case and matches names that end in mp3, wav or m4a; any other name
        // gets the toast below.
        if (file.getName().matches("(?i:.*.(mp3|wav|m4a))")) {
            final String fileName = FilenameUtils.getBaseName(file.getPath());
            if (file != null) {
                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                }
                paused = false;
                // Loading mode must be set before the task is created so the loading dialog is
                // shown.
                loadMode = LoadMode.LOADING_AUDIO;
                progressTask = new ProgressTask();
                progressTask.execute();
                // Only the first track of the file is checked; if reading fails, channels stays at
                // 2.
                MediaExtractor extractor = new MediaExtractor();
                int channels = 2;
                try {
                    extractor.setDataSource(file.getPath());
                    if (extractor.getTrackCount() > 0) {
                        MediaFormat format = extractor.getTrackFormat(0);
                        if (format != null) {
                            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    // fall back to the default stereo channel count
                }
                // The extractor is released before the decode starts.
                extractor.release();
                final String path = file.getPath();
                final int channelCount = channels;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the decode returns, showLoadError shows any message and closes the
                        // loading dialog.
                        int errorCode = decodeTrackJNI(path, fileName, channelCount);
                        showLoadError(errorCode, progressTask);
                    }
                }).start();
            }
        } else {
            Toast.makeText(activity, "Not able to load audio file \n" +
                            "1. File format not supported \n" +
                            "2. or Try with another File Explorer ",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the file at trackPath plus ".aet" as a new clip of the track with trackId; nothing
     * happens if no track has that id.
     */
    public void addClipToTrack(String trackPath, int trackId, ArrayList<ProjectManager.Piece> pieceParams) {
        for (SingleTrack track : tracks) {
            if (trackId != track.trackId) {
                continue;
            }
            int newId = track.nextSubTrackId();
            File newFile = new File(trackPath + ".aet");
            int fileSize = (int) newFile.length();
            // The playhead in seconds goes to the engine with the clip.
            track.insertSubTrackJni(newFile.getPath(), trackId, newId, fileSize, playheadTime / getPixelsPerSecond());
            track.addSubTrack(trackPath, newId, true, -1, false, 0, false, null, false);
            // On restore, the saved pieces replace the clip's default pieces.
            if (pieceParams != null) {
                track.waveView.replaceTrackPieces(pieceParams, newId);
            }
            break;
        }
    }

    /**
     * Makes a mono track named Track-N with an empty clip at the playhead and arms it for
     * recording; addEmptySubTrack fills trackData, which the caller reads.
     */
    void createTrack(ArrayList<Integer> trackData) {
        final int newTrackId = nextTrackId();
        String newTrackName = "Track-" + trackNameCounter.getAndIncrement();
        final SingleTrack newTrack = new SingleTrack(activity, waveCollection, trackControl, newTrackName,
                newTrackId, SingleTrack.ChannelMode.MONO, editingMode, zoom);
        // Callbacks are wired before the empty clip is added and before the track joins the list.
        wireTrackCallbacks(newTrack, null, null);
        // The clip starts at the unzoomed playhead, truncated to a whole pixel.
        newTrack.addEmptySubTrack(trackData, (int) getPlayheadNormalized());
        tracks.add(newTrack);
        newTrack.waveView.setScrollPixels(timeLine.getStartPoint() * zoom);
        newTrack.waveView.setZoom(zoom);
        newTrack.setViewIndex(tracks.indexOf(newTrack));
        newTrack.setY(waveCollection.getYOffset());
        playheadPointer.bringToFront();
        MixerAdapter.MixerTrack mixerItem = mixerAdapter.createTrack(newTrackId, newTrackName, volumeListener, 100);
        mixerItems.add(mixerItem);
        mixerAdapter.notifyDataSetChanged();
        pluginPanel.addItem(newTrackId, newTrackName, null);
        // Unlike addTrack, the native side hears of this track only after the mixer and plugin
        // rows exist.
        insertSingleTrackJNI(newTrackId);
        if (trackListener != null) {
            trackListener.onTrackAdded(newTrackId, newTrackName);
        }
        // Arms the new track the same way onRecordArmToggled does.
        for (SingleTrack iteratee : tracks) {
            if (iteratee.trackId == newTrackId) {
                iteratee.controlView.recordButton.setChecked(true);
                iteratee.recordArmed = true;
            } else {
                if (iteratee.channelMode == SingleTrack.ChannelMode.MONO) {
                    iteratee.controlView.recordButton.setChecked(false);
                }
                iteratee.recordArmed = false;
            }
        }
        refreshMaxTrackTime();
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // Only the undo and redo controls follow this flag.
        clipEditor.setUndoRedoEnabled(enabled);
    }

    @Override
    public void setRecordingState(boolean startRecord, boolean inputRecord) {
        if (startRecord) {
            SingleTrack selectedTrack = null;
            boolean found = false;
            // The first track with recordArmed set is the armed one and gets the new empty clip.
            // If none is armed, a new mono track is created and armed.
            for (SingleTrack track : tracks) {
                if (track.recordArmed) {
                    found = true;
                    selectedTrack = track;
                    break;
                }
            }
            ArrayList<Integer> trackData = new ArrayList<>();
            // addEmptySubTrack fills trackData; items 0 and 1 go to startRecordJni.
            if (found && selectedTrack != null) {
                selectedTrack.addEmptySubTrack(trackData, (int) getPlayheadNormalized());
            } else {
                createTrack(trackData);
            }
            // Example: if trackData.get(0) is 2142 and recordCounter is 5, the name is "AUD-02-5".
            String recordedName = "AUD-" + String.format("%02d", (trackData.get(0) + 1) - BASE_TRACK_ID) + "-" + recordCounter.getAndIncrement();
            String projectDir = trackListener.getProjectName();
            // With a project name whose folder exists under projectsPath, the take goes there with
            // the project name as prefix; otherwise it goes under recordedPath.
            if (!projectDir.isEmpty()) {
                String defaultPath = ProjectManager.recordedPath + File.separator + recordedName + ".aet";
                File projectFolder = new File(ProjectManager.projectsPath + File.separator + projectDir);
                if (projectFolder.exists()) {
                    defaultPath = ProjectManager.projectsPath + File.separator + projectDir + File.separator + projectDir + "-" + recordedName + ".aet";
                }
                mediaController.startRecordJni(defaultPath, trackData.get(0), trackData.get(1));
            } else {
                String defaultPath = ProjectManager.recordedPath + File.separator + recordedName + ".aet";
                mediaController.startRecordJni(defaultPath, trackData.get(0), trackData.get(1));
            }
            // Recording also starts playback when it is not already running.
            if (!MediaController.playing) {
                mediaController.setPlaying(true);
            }
        } else {
            // Stop acts only on the first armed track; if none is armed, nothing is stopped here.
            for (SingleTrack track : tracks) {
                if (track.recordArmed) {
                    track.stopPeakTimers();
                    if (MediaController.playing) {
                        mediaController.setPlaying(false);
                    }
                    // stopRecordJni returns the path of the file that addRecordedTrack hands to
                    // the native side.
                    addRecordedTrack(mediaController.stopRecordJni());
                    break;
                }
            }
        }
    }

    @Override
    public boolean requestState(MediaController.PlaybackAction action, boolean fromClick) {
        switch (action) {
            case RESTART:
                // Restart moves the playhead to zero without touching the play flags or the timer.
                playheadTime = 0;
                playheadNormalized = 0;
                playheadX = 0;
                playheadPointer.setX(playheadTime);
                playheadHeader.setPosi(playheadTime);
                waveCollection.setXOffset(0);
                return true;
            case PAUSE:
                // Pause stops the timer but keeps the playhead where it is.
                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                }
                break;
            case STOP:
                playheadTime = 0;
                playheadNormalized = 0;
                playheadX = 0;
                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                }
                playheadPointer.setX(0);
                playheadHeader.setPosi(0);
                waveCollection.setXOffset(0);
                // One uiUpdater run redraws the clock at zero; playing is set false below before
                // it runs, so it does not repost.
                uiHandler.post(uiUpdater);
                break;
            case PLAY:
                // Play is refused only with no tracks and no recording in progress.
                if (tracks.size() <= 0 && !mediaController.recording) {
                    return false;
                }
                paused = true;
                startPlaybackTimer();
                playing = true;
                uiHandler.post(uiUpdater);
                return true;
            default:
                return true;
        }
        // Pause and stop both end here, clearing both flags.
        playing = false;
        paused = false;
        return true;
    }

    @Override
    public Pair<Integer, Integer> findItemAt(float offset, float touchY) {
        int trackCount = tracks.size();
        // Row index is (touchY - offset) / row height: with height 200, offset 50 and touchY 450
        // this is 400 / 200 = 2.
        int trackIndex = (int) ((-offset + touchY) / (context.getResources().getDimension(R.dimen.wave_height)));
        if (trackIndex > -1 && trackIndex < trackCount) {
            // Returns the track id with its row index, or null outside the rows.
            return new Pair<>(tracks.get(trackIndex).trackId, trackIndex);
        }
        return null;
    }

    @Override
    public void setZoom(float scaleFactor) {
        zoom = scaleFactor;
        for (SingleTrack iteratee : tracks) {
            iteratee.waveView.setZoom(zoom);
        }
        timeLine.setScale(zoom);
        gridView.setScale(zoom);
    }

    @Override
    public void setScrollX(float offsetX, boolean scrollStopped) {
        for (SingleTrack iteratee : tracks) {
            iteratee.waveView.setScrollX(offsetX);
        }
        timeLine.setXOffset(offsetX);
        gridView.setXOffset(offsetX);
        // Example: playheadNormalized 600, offsetX 200, zoom 2 give playheadX 800.
        playheadX = (playheadNormalized - offsetX) * zoom;
        playheadPointer.setX(playheadX);
        playheadHeader.setPosi(playheadX);
    }

    /**
     * Strips the extension and passes folder, base name and file size to the native side on a new
     * thread.
     */
    public void addRecordedTrack(String recordedFilePath) {
        final File file = new File(recordedFilePath);
        final String parent = file.getParent();
        final String recordedFile = FilenameUtils.removeExtension(file.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordedTrackJNI(parent, recordedFile, (int) file.length());
            }
        }).start();
    }

    @Override
    public boolean isReady() {
        if (tracks.size() < 50) {
            return true;
        }
        showTrackLimitDialog();
        return false;
    }

    /**
     * Removes the selected track, or the last one when none is selected, from the mixer, engine,
     * views, list and plugin panel, then renumbers rows and resets the selection.
     */
    public void clearSelectedTrack() {
        mediaController.stopButton.performClick();
        if (tracks.size() <= 0) {
            return;
        }
        // Track ids start at 2141, so 0 or less means no selection.
        if(selectedTrackId <= 0) {
            selectedTrackId = tracks.get(tracks.size() - 1).trackId;
        }
        for (SingleTrack track : tracks) {
            if (track.trackId == selectedTrackId) {
                // Counts the rows before the match, so notifyItemRemoved receives the row's adapter
                // position.
                int mixerPosition = 0;
                for (MixerAdapter.MixerTrack mixerItem : mixerItems) {
                    if (mixerItem.trackId == selectedTrackId) {
                        mixerItems.remove(mixerItem);
                        break;
                    }
                    mixerPosition++;
                }
                // Because the live row is at position 0, the first track row is at position 1.
                mixerAdapter.notifyItemRemoved(mixerPosition);
                removeSelectedTrack(selectedTrackId);
                track.removeView();
                tracks.remove(track);
                if (trackListener != null) {
                    trackListener.onTrackRemoved(selectedTrackId);
                }
                break;
            }
        }
        // The plugin panel removal runs even when no track matched.
        pluginPanel.removeItem(selectedTrackId);
        // Remaining tracks get fresh view indexes 0, 1, 2 so rows close the gap.
        int index = 0;
        for (SingleTrack track : tracks) {
            track.setViewIndex(index);
            index++;
        }
        onTrackOrderChanged();
        refreshMaxTrackTime();
        selectedTrackId = -1;

    }

    /**
     * Same value as getCursorPosition gives the tracks.
     */
    public float getPlayheadNormalized() {
        return playheadTime / zoom;
    }

    /**
     * Posted to the UI thread so callers on any thread can show it.
     */
    public void showTrackLimitDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Maximum Track Reached");
                    builder.setMessage("Can't add more track \n reached 50 tracks");
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Native export from startTime to endTime in seconds; exportMix calls it on a worker thread.
     */
    public native void exportAudio(int formatId, String exportFolder, String exportedName, float startTime, float endTime);

    /**
     * Shows the exported path with play, open-folder, share and done buttons; each action catches
     * failures and shows a toast instead.
     */
    void exportCompleteInfo(final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.export_complete_dialog, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                TextView pathView = (TextView) dialogView.findViewById(R.id.export_complete_location);
                pathView.setText(path);
                Button playButton = (Button) dialogView.findViewById(R.id.export_done_play);
                Button openFolder = (Button) dialogView.findViewById(R.id.export_done_explorer);
                Button sendFile = (Button) dialogView.findViewById(R.id.export_done_share);
                Button doneButton = (Button) dialogView.findViewById(R.id.export_done_done);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            File file = new File(path);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file is opened as audio by any app the user picks.
                            intent.setDataAndType(Uri.fromFile(file), "audio/*");
                            activity.startActivity(Intent.createChooser(intent, null));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                openFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The folder part of the path, with its trailing separator, is handed
                            // to a content picker.
                            String rootDir = FilenameUtils.getFullPath(path);
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            Uri uri = Uri.parse(rootDir);
                            intent.setDataAndType(uri, "audio/*");
                            activity.startActivity(Intent.createChooser(intent, "Open folder"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Couldn't open explorer! ", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                sendFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Sharing goes through a FileProvider with authority package name plus
                            // ".files", and the read grant lets the receiving app open it.
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", new File(path));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(Intent.createChooser(intent, "Share Audio File"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Each 40 ms tick hands its work to the UI thread, which moves the pointer and advances the
     * playhead, pages the view and applies looping.
     */
    public void startPlaybackTimer() {
        playbackTimer = new Timer();
        // A one-element array lets the anonymous task change the flag, so priority is raised only
        // on the first run.
        final boolean[] started = {false};
        playbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!started[0]) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    started[0] = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pointer is drawn at the position from the previous tick before the
                        // values advance.
                        playheadPointer.setX(playheadX);
                        playheadHeader.setPosi(playheadX);
                        // 25 ticks of pixels-per-second / 25 make one second per second; at zoom 1
                        // each tick adds 6 px.
                        playheadTime = playheadTime + (getPixelsPerSecond() / 25f);
                        playheadNormalized = playheadNormalized + (getPixelsPerSecond() / zoom) / 25f;
                        // Right edge of the visible area in zoomed pixels.
                        float screenLength = waveCollection.getXOffset() * zoom + timeLine.getWidth();
                        playheadX = playheadX + (getPixelsPerSecond() / 25f);
                        // Example at zoom 1, offset 0, width 1000: at playheadTime 1000 the
                        // pointer returns to the left edge and the view is paged.
                        if (playheadTime >= screenLength) {
                            playheadX = 0;
                            // A playhead more than 100 px past the edge moves the offset to the
                            // playhead itself; otherwise the offset moves to the old edge.
                            float scrollLength = playheadTime - screenLength > 100 ? playheadTime : screenLength;
                            waveCollection.setXOffset(scrollLength);
                        }
                        // jump back to the loop start once the playhead passes the loop end
                        if (!mediaController.recording) {
                            if (loopButton.getButtonState()) {
                                // Loop applies only when the loop button is on and no recording
                                // runs; rangeStart and rangeEnd are in unzoomed pixels.
                                if (playheadTime / zoom > timeLine.rangeEnd) {
                                    playheadX = (timeLine.rangeStart - waveCollection.getXOffset()) * zoom;
                                    playheadTime = timeLine.rangeStart * zoom;
                                    playheadNormalized = timeLine.rangeStart;
                                    seekOnTimeline(playheadTime);
                                    // If the loop start is off screen, the view scrolls so it sits
                                    // at the left edge.
                                    if (playheadX < 0 || playheadX > waveCollection.getWidth()) {
                                        playheadX = 0;
                                        int scrollLength = (int) (timeLine.rangeStart * zoom);
                                        waveCollection.setXOffset(scrollLength);
                                    }
                                }
                            }
                        }
                    }
                });
            }

        }, 0, 40);
    }

    /**
     * Removes every track from the listener, views, list and engine, last first, then drops the
     * mixer rows other than the live channel and resets the plugin panel.
     */
    public void clearAllTracks() {
        if (tracks.size() <= 0) {
            return;
        }
        // Removing from the end keeps lastIndex valid, since each removal shrinks the list by one.
        int lastIndex = tracks.size() - 1;
        while(tracks.size() > 0) {
            SingleTrack removedTrack = tracks.get(lastIndex);
            trackListener.onTrackRemoved(removedTrack.trackId);
            removedTrack.removeView();
            tracks.remove(lastIndex);
            removeSelectedTrack(removedTrack.trackId);
            lastIndex--;
        }
        // The walk runs from the last mixer row down to row 1 and skips the row whose id is the
        // live channel's.
        int mixerIndex = mixerItems.size();
        if(mixerIndex > 0) {
            mixerIndex--;
            while(mixerIndex > 0) {
                MixerAdapter.MixerTrack mixerTrack = mixerItems.get(mixerIndex);
                if(mixerTrack.trackId != 9867567) {
                    mixerItems.remove(mixerTrack);
                    mixerAdapter.notifyItemRemoved(mixerIndex);
                }
                mixerIndex--;
            }
        }
        // The plugin panel keeps only the live entry, matching the mixer.
        pluginPanel.removeNonLive();
        int index = 0;
        for (SingleTrack track : tracks) {
            track.setViewIndex(index);
            index++;
        }
        onTrackOrderChanged();
        refreshMaxTrackTime();
        waveCollection.invalidate();
    }

    /**
     * Resets load progress so a new poll starts from 0.
     */
    public void initProgressBarJNI() {
        progressValue = 0;
    }

    public void initUpdateProgressExport() {

    }

    /**
     * Adds a new track for fileName; once it attaches, the same name is added as its first clip.
     */
    @SuppressWarnings("unused")
    public double onFileAddedJNI(final String fileName) {
        final TrackLoadCallback callback = new TrackLoadCallback() {
            @Override
            public void onTrackFileLoaded(String path, int trackId) {
                addClipToTrack(fileName, trackId, null);
            }
        };
        return addTrack(fileName, false, null, callback);
    }

    /**
     * Sets the load percent the loading dialog polls.
     */
    public void progressUpdater(int progress) {
        progressValue = progress;
    }

    @SuppressWarnings("unused")
    public double recordCompleted(final String recordedName, final int trackId, final int subTrackId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SingleTrack track : tracks) {
                    if (track.trackId == trackId) {
                        final int newId = track.nextSubTrackId();
                        File newFile = new File(recordedName + ".aet");
                        int fileSize = (int) newFile.length();
                        track.insertSubTrackJni(newFile.getPath(), trackId, newId, fileSize, playheadTime / getPixelsPerSecond());
                        track.addSubTrack(recordedName, newId, true, subTrackId, false, 0, false, null, false);
                        // removeSubTrack(subTrackId) runs only after the finished file has been
                        // added.
                        track.removeSubTrack(subTrackId);
                        refreshMaxTrackTime();
                        break;
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Sets the export phase; 1 and 2 change the dialog title.
     */
    public void setProgressStep(int step) {
        exportStep = step;
    }

    /**
     * Sets the export percent; 100 ends the export task's loop.
     */
    public void updateProgressExport(int progress) {
        exportProgress = progress;
    }

    /**
     * Hooks the host supplies through setTrackListener: track added and removed, tab focus,
     * library and main menu requests, and the project name used for clip paths.
     */
    public interface TrackListener {
        void onTrackAdded(int id, String name);

        void onTrackRemoved(int id);

        void onTrackFocus(int tabIndex);

        void onOpenMusicLibrary();

        void onMainMenu();

        String getProjectName();
    }

    /**
     * LOADING_AUDIO polls progressValue with a plain bar; SAVING_AUDIO polls exportProgress with a
     * titled bar and percent text.
     */
    public enum LoadMode {
        LOADING_AUDIO, SAVING_AUDIO
    }

    /**
     * Called once a new track attaches, with its id, so a clip can be added to it.
     */
    public interface TrackLoadCallback {
        void onTrackFileLoaded(String path, int trackId);
    }
}
