/*
 * Main screen of the audio app. It first holds everything behind a check for the record-audio and
 * storage permissions. Once both are granted, it builds the tabbed screen, creates the native
 * engine, starts a background thread that feeds native peak levels to the meter, and restores the
 * last project. The effectTracks list mirrors the children of effectSpace index by index: one
 * effect rack per track plus the LIVE rack, which Tracks callbacks add, remove and show. The
 * lifecycle callbacks pause and wake that thread and the engine through a shared lock and paused
 * flag. onDestroy stops the thread before native teardown, and leaving with back records
 * recent_project in the aecommonpref preferences.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.audioelements.Controls.FilePathResolver;
import com.velnorel.audioelements.UI.DisplayApp;
import com.velnorel.audioelements.UI.PeakMeter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AEHome extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, TabHost.OnTabChangeListener, ProjectManager.ProjectListener, Tracks.TrackListener, AudioSettingsManager.DeviceEventListener {
    static {
        // Runs once when AEHome is first initialized, so the native library behind the JNIHelper
        // methods is loaded before startMainUi calls VPInstanceCreate.
        System.loadLibrary("AudioElements");
    }

    /**
     * Static, so other code can reach the display helper; startMainUi sets it from
     * DisplayApp.getInstance and refreshes it with this activity's metrics.
     */
    public static DisplayApp displayApp;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private SeekBar effectSeekBar;
    /**
     * True only while the user's finger is on effectSeekBar; it stops the seek bar and the racks'
     * scroll callbacks from driving each other in a loop.
     */
    private boolean seekBarTracking = false;
    /**
     * Registered in onResume and unregistered in onPause, and both only after startMainUi has run.
     */
    HeadsetReceiver headsetReceiver;
    private AudioSettingsManager audioSettingsManager;
    /**
     * Static and set by initProjectDir; loadRecentProject builds project file paths from it, so
     * initProjectDir has to run first.
     */
    static String projectDir;
    public static String explorerPath;

    private RelativeLayout masterHolder;
    private LinearLayout mediaPanel;
    /**
     * Index i here matches child i of effectSpace, because addEffectTrack appends to both; the
     * visibility loops and the list click handler look up children by this shared index.
     */
    ArrayList<EffectRackView> effectTracks;
    private ListView effectListView;
    ArrayList<String> effectNames;
    public LinearLayout effectSpace;
    Tracks tracks;
    private ProjectManager projectManager;
    private PeakMeter peakMeter;
    /**
     * Stays false while only the permission screen is shown; back, pause, resume and destroy skip
     * all main-screen work until startMainUi sets it.
     */
    private boolean initialized = false;
    /**
     * Loop condition of the peak thread; onDestroy clears it to end the loop.
     */
    boolean running = true;
    String outputFolderName = "OutPut";
    MasterVolumeController masterController;


    private Thread peakThread;
    /**
     * lock guards paused: the peak thread waits on lock while paused is true, and onResume and
     * onDestroy clear paused and call notifyAll to wake it.
     */
    private Object lock;
    private boolean paused;

    /**
     * Reads recent_project, defaulting to temp_project.tmp. For that name (case ignored) the temp
     * file is created and the current project saved into it when the file is absent, or loaded
     * when present. Any other name is loaded from projectDir only when that file exists; otherwise
     * nothing is loaded.
     */
    private void loadRecentProject() {
        SharedPreferences pref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
        String recentProjectName = pref.getString("recent_project", "temp_project.tmp");
        if (recentProjectName.equalsIgnoreCase("temp_project.tmp")) { // Default setting.
            // Use temp_project.tmp
            File defaultFile = new File(projectDir + File.separator + "temp_project.tmp");
            if (!defaultFile.exists()) {
                String state = Environment.getExternalStorageState();
                // With external storage not mounted, the temp file is placed under
                // data/data/<package>/<app name> instead.
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    defaultFile = new File("data/data/" + getPackageName() + File.separator + getString(R.string.app_name) + File.separator + "temp_project.tmp");
                }
                // A failed create or save is only printed, and startup continues with the current
                // project state.
                try {
                    defaultFile.createNewFile();
                    projectManager.saveProject(defaultFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                projectManager.loadFile(defaultFile);
            }
        } else { // Load recent project if file exists.
            File recentProjectFile = new File(projectDir + File.separator + recentProjectName);
            if (recentProjectFile.exists()) {
                projectManager.loadFile(recentProjectFile);
            }
        }
    }

    /**
     * samplesPath is a static field of ProjectManager, read here when the native engine is
     * created.
     */
    private String getSamplesPath() {
        return ProjectManager.samplesPath;
    }

    /**
     * Opens a chooser for openable, local-only audio. The pick returns to onActivityResult under
     * request code 41241, which has to match the case there. With no app able to handle it, a
     * toast asks for a file manager.
     */
    private void launchFilePicker() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("audio/*");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent intent = Intent.createChooser(target, "Select a File to Load");
        try {
            startActivityForResult(intent, 41241);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are both granted. Otherwise
     * it requests just the missing ones under code 8412 and returns false, and startup continues
     * in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        int recordPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        int writeExternalPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissionsNeeded = new ArrayList<>();
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionsNeeded.isEmpty()) {
            String[] permissions = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
            ActivityCompat.requestPermissions(this, permissions, 8412);
            return false;
        }
        return true;
    }

    /**
     * Builds a tab indicator from the tab_background layout with the given label text and icon
     * resource.
     */
    private View createTabView(LayoutInflater inflater, int resId, String text) {
        View v = inflater.inflate(R.layout.tab_background, null, false);
        TextView textView = (TextView) v.findViewById(R.id.tab_text);
        textView.setText(text);
        ImageView imageView = (ImageView) v.findViewById(R.id.tab_menu_img);
        imageView.setImageResource(resId);
        return v;
    }


    /**
     * Installs a fresh adapter each time, highlighting trackId. Tapping a row highlights that
     * row's track and shows only the effectSpace child whose list entry has the same trackId,
     * hiding every other child.
     */
    private void bindEffectTrackList(int trackId) {
        final EffectTrackAdapter adapter = new EffectTrackAdapter(AEHome.this, effectTracks, trackId);
        effectListView.setAdapter(adapter);
        effectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EffectRackView effectItem = effectTracks.get(position);
                adapter.setHighlightedId(effectItem.trackId);
                adapter.notifyDataSetChanged();
                for (int i = 0; i < effectTracks.size(); i++) {
                    if (effectTracks.get(i).trackId == effectItem.trackId) {
                        effectSpace.getChildAt(i).setVisibility(View.VISIBLE);
                    } else {
                        effectSpace.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Rows show each rack's trackName; the row whose trackId equals highlightedId gets a blue
     * background, the others the compressor_bg drawable.
     */
    private class EffectTrackAdapter extends ArrayAdapter<EffectRackView> {

        private final Activity activity;
        private final ArrayList<EffectRackView> items;
        private int highlightedId = 0;

        public EffectTrackAdapter(Activity activity, ArrayList<EffectRackView> items, int trackId) {
            super(activity, R.layout.effect_track_buttonlist, items);
            this.activity = activity;
            this.items = items;
            this.highlightedId = trackId;
        }

        public void setHighlightedId(int id) {
            highlightedId = id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final View rowView = inflater.inflate(R.layout.effect_track_buttonlist, null, true);
            TextView textView = (TextView) rowView.findViewById(R.id.track_textview_id);
            textView.setGravity(Gravity.CENTER);
            String text = items.get(position).trackName;
            textView.setText(text);
            rowView.setTag(String.valueOf(position));
            if (items.get(position).trackId == highlightedId) {
                textView.setBackgroundColor(AEHome.this.getResources().getColor(R.color.blue));
            } else {
                textView.setBackground(AEHome.this.getResources().getDrawable(R.drawable.compressor_bg));
            }
            return rowView;
        }
    }

    /**
     * Needs findMasterViews first, as addEffectTrack adds to effectSpace. The settings manager is
     * created here, before startPeakMeterThread reads its sample rate and buffer size.
     */
    private void setupMainUi() {

        // Tabs get indices 0 to 4 in the order added (Tracks, Effects, Mixer, Addon, Project);
        // selectFirstTab and onTrackFocus select by these indices.
        tabHost = (TabHost) findViewById(R.id.vpTabHost);
        tabHost.setup();
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        TabHost.TabSpec tracks = tabHost.newTabSpec("Tracks").
                setIndicator(createTabView(inflater, R.drawable.tab_tracks, "Tracks")).
                setContent(R.id.track_ID);
        tabHost.addTab(tracks);
        TabHost.TabSpec effect = tabHost.newTabSpec("Effects").
                setIndicator(createTabView(inflater, R.drawable.tab_effects, "Effects")).
                setContent(R.id.effect_ID);
        tabHost.addTab(effect);
        TabHost.TabSpec mixer = tabHost.newTabSpec("Mixer").
                setIndicator(createTabView(inflater, R.drawable.tab_mixer, "Mixer")).
                setContent(R.id.mixer_ID);
        tabHost.addTab(mixer);
        TabHost.TabSpec addon = tabHost.newTabSpec("Addon").
                setIndicator(createTabView(inflater, R.drawable.tab_addon, "Addon")).
                setContent(R.id.plugin_ID);
        tabHost.addTab(addon);
        TabHost.TabSpec project = tabHost.newTabSpec("Project").
                setIndicator(createTabView(inflater, R.drawable.tab_project, "Project")).
                setContent(R.id.project_ID);
        tabHost.addTab(project);
        tabHost.setOnTabChangedListener(this);
        tabWidget = tabHost.getTabWidget();

        mediaPanel = (LinearLayout) findViewById(R.id.media_panel);
        effectTracks = new ArrayList<>();
        effectNames = new ArrayList<>();

        // ProjectManager and Tracks report back through the listener interfaces this activity
        // implements.
        projectManager = new ProjectManager(this);
        projectManager.setListener(this);

        this.tracks = new Tracks(this, this, tabHost);
        this.tracks.setTrackListener(this);

        peakMeter = (PeakMeter) findViewById(R.id.peak_meter);

        audioSettingsManager = new AudioSettingsManager(this);
        audioSettingsManager.setListener(this);
        effectListView = (ListView) findViewById(R.id.effect_track_listView);
        // The LIVE rack uses the fixed id 9867567, which onTrackRemoved highlights and shows again
        // after a removal. Being added first here, it is child 0 of effectSpace.
        addEffectTrack(9867567, "LIVE");
        bindEffectTrackList(9867567);
        effectSeekBar = (SeekBar) findViewById(R.id.effect_seekbar);
        effectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Used for EffectSeekBar
                if (fromUser && seekBarTracking) {
                    for (int i = 0; i < effectSpace.getChildCount(); i++) {
                        EffectRackView view = (EffectRackView) effectSpace.getChildAt(i);
                        // Every rack scrolls to the same x offset. Example: with effect_width 100
                        // px and progress 85, x = 100 * 6 / 170 * 85 = 300 px, and progress 170
                        // reaches 600 px. onScrolled in addEffectTrack maps the offset back to
                        // progress.
                        view.smoothScrollTo((int) ((int) getResources().getDimension(R.dimen.effect_width) * 6 / 170.0F * progress), 0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTracking = false;
            }
        });
    }

    /**
     * projectDir stays the app-named folder on external storage when that folder exists or storage
     * is mounted; otherwise it becomes a folder under data/data/<package>. The result of mkdir is
     * not checked, and explorerPath always gets the external storage root.
     */
    private void initProjectDir() {
        File saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (!saveDir.exists()) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
            } else {
                saveDir = new File("data/data/" + getPackageName() + File.separator + getString(R.string.app_name));
            }
            saveDir.mkdir();
        }
        projectDir = saveDir.getPath();
        explorerPath = Environment.getExternalStorageDirectory().getPath();
    }

    private void findMasterViews() {
        masterHolder = (RelativeLayout) findViewById(R.id.master_holder);
        effectSpace = (LinearLayout) findViewById(R.id.effect_space);
    }

    private void startPeakMeterThread() {
        // Creates the native engine from the settings manager's sample rates and buffer size plus
        // the samples path and its length. This call comes before the thread starts polling peak
        // levels.
        JNIHelper.VPInstanceCreate(audioSettingsManager.sampleRate, audioSettingsManager.bufferSize, audioSettingsManager.deviceSampleRate, getSamplesPath(), getSamplesPath().length());
        lock = new Object();
        paused = false;
        peakThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    synchronized (lock) {
                        // A loop rather than an if, so a wake-up with paused still true waits
                        // again; an interrupt during wait is swallowed the same way.
                        while (paused) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // Levels are read on this background thread and only the meter update is
                    // posted to the UI thread; the first two array elements go to setLevels.
                    final float[] levels = JNIHelper.getPeakLevels();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            peakMeter.setLevels(levels[0], levels[1]);
                        }
                    });
                    try {
                        // With the sleep, the meter is refreshed roughly every 100 ms while the
                        // thread is not paused.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        peakThread.start();
    }


    /**
     * The disable flag forces only MediaController.latencyChecked to true; shouldSync gets the
     * stored flag. The int under latency_ms becomes tracks.latencyMs.
     */
    private void applyLatencySettings() {
        SharedPreferences pref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
        // Missing keys read as false, false and 0; nothing is applied when tracks is null.
        boolean latencyChecked = pref.getBoolean("latency_check_done", false);
        boolean disable_latency_check = pref.getBoolean("disable_latency_check", false);
        int latencyMs = pref.getInt("latency_ms", 0);
        if (this.tracks != null) {
            MediaController.latencyChecked = latencyChecked;
            if (disable_latency_check) {
                MediaController.latencyChecked = true;
            }
            tracks.latencyMs = latencyMs;
            MediaController.shouldSync(latencyChecked, latencyMs);
        }
    }

    /**
     * Routes by effectId: 0 equalizer, 1 reverb, 2 compressor, 3 echo, 4 flanger. Other ids and
     * unknown track ids are ignored.
     */
    public void setEffectParam(int trackId, int effectId, int effectParam, int paramValue) {
        // Takes the first rack whose trackId matches; with no match the method returns without
        // doing anything.
        EffectRackView track = null;
        for (EffectRackView tracksEffect : effectTracks) {
            if (tracksEffect.trackId == trackId) {
                track = tracksEffect;
                break;
            }
        }
        if (track == null) return;
        switch (effectId) {
            case 0:
                track.equalizerControl.setParamValue(effectParam, paramValue);
                break;
            case 1:
                track.reverbControl.setParamValue(effectParam, paramValue);
                break;
            case 2:
                track.compressorControl.setParamValue(effectParam, paramValue);
                break;
            case 3:
                track.echoControl.setParamValue(effectParam, paramValue);
                break;
            case 4:
                track.flangerControl.setParamValue(effectParam, paramValue);
                break;
        }
    }

    /**
     * Uses the same lookup and effect ids as setEffectParam. Equalizer, compressor and echo take
     * notifyState, while reverb and flanger take setActive; other ids do nothing.
     */
    public void setEffectEnabled(int trackId, int effectId, boolean pressed) {
        EffectRackView track = null;
        for (EffectRackView tracksEffect : effectTracks) {
            if (tracksEffect.trackId == trackId) {
                track = tracksEffect;
                break;
            }
        }
        if (track == null) return;

        switch (effectId) {
            case 0:
                track.equalizerControl.notifyState(pressed);
                break;
            case 1:
                track.reverbControl.setActive(pressed);
                break;
            case 2:
                track.compressorControl.notifyState(pressed);
                break;
            case 3:
                track.echoControl.notifyState(pressed);
                break;
            case 4:
                track.flangerControl.setActive(pressed);
                break;
        }
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra arrives as -1 and is passed to onHeadsetChanged unchanged.
                int headsetState = intent.getIntExtra("state", -1);
                tracks.mediaController.onHeadsetChanged(headsetState);
            }
        }
    }

    @Override
    public void onTrackAdded(int trackId, String trackName) {
        addEffectTrack(trackId, trackName);
        bindEffectTrackList(trackId);
        // Set visiblity of effect track
        for (int i = 0; i < effectTracks.size(); i++) {
            EffectRackView effectTrack = (EffectRackView) effectSpace.getChildAt(i);
            if (effectTrack.trackId == trackId) {
                effectSpace.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                effectSpace.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void startExport(int exportFormat, String outputName, boolean exportMarkers) {
        File saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + outputFolderName);
        if (!saveDir.exists()) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + outputFolderName);
            } else {
                saveDir = new File("data/data/" + getPackageName() + File.separator + getString(R.string.app_name));
            }
            saveDir.mkdir();
        }
        String dirPath = saveDir.getPath();
        tracks.exportMix(exportFormat, dirPath, outputName, exportMarkers);
    }


    /**
     * Appends the rack to effectTracks and to effectSpace in one call, keeping index i the same in
     * both. The TrackAddedListener given here does nothing.
     */
    public void addEffectTrack(int trackId, String trackName) {
        EffectRackView effect = new EffectRackView(this, trackId, trackName, new EffectRackView.TrackAddedListener() {
            @Override
            public void onTrackAdded(EffectRackView trackRef) {

            }
        });
        effectTracks.add(effect);
        effect.setEffectCategoryListener(new EffectRackView.ScrollListener() {
            @Override
            public void onScrolled(int l, int t) {
                // Inverse of the seek bar mapping: l = 300 px with effect_width 100 px gives 300 /
                // 600 * 170 = 85. It is skipped while the user drags, so the bar is not pulled
                // back under the finger.
                float progress = (l / (getResources().getDimension(R.dimen.effect_width) * 6) * 170);
                if (!seekBarTracking)
                    effectSeekBar.setProgress((int) progress);
            }
        });


        effectSpace.addView(effect);
    }

    @Override
    public void onTrackRemoved(int trackId) {
        EffectRackView effectView = null;
        for (EffectRackView effect : effectTracks) {
            if (effect.trackId == trackId) {
                effectView = effect;
                break;
            }
        }
        if (effectView != null) {
            effectTracks.remove(effectView);
            bindEffectTrackList(9867567);
        }
        effectSpace.removeView(effectView);
        // Set visiblity of effect track
        for (int i = 0; i < effectTracks.size(); i++) {
            EffectRackView effectTrack = effectTracks.get(i);
            if (effectTrack.trackId == 9867567) {
                effectSpace.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                effectSpace.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTrackFocus(int tabId) {
        // Accepts only indices 0 to 3, so the Project tab at index 4, and any other value, is
        // ignored.
        if (tabId >= 0 && tabId < 4) {
            tabHost.setCurrentTab(tabId);
        }
    }

    @Override
    public void onDeviceRemoved(final int deviceId) {
        if (tracks.mediaController != null) {
            tracks.mediaController.stopButton.performClick();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JNIHelper.onUsbDisconnect(deviceId);
                }
            });
        }
    }


    @Override
    public void onOpenMusicLibrary() {
        launchFilePicker();
    }

    public void selectFirstTab() {
        tabHost.setCurrentTab(0);
    }

    @Override
    public void onMainMenu() {
        if (audioSettingsManager != null) {
            audioSettingsManager.showSettingsDialog();
        }
    }

    @Override
    public String getProjectName() {
        return projectManager.getProjectName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 41241 from launchFilePicker is handled, and only with RESULT_OK.
            case 41241:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String filePath = null;
                    // From KitKat on, FilePathResolver turns the uri into a path. Older versions
                    // read the MediaStore DATA column for content uris and take the uri's own path
                    // for any other scheme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        filePath = FilePathResolver.resolve(this, uri);
                    } else {
                        if (uri != null && "content".equals(uri.getScheme())) {
                            Cursor cursor = this.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                            if (cursor != null) {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                                cursor.moveToFirst();

                                // An empty cursor leaves filePath null, which leads to the toast
                                // below.
                                if (cursor.getCount() > 0) {
                                    filePath = cursor.getString(column_index);
                                }
                                cursor.close();
                            }
                        } else {
                            filePath = uri.getPath();
                        }
                    }

                    if (filePath == null) {
                        Toast.makeText(getApplicationContext(), "Unable to import File. \nTry other explorer", Toast.LENGTH_SHORT).show();
                    } else {
                        // The resolved path goes to tracks.loadAudioFile.
                        tracks.loadAudioFile(filePath);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Exit with or without save. Before the main screen there is no project to save.
        if (!initialized) {
            super.onBackPressed();
            return;
        }
        if (!projectManager.getProjectName().isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(AEHome.this);
            alert.setTitle("Exit");
            alert.setMessage("Save current project before exit?");

            // The negative button is the one labeled Save. It saves, stores the returned file name
            // as recent_project when the save returns one, and then exits.
            alert.setNegativeButton("Save", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    final SharedPreferences pref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    String savedFileName = projectManager.saveAndGetFileName();
                    if (savedFileName != null) {
                        editor.putString("recent_project", savedFileName);
                        editor.commit();
                    }
                    AEHome.super.onBackPressed();
                }
            });
            alert.setPositiveButton("Exit Only", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences pref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    // Exit Only stores the project name plus .ae as recent_project without saving,
                    // so the next start loads that file from projectDir if it exists.
                    editor.putString("recent_project", projectManager.getProjectName() + ".ae");
                    editor.commit();
                    AEHome.super.onBackPressed();
                    dialog.dismiss();
                }
            });
            alert.create().show();
        } else {
            // With an empty project name, a yes/no confirmation is shown. Right after showing it,
            // the project is saved and its file name stored as recent_project, before the user
            // answers.
            AlertDialog.Builder alert = new AlertDialog.Builder(AEHome.this);
            alert.setTitle("Exit");
            alert.setMessage("Are you sure?");
            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AEHome.super.onBackPressed();
                }
            });
            alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
            final SharedPreferences pref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            String savedFileName = projectManager.saveAndGetFileName();
            if (savedFileName != null) {
                editor.putString("recent_project", savedFileName);
                editor.commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pre_permission layout stays until both permissions are granted; startMainUi then
        // runs either here or from onRequestPermissionsResult.
        setContentView(R.layout.pre_permission);
        if (checkPermissions()) {
            startMainUi();
        }
    }

    /**
     * Order matters: the layout before any findViewById, projectDir before loadRecentProject,
     * views and audio settings before the native instance, and tracks before latency settings and
     * project loading.
     */
    void startMainUi() {
        // Set first, this flag switches on the main-screen work in the back, pause, resume and
        // destroy callbacks.
        initialized = true;
        setContentView(R.layout.activity_vp__home);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayApp = DisplayApp.getInstance();
        displayApp.updateDisplayMetrics(this);
        headsetReceiver = new HeadsetReceiver();
        initProjectDir();
        findMasterViews();
        setupMainUi();
        masterController = new MasterVolumeController(this, masterHolder);
        masterController.bindVolumeSlider();

        startPeakMeterThread();
        applyLatencySettings();
        loadRecentProject();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears running first, then clears paused with notifyAll so a waiting peak thread wakes
        // and sees running false. join gives the thread up to one second to end before
        // onDestroyJNI and the settings manager's release.
        running = false;
        if (initialized) {
            if (peakThread != null) {
                try {
                    if (lock != null) {
                        synchronized (lock) {
                            paused = false;
                            lock.notifyAll();
                        }
                    }
                    peakThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            JNIHelper.onDestroyJNI();
            if (audioSettingsManager != null) {
                audioSettingsManager.release();
            }
        }
    }

    @Override
    public void onPause() {
        // When playing or live is on, the matching button is clicked. The native side is then told
        // it is in the background and the peak thread is parked. unregisterReceiver pairs with
        // registerReceiver in onResume.
        if (initialized) {
            unregisterReceiver(headsetReceiver);
            if (MediaController.playing) {
                tracks.mediaController.playButton.performClick();
            }

            if (tracks.mediaController.liveButton.getButtonState()) {
                tracks.mediaController.liveButton.performClick();
            }
            JNIHelper.onBackForground(true);
            if (lock != null) {
                synchronized (lock) {
                    paused = true;
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both permissions start as granted and are overwritten only by the returned results, so
        // one left out of this request, because it was already granted when checkPermissions ran,
        // counts as granted. An empty result array does nothing.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        if (grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            if (perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startMainUi();
            } else {
                AlertDialog.Builder builder;
                // When neither permission wants a rationale, the dialog only points the user to
                // system settings and OK finishes. Otherwise OK requests again through
                // checkPermissions and Cancel finishes.
                if ((!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO) && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("Record Audio and Storage Access is Required for Audio Elements to run.\n" +
                            " Go to (Setting > Application Setting > Audio Elements > App Permissions) and Allow permissions");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("Record Audio and Storage Access is Required for Audio Elements to run.\n" +
                            " Click Ok to continue.\n Click cancel to exit");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissions();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                builder.create().show();
            }
        }
    }

    @Override
    public void onResume() {
        // Mirrors onPause: it registers the headset receiver, marks the native side as in the
        // foreground, and wakes the peak thread.
        if (initialized) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);
            JNIHelper.onBackForground(false);
            if (lock != null) {
                synchronized (lock) {
                    paused = false;
                    lock.notifyAll();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    public void resetMixer() {
        // Posted to the UI thread, so resetMixer can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tracks.mixerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSettingsApplied() {
        // Stop all if playing
        tracks.mediaController.stopButton.performClick();
    }

    @Override
    public void onLatencyCheck() {
        // Stop all if playing
        tracks.mediaController.stopButton.performClick();
    }

    @Override
    public void clearTracks() {
        // Stops playback, clears all tracks, then shows the Tracks tab at index 0.
        tracks.mediaController.stopButton.performClick();
        tracks.clearAllTracks();
        selectFirstTab();
    }

    @Override
    public void prepareExport() {
        // Stop all if playing
        tracks.mediaController.stopButton.performClick();
    }
}
