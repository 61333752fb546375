/*
 * Saves and loads multitrack projects as XML files with a .ae extension, keeps the on-screen
 * project list in step with the files on disk, and wires the new, save and export buttons. Saving
 * pulls state from the AEHome activity into a VPHome document. That state comes from its tracks,
 * mixer, effect racks and plugin panel, and the document holds a ProjectMain header plus one
 * Track<n> element per track. Loading parses that DOM by child position into TrackData objects,
 * then loadTracks rebuilds the tracks on a background thread and applyTrack pushes effect settings
 * back. A file whose header has no version attribute in second place goes through rewriteProject,
 * which converts the older per-track layout and reloads it. The activity must be an AEHome, and
 * setListener must be called before any button or load path reaches the listener.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.audioelements.UI.WaveEditorView;
import com.velnorel.audioelements.plugin.PluginListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ProjectManager {

    /**
     * Receives clear, export-prepare and export-start requests; it stays null until setListener is
     * called, and every button handler and loadTracks dereference it.
     */
    private ProjectListener listener;
    private Activity activity;
    private Button newButton, openButton, saveButton, exportButton;
    private ListView projectListView;
    private TextView noItemView;
    /**
     * Extension of project files; refreshProjectList passes it to String.matches as a regex, where
     * the leading dot matches any character, but the tested string always begins with a dot, so
     * only an exact, case-sensitive .ae passes. For song.ae the test string is .ae and matches;
     * for song.AE or a file with no extension it does not.
     */
    private final String projectExtension = ".ae";
    int selectedIndex = 1;

    /**
     * Callbacks the hosting screen implements: clearTracks empties the session before a load or
     * new project, prepareExport runs before the export dialog opens, and startExport receives
     * format 0 for MP3 or 1 for WAV, the typed title and the marker checkbox state.
     */
    public interface ProjectListener {
        void prepareExport();
        void startExport(int exportingFormat, String outputName, boolean exportMarkers);
        void clearTracks();
    }

    /**
     * Folders resolved once by initialize and shared statically: samples, recorded takes, clips,
     * and the parent of per-project sample folders. The save dialog copies recorded and clip files
     * into projectsPath/<name>, and deleting a project can remove that folder.
     */
    static String samplesPath, recordedPath, clipsPath, projectsPath;
    /**
     * Snapshots of the activity's tracks and effect racks, assigned at the start of saveProject;
     * writeTrack and writeEffects read them, so neither may run before saveProject has set them.
     */
    private Tracks tracks;
    private ArrayList<EffectRackView> effectChains;
    /**
     * Parallel lists rebuilt by refreshProjectList: index i holds the displayed base name and the
     * full path of the same file, so a list row position indexes both.
     */
    ArrayList<String> projectNames;
    ArrayList<String> projectPaths;
    private boolean busy = false;

    private final String fileExtension = ".ae";

    /**
     * Name of the open project without extension; an empty string means unnamed, which makes
     * saveAndGetFileName use the temp file and leaves the save dialog's field blank.
     */
    private String projectName = "";

    /**
     * Looks up the project views in the activity, installs the button listeners, creates the
     * storage folders and fills the project list right away, so the activity's layout must already
     * be set when this runs.
     */
    public ProjectManager(Activity activity) {
        this.activity = activity;
        initialize();
    }

    /**
     * Turns each Piece_n child into a Piece by attribute position, not by name. The first value
     * becomes left, the second right, and every later value overwrites offset, so the last
     * attribute wins. For attribute values 120, 480, 30 the result is Piece(120, 480, 30). Missing
     * attributes stay 0, and a non-numeric value throws NumberFormatException.
     */
    private void parseSubTrackPieces(SubTrackData subTrack, Node pieces) {
        NodeList piecesList = pieces.getChildNodes();
        for (int j = 0; j < piecesList.getLength(); j++) {
            Node pieceNode = piecesList.item(j);
            NamedNodeMap attributes = pieceNode.getAttributes();
            int timeStart = 0;
            int srcStart = 0;
            int width = 0;
            for (int i = 0; i < attributes.getLength(); i++) {
                if (i == 0) {
                    timeStart = Integer.parseInt(attributes.item(i).getNodeValue());
                } else if (i == 1) {
                    srcStart = Integer.parseInt(attributes.item(i).getNodeValue());
                } else {
                    width = Integer.parseInt(attributes.item(i).getNodeValue());
                }
            }
            subTrack.pieces.add(new Piece(timeStart, srcStart, width));
        }
    }

    /**
     * Reads a Tracks_Params element. Every attribute value is appended to trackData.params in
     * attribute-map order, and num_subtrack sets how many SubTrack children to visit. Each child's
     * first attribute is its audio path without extension, and the .aet file beside it must exist.
     * If it does not, a notice dialog is shown and that sub-track is dropped while the rest
     * continue. Children are fetched by index, so num_subtrack must not exceed the SubTrack
     * children writeTrack emitted.
     */
    private void parseSubTracks(TrackData trackData, Node subTracks) {
        NamedNodeMap attributes = subTracks.getAttributes();
        int numSubTracks = 0;
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            trackData.params.add(node.getNodeValue());
            if (node.getNodeName().equals("num_subtrack")) {
                numSubTracks = Integer.parseInt(node.getNodeValue());
            }
        }

        for (int i = 0; i < numSubTracks; i++) {
            Node thisSubTrack = subTracks.getChildNodes().item(i);
            String path = thisSubTrack.getAttributes().item(0).getNodeValue();
            File testFile = new File(path + ".aet");
            if (!testFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Info");
                builder.setMessage("File name " + FilenameUtils.getBaseName(testFile.getName()) + " not found.");
                builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                continue;
            }
            // The Pieces element is the sub-track's only child as writeTrack emits it.
            Node pieces = thisSubTrack.getChildNodes().item(0);
            SubTrackData subTrack = new SubTrackData(path);
            parseSubTrackPieces(subTrack, pieces);
            trackData.subTracks.add(subTrack);
        }

    }

    /**
     * Asks before replacing the session; only YES calls loadProject in non-temp mode, so an empty
     * project shows the empty-track toast there. An IOException, such as a file that has vanished
     * since listing, is only logged.
     */
    private void confirmLoad(final String path) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Info");
        builder.setIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher));
        builder.setMessage("Loading it will close current project.\nDo you want to continue. ?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    loadProject(path, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Converts a project saved in the older layout into the current layout, overwrites the file at
     * path, then reloads it. In the older layout each Track element holds params, effects, pieces
     * and levels as children 0 to 3. The third header attribute is taken as the track count; a
     * count of zero or less returns without writing or loading anything.
     */
    private void rewriteProject(String path, Document dom) {
        List<String> projectData = new ArrayList<>();

        String pMain = "ProjectMain";
        int numTracks = 0;
        int i;
        NodeList eleMain = dom.getElementsByTagName(pMain);
        NamedNodeMap attributes = eleMain.item(0).getAttributes();

        for (i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            projectData.add(node.getNodeValue());
        }

        // Header positions used are 0 for the project name and 2 for the track count; position 1
        // is not reused because a fresh version is written below.
        numTracks = Integer.parseInt(projectData.get(2));
        TrackData[] trackData = new TrackData[numTracks];

        if (numTracks <= 0) {
            return;
        }

        for (i = 0; i < numTracks; i++) {

            String trackTag = "Track" + i;
            NodeList eleTrack = dom.getElementsByTagName(trackTag);
            Node theTrack = eleTrack.item(0);

            // Old-layout children are addressed by position, so each Track must have all four in
            // this order, or item() returns null and the parse throws.
            Node nodeTrackParams = theTrack.getChildNodes().item(0);
            Node nodeTrackEffects = theTrack.getChildNodes().item(1);
            Node nodeTrackPieces = theTrack.getChildNodes().item(2);
            Node nodeTrackLevels = theTrack.getChildNodes().item(3);

            trackData[i] = new TrackData();
            parseTrackParams(trackData[i], nodeTrackParams);
            parseEffects(trackData[i], nodeTrackEffects);
            parseTrackPieces(trackData[i], nodeTrackPieces);
            parseLevels(trackData[i], nodeTrackLevels);
        }

        // write new xml file
        Log.d("waithere", "rewriteXml: ");
        // Opening a PrintWriter and closing it truncates the file to empty. If the path cannot be
        // opened, writer stays null and the method returns before anything is written.
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(path);
            writer.print("");
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (writer == null) {
            return;
        }

        FileOutputStream fileos;
        try {
            fileos = new FileOutputStream(path);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter sw = new StringWriter();
            serializer.setOutput(sw);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "VPHome");

            // Write Project Main
            serializer.startTag(null, pMain);
            // The version attribute is written second, the position loadProject checks, so the
            // reload at the end takes the current-layout branch.
            serializer.attribute("", "projectName", projectData.get(0));
            try {
                serializer.attribute("", "version",
                        String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            serializer.attribute("", "numberOfTracks", String.valueOf(numTracks));
            serializer.endTag(null, pMain);

            for (i = 0; i < numTracks; i++) {
                // one Track
                String trackTag = "Track" + i;
                serializer.startTag(null, trackTag);
                // EffectsCategory Start

                serializer.startTag(null, "EffectsCategory");

                TrackData t = trackData[i];
                // Equalizer state
                serializer.startTag(null, "EQUALIZER");
                // Each effect list holds its enabled state at index 0 followed by its parameters
                // in the order parseEffects collected them; an old file with fewer attributes than
                // listed here throws IndexOutOfBoundsException.
                serializer.attribute("", "equalizerState", t.equalizer.get(0));
                serializer.attribute("", "low", t.equalizer.get(1));
                serializer.attribute("", "mid", t.equalizer.get(2));
                serializer.attribute("", "high", t.equalizer.get(3));
                serializer.endTag(null, "EQUALIZER");

                // Reverb Params
                serializer.startTag(null, "REVERB");
                serializer.attribute("", "reverbState", t.reverb.get(0));
                serializer.attribute("", "wet", t.reverb.get(1));
                serializer.attribute("", "dry", t.reverb.get(2));
                serializer.attribute("", "width", t.reverb.get(3));
                serializer.attribute("", "roomsize", t.reverb.get(4));
                serializer.attribute("", "damp", t.reverb.get(5));
                serializer.endTag(null, "REVERB");

                // Compressor Params
                serializer.startTag(null, "COMPRESSOR");
                serializer.attribute("", "compressorState", t.compressor.get(0));
                serializer.attribute("", "InputGain", t.compressor.get(1));
                serializer.attribute("", "OutputGain", t.compressor.get(2));
                serializer.attribute("", "Wet", t.compressor.get(3));
                serializer.attribute("", "Attack", t.compressor.get(4));
                serializer.attribute("", "Release", t.compressor.get(5));
                serializer.attribute("", "Ratio", t.compressor.get(6));
                serializer.attribute("", "Threshold", t.compressor.get(7));
                serializer.attribute("", "CutOff", t.compressor.get(8));
                serializer.endTag(null, "COMPRESSOR");

                // Echo Params
                serializer.startTag(null, "ECHO");
                serializer.attribute("", "echoDelayState", t.echo.get(0));
                serializer.attribute("", "dry", t.echo.get(1));
                serializer.attribute("", "bmp", t.echo.get(2));
                serializer.attribute("", "beats", t.echo.get(3));
                serializer.attribute("", "decay", t.echo.get(4));
                serializer.endTag(null, "ECHO");

                // Flanger Params

                serializer.startTag(null, "FLANGER");
                serializer.attribute("", "flangerState", t.flanger.get(0));
                serializer.attribute("", "wet", t.flanger.get(1));
                serializer.attribute("", "dry", t.flanger.get(2));
                serializer.attribute("", "width", t.flanger.get(3));
                serializer.endTag(null, "FLANGER");

                serializer.endTag(null, "EffectsCategory");

                // EffectsCategory End

                // Tracks_Params Start

                serializer.startTag(null, "Tracks_Params");
                // Old params positions are 0 song path, then volume, panning, mute, fx and solo.
                // The whole old track becomes a single SubTrack0 that points at params[0] and
                // carries all of the track's pieces.
                serializer.attribute("", "volume", String.valueOf(trackData[i].params.get(1)));
                serializer.attribute("", "panning", String.valueOf(trackData[i].params.get(2)));
                serializer.attribute("", "mute", String.valueOf(trackData[i].params.get(3)));
                serializer.attribute("", "fx", String.valueOf(trackData[i].params.get(4)));
                serializer.attribute("", "solo", String.valueOf(trackData[i].params.get(5)));
                serializer.attribute("", "num_subtrack", String.valueOf(1));

                String subTrack = "SubTrack" + 0;
                serializer.startTag(null, subTrack);
                serializer.attribute("", "songPath", String.valueOf(trackData[i].params.get(0)));

                // Pieces Start

                serializer.startTag(null, "Pieces");
                // j advances in the for-update clause, so piece tags run Piece_0, Piece_1 and
                // onward in list order.
                int j = 0;
                for (Iterator<Piece> iterator = trackData[i].pieces.iterator(); iterator
                        .hasNext(); j++) {
                    Piece piece = iterator.next();
                    String pieceTag = "Piece_" + j;
                    serializer.startTag(null, pieceTag);
                    serializer.attribute("", "left", String.valueOf(piece.left));
                    serializer.attribute("", "right", String.valueOf(piece.right));
                    serializer.attribute("", "offset", String.valueOf(piece.offset));
                    serializer.endTag(null, pieceTag);
                }
                serializer.endTag(null, "Pieces");

                // Pieces End
                serializer.endTag(null, subTrack);
                serializer.endTag(null, "Tracks_Params");
                // Tracks_Params End

                // Levels Start

                serializer.startTag(null, "Levels");

                int level = 0;
                for (Iterator<LevelPoint> levelIterator = trackData[i].levels.iterator(); levelIterator
                        .hasNext(); level++) {
                    LevelPoint levelpoint = levelIterator.next();
                    String levelTag = "Level_" + level;
                    serializer.startTag(null, levelTag);
                    serializer.attribute("", "x1", String.valueOf(levelpoint.x1));
                    serializer.attribute("", "y1", String.valueOf(levelpoint.y1));
                    serializer.attribute("", "x2", String.valueOf(levelpoint.x2));
                    serializer.attribute("", "y2", String.valueOf(levelpoint.y2));
                    serializer.endTag(null, levelTag);
                }
                serializer.endTag(null, "Levels");
                // Levels End

                serializer.endTag(null, trackTag);

            }
            serializer.endTag(null, "VPHome");
            serializer.endDocument();

            serializer.flush();
            // The whole document is built in memory first and written to the file in one call.
            fileos.write(sw.toString().getBytes());
            fileos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reloading parses the freshly rewritten file; an IOException here is logged only.
        try {
            loadProject(path, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the session with the parsed tracks. It clears existing tracks through the listener,
     * records the project name from header position 0, shows a non-cancelable progress dialog and
     * adds tracks from a background thread. Each track is opened with its first sub-track's path;
     * a track with no sub-tracks gets a fixed default file name instead. Every trackData entry
     * must be non-null.
     */
    private void loadTracks(List<String> projectData, final TrackData[] trackData) {

        final AEHome home = (AEHome) activity;
        listener.clearTracks();
        projectName = projectData.get(0);
        busy = false;

        final boolean[] flag = {false};
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Loading");
        progress.setMessage("Please Wait While Loading...");
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < trackData.length; i++) {

                    String filePath = "AUD-002Un.aet";
                    if (trackData[i].subTracks.size() > 0) {
                        filePath = trackData[i].subTracks.get(0).path;
                    }

                    final int trackDataIndex = i;
                    // The callback receives the new track id. Every sub-track, including the first
                    // one used to open the track, is then added as a clip with its pieces, and
                    // applyTrack restores effect settings against that id.
                    home.tracks.addTrack(filePath, true, trackData[i], new Tracks.TrackLoadCallback() {
                        @Override
                        public void onTrackFileLoaded(String filepath, int trackId) {
                            for (SubTrackData subTrack : trackData[trackDataIndex].subTracks) {
                                home.tracks.addClipToTrack(subTrack.path, trackId,
                                        subTrack.pieces);
                            }
                            applyTrack(trackId, trackData[trackDataIndex]);
                        }
                    });
                }

                // Runs after the loop has called addTrack for every track.
                progress.dismiss();

                home.resetMixer();
            }
        }).start();

        busy = false;
    }

    /**
     * Serializes track index as Track<index>: the effects block, then Tracks_Params nesting one
     * SubTrack<n> per sub-track with its Pieces, then Levels, then Plugins. loadProject reads this
     * child order by position (0 effects, 1 params, 2 levels, 3 plugins), so reordering or
     * inserting elements breaks loading. Mixer items and plugin panel items are read at index + 1,
     * so track 0 maps to their entry 1.
     */
    private void writeTrack(XmlSerializer serializer, int index) throws IOException {
        // one Track
        String trackTag = "Track" + index;
        serializer.startTag(null, trackTag);
        // EffectsCategory Start

        writeEffects(serializer, index);

        // EffectsCategory End

        // Tracks_Params Start

        serializer.startTag(null, "Tracks_Params");
        serializer.attribute("", "volume", String.valueOf(tracks.mixerItems.get(index + 1).getVolume()));
        serializer.attribute("", "panning", String.valueOf(tracks.tracks.get(index).controlView.panning));
        serializer.attribute("", "mute", String.valueOf(tracks.tracks.get(index).controlView.muteButton.getButtonState()));
        serializer.attribute("", "fx", String.valueOf(tracks.tracks.get(index).controlView.fxButton.getButtonState()));
        serializer.attribute("", "solo", String.valueOf(tracks.tracks.get(index).controlView.soloButton.getButtonState()));
        // num_subtrack equals the number of SubTrack children written below, which is the loop
        // bound parseSubTracks uses when reading them back.
        serializer.attribute("", "num_subtrack",
                String.valueOf(tracks.tracks.get(index).subTracks.size()));

        int subTrackIndex = 0;
        for (SingleTrack.SubTrack subTrack : tracks.tracks.get(index).subTracks) {
            String subTrackTag = "SubTrack" + subTrackIndex;
            serializer.startTag(null, subTrackTag);
            // subTrack.name is the audio path without extension; the load and save paths append
            // .aet to reach the file.
            serializer.attribute("", "songPath", String.valueOf(subTrack.name));

            // Pieces Start

            serializer.startTag(null, "Pieces");
            int j = 0;
            for (WaveEditorView.Piece piece : subTrack.pieces) {
                String pieceTag = "Piece_" + j;
                serializer.startTag(null, pieceTag);
                // clipStart, clipEnd and offset are written as left, right and offset, the
                // positional order parseSubTrackPieces reads back into a Piece.
                serializer.attribute("", "left", String.valueOf(piece.clipStart));
                serializer.attribute("", "right", String.valueOf(piece.clipEnd));
                serializer.attribute("", "offset", String.valueOf(piece.offset));
                serializer.endTag(null, pieceTag);
                j += 1;
            }
            serializer.endTag(null, "Pieces");

            // Pieces End
            serializer.endTag(null, subTrackTag);
            subTrackIndex += 1;
        }
        serializer.endTag(null, "Tracks_Params");
        // Tracks_Params End

        // Levels Start

        serializer.startTag(null, "Levels");

        int level = 0;
        int[] pointCoordinates;
        for (WaveEditorView.LevelSegment point : tracks.tracks.get(index).waveView.getLevelPoints()) {
            String levelTag = "Level_" + level;
            // Only the first four values of the segment array are written, as x1, y1, x2, y2,
            // matching the positions parseLevels reads.
            pointCoordinates = point.toArray();
            serializer.startTag(null, levelTag);
            serializer.attribute("", "x1", String.valueOf(pointCoordinates[0]));
            serializer.attribute("", "y1", String.valueOf(pointCoordinates[1]));
            serializer.attribute("", "x2", String.valueOf(pointCoordinates[2]));
            serializer.attribute("", "y2", String.valueOf(pointCoordinates[3]));
            serializer.endTag(null, levelTag);
            level++;
        }
        serializer.endTag(null, "Levels");
        // Levels End

        // add plugin params
        serializer.startTag(null, "Plugins");
        int pluginIndex = 0;
        for (PluginListView.PluginParams p : tracks.pluginPanel.items.get(index + 1).getPluginParams()) {
            String pluginTag = "Item_" + pluginIndex;
            serializer.startTag(null, pluginTag);
            serializer.attribute("", "name", p.effectName);
            serializer.attribute("", "state", String.valueOf(p.active));
            serializer.attribute("", "index", String.valueOf(p.slotIndex));
            serializer.attribute("", "total_param", String.valueOf(p.valueCount));

            // Params is written only when there are values, and holds them as attributes p0 to
            // p(n-1). parsePlugins sizes its value array from this element's attribute count, so a
            // plugin with no values comes back with an empty array.
            if (p.valueCount > 0) {
                serializer.startTag(null, "Params");
                for (int i = 0; i < p.valueCount; i++) {
                    serializer.attribute("", "p" + i, String.valueOf(p.values[i]));
                }
                serializer.endTag(null, "Params");
            }

            serializer.endTag(null, pluginTag);

            pluginIndex += 1;
        }
        serializer.endTag(null, "Plugins");
        serializer.endTag(null, trackTag);
    }

    /**
     * Writes ProjectMain with projectName, version and numberOfTracks in that order. loadProject
     * reads these by position 0, 1 and 2, and treats the file as current only when position 1 is
     * named version. If the package lookup fails, the version attribute is left out and the
     * failure is only logged.
     */
    private void writeProjectHeader(XmlSerializer serializer, AEHome home) throws IOException {
        // Write Project Main
        String pMain = "ProjectMain";
        serializer.startTag(null, pMain);
        serializer.attribute("", "projectName", projectName);
        try {
            serializer.attribute("", "version",
                    String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        serializer.attribute("", "numberOfTracks", String.valueOf(tracks.tracks.size()));
        serializer.endTag(null, pMain);
    }

    /**
     * Same positional Piece parsing as parseSubTrackPieces, but appends to the track's own pieces
     * list; only rewriteProject calls it, for the older layout where pieces sit directly under
     * Track.
     */
    private void parseTrackPieces(TrackData trackData, Node pieces) {
        NodeList piecesList = pieces.getChildNodes();
        for (int j = 0; j < piecesList.getLength(); j++) {
            Node pieceNode = piecesList.item(j);
            NamedNodeMap attributes = pieceNode.getAttributes();
            int timeStart = 0;
            int srcStart = 0;
            int width = 0;
            for (int i = 0; i < attributes.getLength(); i++) {
                if (i == 0) {
                    timeStart = Integer.parseInt(attributes.item(i).getNodeValue());
                } else if (i == 1) {
                    srcStart = Integer.parseInt(attributes.item(i).getNodeValue());
                } else {
                    width = Integer.parseInt(attributes.item(i).getNodeValue());
                }
            }

            trackData.pieces.add(new Piece(timeStart, srcStart, width));
        }
    }

    /**
     * Writes the five effect blocks in fixed order: equalizer, reverb, compressor, echo, flanger.
     * Each block has its on/off state first, then its parameter values. parseEffects maps children
     * by this position and applyTrack maps them to effect ids 0 to 4, so the order must not
     * change. Tag names come from each control's effectName, but reading never checks tag names.
     * The rack at index + 1 belongs to track index.
     */
    private void writeEffects(XmlSerializer serializer, int index) throws IOException {
        serializer.startTag(null, "EffectsCategory");

        EffectRackView effects = effectChains.get(index + 1);

        serializer.startTag(null, effects.equalizerControl.effectName);
        serializer.attribute("", "equalizerState", String.valueOf(effects.equalizerControl.getEqualizerState()));
        // Each params entry is a pair whose second value is the stored setting; applyTrack later
        // reads every one with Integer.parseInt, so they must print as integers to load back.
        serializer.attribute("", "low", String.valueOf(effects.equalizerControl.params.get(0).second));
        serializer.attribute("", "mid", String.valueOf(effects.equalizerControl.params.get(1).second));
        serializer.attribute("", "high", String.valueOf(effects.equalizerControl.params.get(2).second));
        serializer.endTag(null, effects.equalizerControl.effectName);

        serializer.startTag(null, effects.reverbControl.effectName);
        serializer.attribute("", "reverbState", String.valueOf(effects.reverbControl.getState()));
        serializer.attribute("", "wet", String.valueOf(effects.reverbControl.params.get(0).second));
        serializer.attribute("", "dry", String.valueOf(effects.reverbControl.params.get(1).second));
        serializer.attribute("", "width", String.valueOf(effects.reverbControl.params.get(2).second));
        serializer.attribute("", "roomsize", String.valueOf(effects.reverbControl.params.get(3).second));
        serializer.attribute("", "damp", String.valueOf(effects.reverbControl.params.get(4).second));
        serializer.endTag(null, effects.reverbControl.effectName);

        serializer.startTag(null, effects.compressorControl.effectName);
        serializer.attribute("", "compressorState", String.valueOf(effects.compressorControl.getCompressorState()));
        serializer.attribute("", "InputGain", String.valueOf(effects.compressorControl.params.get(0).second));
        serializer.attribute("", "OutputGain", String.valueOf(effects.compressorControl.params.get(1).second));
        serializer.attribute("", "Wet", String.valueOf(effects.compressorControl.params.get(2).second));
        serializer.attribute("", "Attack", String.valueOf(effects.compressorControl.params.get(3).second));
        serializer.attribute("", "Release", String.valueOf(effects.compressorControl.params.get(4).second));
        serializer.attribute("", "Ratio", String.valueOf(effects.compressorControl.params.get(5).second));
        serializer.attribute("", "Threshold", String.valueOf(effects.compressorControl.params.get(6).second));
        serializer.attribute("", "CutOff", String.valueOf(effects.compressorControl.params.get(7).second));
        serializer.endTag(null, effects.compressorControl.effectName);

        serializer.startTag(null, effects.echoControl.effectName);
        serializer.attribute("", "echoDelayState", String.valueOf(effects.echoControl.getEchoState()));
        serializer.attribute("", "dry", String.valueOf(effects.echoControl.params.get(0).second));
        serializer.attribute("", "bmp", String.valueOf(effects.echoControl.params.get(1).second));
        serializer.attribute("", "beats", String.valueOf(effects.echoControl.params.get(2).second));
        serializer.attribute("", "decay", String.valueOf(effects.echoControl.params.get(3).second));
        serializer.endTag(null, effects.echoControl.effectName);

        serializer.startTag(null, effects.flangerControl.effectName);
        serializer.attribute("", "flangerState", String.valueOf(effects.flangerControl.getState()));
        serializer.attribute("", "wet", String.valueOf(effects.flangerControl.params.get(0).second));
        serializer.attribute("", "dry", String.valueOf(effects.flangerControl.params.get(1).second));
        serializer.attribute("", "width", String.valueOf(effects.flangerControl.params.get(2).second));
        serializer.endTag(null, effects.flangerControl.effectName);

        serializer.endTag(null, "EffectsCategory");
    }

    /**
     * Builds a LevelPoint per Level_n child from the first four attributes by position, as x1, y1,
     * x2, y2. Extra attributes are still parsed as integers but discarded, and missing ones stay
     * 0. Values 0, 100, 480, 60 give LevelPoint(0, 100, 480, 60).
     */
    private void parseLevels(TrackData trackData, Node levels) {
        NodeList levelList = levels.getChildNodes();
        for (int j = 0; j < levelList.getLength(); j++) {
            Node levelNode = levelList.item(j);
            NamedNodeMap attributes = levelNode.getAttributes();
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            for (int i = 0; i < attributes.getLength(); i++) {
                int value = Integer.parseInt(attributes.item(i).getNodeValue());
                switch (i) {
                    case 0:
                        x1 = value;
                        break;
                    case 1:
                        y1 = value;
                        break;
                    case 2:
                        x2 = value;
                        break;
                    case 3:
                        y2 = value;
                        break;
                    default:
                        break;
                }
            }

            trackData.levels.add(new LevelPoint(x1, y1, x2, y2));
        }
    }

    /**
     * Binds the toolbar buttons and list views from the activity layout and attaches their
     * listeners. It then makes sure four folders exist under external storage, inside a folder
     * named after the app: Samples, Samples/Recorded, Samples/Clips and Projects. When a folder is
     * missing and external storage is not mounted, a path under data/data/<package> is used
     * instead. mkdir creates only the last level, so Samples is handled before its subfolders.
     * Each static path is set whether or not creation succeeded.
     */
    private void initialize() {
        newButton = (Button) activity.findViewById(R.id.new_project);
        openButton = (Button) activity.findViewById(R.id.open_project);
        saveButton = (Button) activity.findViewById(R.id.save_project);
        exportButton = (Button) activity.findViewById(R.id.export_project);

        projectListView = (ListView) activity.findViewById(R.id.projectlistView);
        noItemView = (TextView) activity.findViewById(R.id.no_item_view);

        setListeners();

        //check directory

        File checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.app_name) + File.separator + "Samples");
        if (!checkDir.exists()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                checkDir = new File("data/data/" + activity.getPackageName() + File.separator + activity.getString(R.string.app_name) + File.separator + "Samples");
            }
            checkDir.mkdir();
        }

        samplesPath = checkDir.getPath();
        checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.app_name) + File.separator + "Samples" + File.separator + "Recorded");
        if (!checkDir.exists()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                checkDir = new File("data/data/" + activity.getPackageName() + File.separator + activity.getString(R.string.app_name) + File.separator + "Samples" + File.separator + "Recorded");
            }
            checkDir.mkdir();
        }

        recordedPath = checkDir.getPath();
        checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.app_name) + File.separator + "Samples" + File.separator + "Clips");
        if (!checkDir.exists()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                checkDir = new File("data/data/" + activity.getPackageName() + File.separator + activity.getString(R.string.app_name) + File.separator + "Samples" + File.separator + "Clips");
            }
            checkDir.mkdir();
        }

        clipsPath = checkDir.getPath();
        checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.app_name) + File.separator + "Projects");
        if (!checkDir.exists()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                checkDir = new File("data/data/" + activity.getPackageName() + File.separator + activity.getString(R.string.app_name) + File.separator + "Projects");
            }
            checkDir.mkdir();
        }

        projectsPath = checkDir.getPath();
        // The list refresh runs last because it needs the views bound above.
        refreshProjectList();

    }

    /**
     * Fills the five effect lists from the EffectsCategory children by position: child 0
     * equalizer, 1 reverb, 2 compressor, 3 echo, 4 flanger. Each child's attribute values are
     * appended as strings in attribute-map order. For a sixth or later child, continue skips every
     * attribute, so extra effects are ignored.
     */
    private void parseEffects(TrackData trackData, Node effects) {
        NodeList effectList = effects.getChildNodes();

        for (int j = 0; j < effectList.getLength(); j++) {
            Node effectNode = effectList.item(j);
            NamedNodeMap attributes = effectNode.getAttributes();
            ArrayList<String> list;
            for (int i = 0; i < attributes.getLength(); i++) {
                switch (j) {
                    case 0:
                        list = trackData.equalizer;
                        break;
                    case 1:
                        list = trackData.reverb;
                        break;
                    case 2:
                        list = trackData.compressor;
                        break;
                    case 3:
                        list = trackData.echo;
                        break;
                    case 4:
                        list = trackData.flanger;
                        break;
                    default:
                        continue;
                }
                list.add(attributes.item(i).getNodeValue());
            }
        }
    }

    /**
     * Creates one PluginParams per child of Plugins, setting name, active state, slot index and
     * value count from attributes with those names; other attribute names are ignored. When
     * total_param is seen, the plugin's first child, the Params element, supplies the values. The
     * array length is that element's attribute count rather than total_param, and it is zero when
     * there is no child. Each value is parsed as a float.
     */
    private void parsePlugins(TrackData trackData, Node plugins) {
        int total = plugins.getChildNodes().getLength();
        if (total > 0) {
            for (int i = 0; i < total; i++) {
                Node plugin = plugins.getChildNodes().item(i);
                PluginListView.PluginParams p = PluginListView.PluginParams.create();
                NamedNodeMap attributes = plugin.getAttributes();
                int attributeCount = attributes.getLength();
                if (attributeCount > 0) {
                    for (int j = 0; j < attributeCount; j++) {
                        Node node = attributes.item(j);
                        String value = node.getNodeValue();
                        if (node.getNodeName().equals("name")) {
                            p.effectName = value;
                        } else if (node.getNodeName().equals("state")) {
                            p.active = Boolean.parseBoolean(value);
                        } else if (node.getNodeName().equals("index")) {
                            p.slotIndex = Integer.parseInt(value);
                        } else if (node.getNodeName().equals("total_param")) {
                            p.valueCount = Integer.parseInt(value);
                            Node params = plugin.getChildNodes().item(0);
                            NamedNodeMap values = params != null ? params.getAttributes() : null;
                            p.values = new float[values != null ? values.getLength() : 0];
                            if(p.values.length>0) {
                                for (int k = 0; k < p.values.length; k++) {
                                    p.values[k] = Float.parseFloat(values.item(k).getNodeValue());
                                }
                            }
                        }
                    }
                }

                trackData.plugins.add(p);
            }
        }
    }

    /**
     * Installs handlers for the four toolbar buttons; they call into listener or the AEHome
     * activity, so setListener must have run before the user taps them.
     */
    private void setListeners() {
        newButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Create New Project");
                builder.setIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher));
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new project clears the name first, so a later save starts from an
                        // empty name field.
                        projectName = "";
                        listener.clearTracks();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Saving is refused with a notice when the activity has no tracks, since there
                // would be nothing to write.
                int total = ((AEHome)activity).tracks.tracks.size();
                if(total<=0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher));
                            builder.setTitle("Info");
                            builder.setMessage("Track list is empty.\nPlease add track and try again.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    return;
                }
                showSaveDialog();
            }

        });

        exportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // prepareExport runs before the dialog is built, whether or not the user goes on
                // to export.
                listener.prepareExport();

                LayoutInflater layoutInflaterAndroid = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View mView = layoutInflaterAndroid.inflate(R.layout.export_audio_dialog, null, false);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(activity);
                alertDialogBuilderUserInput.setView(mView);

                final AlertDialog dialog = alertDialogBuilderUserInput.create();
                Button exportCancle = (Button) mView.findViewById(R.id.export_cancle);
                Button exportButton = (Button) mView.findViewById(R.id.export_button);
                final EditText exportTitle = (EditText) mView.findViewById(R.id.export_title_name);
                final TextView exportWarning = (TextView) mView.findViewById(R.id.export_warning);
                RadioGroup outputSelector = (RadioGroup) mView.findViewById(R.id.export_output_type);
                final RadioButton mp3Button = (RadioButton) mView.findViewById(R.id.mp3_export);
                final RadioButton wavButton = (RadioButton) mView.findViewById(R.id.wav_export);
                final CheckBox markerBox = (CheckBox) mView.findViewById(R.id.export_marker_checkbox);
                exportButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String title = exportTitle.getText().toString();
                        final boolean exportmarkers = markerBox.isChecked();
                        if (!title.isEmpty()) {
                            // The format code is 0 for MP3 and 1 for WAV; with neither radio
                            // checked it stays 0.
                            int exportFormat = 0;
                            if (mp3Button.isChecked()) {
                                exportFormat = 0;
                            } else if (wavButton.isChecked()) {
                                exportFormat = 1;
                            }

                            listener.startExport(exportFormat, title, exportmarkers);

                            dialog.dismiss();
                        } else {
                            // An empty title keeps the dialog open with a warning; the next editor
                            // action on the title field hides it again.
                            exportWarning.setText("Title Can't be Empty!!");
                            exportWarning.setVisibility(View.VISIBLE);
                        }
                    }
                });

                exportCancle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                exportTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        exportWarning.setVisibility(View.GONE);
                        return false;
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * Copies every attribute value of an old-layout params element into trackData.params in
     * attribute-map order; rewriteProject then reads positions 0 to 5 as song path, volume,
     * panning, mute, fx and solo.
     */
    private void parseTrackParams(TrackData trackData, Node trackParams) {
        NamedNodeMap attributes = trackParams.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            trackData.params.add(node.getNodeValue());
        }
    }

    /**
     * List adapter that shows each project name centred in white beside the app icon, inflating a
     * new row for every position.
     */
    private class ProjectAdapter extends ArrayAdapter<String> {

        private final Activity context;
        private final ArrayList<String> names;

        public ProjectAdapter(Activity context, ArrayList<String> names) {
            super(context, R.layout.singlelist, names);
            this.context = context;
            this.names = names;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.singlelist, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setGravity(Gravity.CENTER);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
            imageView.setPadding(10, 10, 10, 10);

            txtTitle.setText(names.get(position));
            imageView.setImageResource(R.mipmap.ic_launcher);

            return rowView;
        }
    }

    /**
     * Shows the save dialog prefilled with the current name. Confirming with a non-empty name
     * saves to <projectDir>/<name>.ae. If that file or the sample folder projectsPath/<name> is
     * missing, the file is created. If the folder is newly made here, recorded and clip audio is
     * copied into it before saving, and the originals are then deleted. Back presses and outside
     * touches cannot dismiss the dialog; only Cancel or a confirmed save closes it.
     */
    private void showSaveDialog() {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.save_project_dialog, null, false);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(activity);
        alertDialogBuilderUserInput.setView(mView);

        final AlertDialog dialog = alertDialogBuilderUserInput.create();
        Button saveCancel = (Button) mView.findViewById(R.id.projectCancle);
        Button saveConfirm = (Button) mView.findViewById(R.id.projectSave);
        Button saveDoNot = (Button) mView.findViewById(R.id.projectDontSave);
        final EditText projectName_Typed = (EditText) mView.findViewById(R.id.projectDialogEditText);
        final TextView warningTextView = (TextView) mView.findViewById(R.id.projectwarning);

        projectName_Typed.setText(projectName);

        saveConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String projectFileName = projectName_Typed.getText().toString();

                if (!projectFileName.isEmpty()) {
                    // The typed name becomes the current project name before writing, so
                    // writeProjectHeader stores it.
                    projectName = projectFileName;

                    //path,file to save project
                    File toWrite = new File(AEHome.projectDir, projectFileName + projectExtension);

                    File copyDest = new File(projectsPath, projectFileName);

                    //if the projects exist then directly save the project
                    if (toWrite.exists() && copyDest.exists()) {
                        // Both the project file and its folder existing means this project was
                        // saved before, so only the XML is rewritten and no audio is copied.
                        try {
                            saveProject(toWrite);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Error in saving file", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        //copy recorded or clip samples into the project folder
                        try {
                            ArrayList<File> filesToDelete = new ArrayList<>();
                            if (!toWrite.exists()) {
                                toWrite.createNewFile();
                            }

                            if (!copyDest.exists()) {
                                // Copying happens only when the folder is created here; if it
                                // already existed or mkdir fails, the project is saved with its
                                // current sample paths.
                                if (copyDest.mkdir()) {
                                    Tracks tracks = ((AEHome) activity).tracks;
                                    if (tracks.tracks.size() > 0) {
                                        for (SingleTrack track : tracks.tracks) {
                                            for (SingleTrack.SubTrack subTrack : track.subTracks) {

                                                //copy subtracks
                                                File current = new File(subTrack.name + ".aet");
                                                File currentPeak = new File(subTrack.name + ".aep");

                                                if (current.exists()) {
                                                    String parentDirName = current.getParentFile().getName();
                                                    // Only files whose parent folder is named Recorded
                                                    // or Clips are copied; samples from any other folder
                                                    // keep pointing at their original location.
                                                    if(parentDirName.equalsIgnoreCase("Recorded") || parentDirName.equalsIgnoreCase("Clips")) {
                                                        File copy = new File(copyDest + File.separator + current.getName());
                                                        try {
                                                            FileUtils.copyFile(current, copy);
                                                            filesToDelete.add(current);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (copy.exists()) {
                                                            // The sub-track is repointed at the copy without its
                                                            // extension. With copyDest /p/Song and a source
                                                            // .../Recorded/take1.aet, the copy is
                                                            // /p/Song/take1.aet and the name becomes
                                                            // /p/Song/take1, so the saved XML references the
                                                            // project folder.
                                                            subTrack.name = copy.getPath().substring(0, copy.getPath().lastIndexOf('.'));
                                                        }

                                                        if (currentPeak.exists()) {
                                                            // The peak file is copied beside the audio copy with
                                                            // the same base name and the .aep extension, and
                                                            // only when the original peak file exists.
                                                            File peakCopy = new File(copy.getPath().substring(0, copy.getPath().lastIndexOf('.')) + ".aep");
                                                            try {
                                                                FileUtils.copyFile(currentPeak, peakCopy);
                                                                filesToDelete.add(currentPeak);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Save, clear and reload run in this order so the session uses the
                            // repointed paths before any original is deleted. loadFile loads in
                            // temp mode, so no empty-project toast appears.
                            saveProject(toWrite);
                            listener.clearTracks();
                            loadFile(toWrite);

                            //delete the originals that were copied into the project folder
                            for (File file : filesToDelete) {
                                // Originals are deleted only after the reload, and only if their
                                // parent folder is not named Samples; a file whose copy failed was
                                // never queued.
                                if (file.exists()) {
                                    if(!file.getParentFile().getName().equalsIgnoreCase("Samples")) {
                                        file.delete();
                                    }
                                }
                            }

                        } catch (IOException e) {
                            // A project file that could not be written leaves the tracks and the
                            // originals as they are.
                            e.printStackTrace();
                            Toast.makeText(activity, "Error in saving file", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The list is refreshed and the dialog closed even when saving failed and an
                    // error toast was shown.
                    refreshProjectList();
                    dialog.dismiss();
                } else {
                    warningTextView.setText("Name is Empty!!");
                    warningTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        saveCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        projectName_Typed.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                warningTextView.setVisibility(View.GONE);
                return false;
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Rebuilds projectNames and projectPaths from the .ae files directly inside AEHome.projectDir
     * and attaches a fresh adapter with click and long-click handlers. Before listing, any .ae
     * file found in the Projects subfolder is moved up into projectDir. A move that fails, for
     * example because a file of that name already exists there, is silently skipped. The
     * empty-list label is shown only when no project file is found.
     */
    public void refreshProjectList() {
        String appDir = AEHome.projectDir;
        String projectsSubDir = AEHome.projectDir + "/Projects";
        File projectsSubFolder = new File(projectsSubDir);
        final ArrayList<String> misplacedPaths = new ArrayList<String>();
        if (projectsSubFolder.exists()) {
            File[] files = projectsSubFolder.listFiles();
            if (files.length > 0) {

                for (File f : files) {
                    String extension = "." + FilenameUtils.getExtension(f.getPath());
                    if (extension.matches(projectExtension)) {
                        misplacedPaths.add(f.getPath());
                    }
                }

                for (String misplacedPath : misplacedPaths) {
                    File misplacedFile = new File(misplacedPath);
                    if (misplacedFile.exists()) {
                        File target = new File(AEHome.projectDir + "/" + misplacedFile.getName());
                        try {
                            FileUtils.moveFile(misplacedFile, target);
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        projectNames = new ArrayList<>();
        projectPaths = new ArrayList<>();

        File projectFile = new File(appDir);
        File[] files = projectFile.listFiles();
        // listFiles returns null when projectDir is missing or unreadable; the method then returns
        // with empty lists and leaves the adapter and label as they were.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String extension = "." + FilenameUtils.getExtension(f.getPath());
            if (extension.matches(projectExtension)) {
                String path = f.getPath();
                projectNames.add(FilenameUtils.getBaseName(path));
                projectPaths.add(path);
            }
        }
        if (projectNames.size() > 0) {
            noItemView.setVisibility(View.GONE);
        } else {
            noItemView.setVisibility(View.VISIBLE);
        }
        ProjectAdapter adapter = new ProjectAdapter(activity, projectNames);

        projectListView.setAdapter(adapter);

        projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ((AEHome) activity).tracks.mediaController.stopButton.performClick();
                // Playback is stopped by a simulated tap on the stop button just before this; the
                // row position indexes projectPaths because both lists are filled together.
                confirmLoad(projectPaths.get(position));

            }
        });

        projectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (projectPaths.size() <= 0) {
                    return false;
                }
                final String filepath = projectPaths.get(position);
                final File projectFile = new File(filepath);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LinearLayout layout = new LinearLayout(activity);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setPadding(40, 40, 40, 40);
                layout.setOrientation(LinearLayout.VERTICAL);
                builder.setTitle(" Delete Project: " + projectNames.get(position));

                TextView textView = new TextView(activity);
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView.setText("Are you sure to delete project");
                textView.setTextColor(Color.BLACK);
                layout.addView(textView);
                final CheckBox deleteProjectDirectory = new CheckBox(activity);
                deleteProjectDirectory.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                deleteProjectDirectory.setText("Delete project directory too");
                deleteProjectDirectory.setTextSize(12);
                deleteProjectDirectory.setTextColor(Color.GRAY);
                // Removing the project's sample folder is the default; unchecking it deletes only
                // the .ae file.
                deleteProjectDirectory.setChecked(true);
                layout.addView(deleteProjectDirectory);

                builder.setView(layout);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (projectFile.exists()) {
                            String fileName = projectFile.getName();
                            // The base name is the file name up to its last dot; listed files
                            // always end in .ae, so a dot is always present.
                            String deletedName = fileName.substring(0, fileName.lastIndexOf('.'));
                            // Deleting the project that is currently open, compared
                            // case-insensitively, also clears the session and its name.
                            if (deletedName.equalsIgnoreCase(projectName)) {
                                listener.clearTracks();
                                projectName = "";
                            }

                            if (deleteProjectDirectory.isChecked()) {
                                File projectDir = new File(projectsPath + File.separator + deletedName);
                                if (projectDir.exists()) {
                                    try {
                                        FileUtils.deleteDirectory(projectDir);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            projectFile.delete();
                        }
                        // The refresh runs even when the file was already gone, so stale entries
                        // drop out of the list.
                        refreshProjectList();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

                return true;
            }
        });
    }

    /**
     * Pushes parsed effect settings onto track index through the AEHome activity. Effect ids are 0
     * equalizer, 1 reverb, 2 compressor, 3 echo, 4 flanger. In each list, entry 0 is the enabled
     * flag and entry i becomes parameter i - 1. For reverb values true, 50, 40 this calls
     * setEffectEnabled(index, 1, true), setEffectParam(index, 1, 0, 50) and setEffectParam(index,
     * 1, 1, 40). Parameters must be integer strings or Integer.parseInt throws; an empty list
     * changes nothing for that effect.
     */
    public void applyTrack(int index, TrackData trackData) {
        AEHome home = (AEHome) activity;

        /*Equalizer*/

        for (int i = 0; i < trackData.equalizer.size(); i++) {
            if (i == 0) {
                home.setEffectEnabled(index, 0, Boolean.parseBoolean(trackData.equalizer.get(i)));
            } else {
                home.setEffectParam(index, 0, i - 1, Integer.parseInt(trackData.equalizer.get(i)));
            }
        }

        /*REVERB_PARAMS*/

        for (int i = 0; i < trackData.reverb.size(); i++) {
            if (i == 0) {
                home.setEffectEnabled(index, 1, Boolean.parseBoolean(trackData.reverb.get(i)));
            } else {
                home.setEffectParam(index, 1, i - 1, Integer.parseInt(trackData.reverb.get(i)));
            }
        }

        /*COMPRESSOR_PARAMS*/

        for (int i = 0; i < trackData.compressor.size(); i++) {
            if (i == 0) {
                home.setEffectEnabled(index, 2, Boolean.parseBoolean(trackData.compressor.get(i)));
            } else {
                home.setEffectParam(index, 2, i - 1, Integer.parseInt(trackData.compressor.get(i)));
            }
        }

		/*ECHO_PARAMS*/

        for (int i = 0; i < trackData.echo.size(); i++) {
            if (i == 0) {
                home.setEffectEnabled(index, 3, Boolean.parseBoolean(trackData.echo.get(i)));
            } else {
                home.setEffectParam(index, 3, i - 1, Integer.parseInt(trackData.echo.get(i)));
            }
        }

		/*FLANGER_PARAMS*/

        for (int i = 0; i < trackData.flanger.size(); i++) {
            if (i == 0) {
                home.setEffectEnabled(index, 4, Boolean.parseBoolean(trackData.flanger.get(i)));
            } else {
                home.setEffectParam(index, 4, i - 1, Integer.parseInt(trackData.flanger.get(i)));
            }
        }
    }

    /**
     * Must be called before the buttons are used or a project is loaded, since those paths
     * dereference listener without a null check.
     */
    public void setListener(ProjectListener listener) {
        this.listener = listener;
    }

    /**
     * Clip bounds parsed from a project file, in the left, right, offset order that the writers
     * emit and the parse methods read by position.
     */
    public class Piece {
        public int left = 0;
        public int right = 0;
        public int offset = 0;

        public Piece(int left, int right, int offset) {
            this.left = left;
            this.right = right;
            this.offset = offset;
        }
    }

    /**
     * A volume-level segment from (x1, y1) to (x2, y2), as stored in a Level_n element.
     */
    public class LevelPoint {
        public int x1 = 0;
        public int y1 = 0;
        public int x2 = 0;
        public int y2 = 0;

        public LevelPoint(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    public class Reserved {
    }

    /**
     * One parsed sub-track: its audio path without extension and the pieces added as clips to its
     * track on load.
     */
    public class SubTrackData {
        public String path;
        public ArrayList<Piece> pieces = new ArrayList<>();

        public SubTrackData(String path) {
            this.path = path;
        }


    }

    /**
     * Intermediate form of one track between XML parsing and loadTracks. The effect lists hold
     * strings with the enabled flag first, as applyTrack expects, and params holds raw attribute
     * values. levels is filled in both layouts, while pieces is filled only in the older layout,
     * where pieces belong to the track itself. subTracks and plugins are filled only in the
     * current layout.
     */
    public class TrackData {
        public ArrayList<String> params = new ArrayList<String>();
        public ArrayList<String> equalizer = new ArrayList<String>();
        public ArrayList<String> reverb = new ArrayList<String>();
        public ArrayList<String> compressor = new ArrayList<String>();
        public ArrayList<String> echo = new ArrayList<String>();
        public ArrayList<String> flanger = new ArrayList<String>();
        public ArrayList<Piece> pieces = new ArrayList<Piece>();
        public ArrayList<LevelPoint> levels = new ArrayList<LevelPoint>();
        public Reserved reserved = new Reserved();
        public ArrayList<SubTrackData> subTracks = new ArrayList<>();
        public ArrayList<PluginListView.PluginParams> plugins = new ArrayList<>();
    }


    /**
     * Writes the whole session to file as XML: a VPHome root, the ProjectMain header, then one
     * Track<i> per track in track order. It first captures the activity's tracks and effect racks
     * into the fields that writeTrack and writeEffects read. The document is built in a
     * StringWriter and written in one call. FileNotFoundException and other IOExceptions are
     * logged and rethrown so callers can report the failure, while serializer
     * IllegalArgumentException and IllegalStateException are only logged.
     */
    public void saveProject(File file) throws IOException {
        AEHome home = (AEHome) activity;
        tracks = home.tracks;
        effectChains = home.effectTracks;

        FileOutputStream fileos;
        try {
            // Opening the stream truncates any existing file before serialization begins.
            fileos = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter sw = new StringWriter();
            serializer.setOutput(sw);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "VPHome");

            writeProjectHeader(serializer, home);

            // Tracks
            for (int i = 0; i < tracks.tracks.size(); i++) {
                writeTrack(serializer, i);
            }

            serializer.endTag(null, "VPHome");
            serializer.endDocument();

            serializer.flush();
            fileos.write(sw.toString().getBytes());
            fileos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Parses the XML file at path and hands its tracks to loadTracks, or to rewriteProject when
     * the header's second attribute is not named version. isTemp only suppresses the empty-project
     * toast. A missing file throws FileNotFoundException to the caller, while a parser setup
     * failure or malformed XML shows an error toast. A track count of zero or less returns before
     * existing tracks are cleared.
     */
    public void loadProject(String path, boolean isTemp) throws IOException {
        Document dom;
        // Make an instance of the DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        InputStream inputStream = new FileInputStream(path);
        // use the factory to take an instance of the document builder
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error in reading file", Toast.LENGTH_SHORT).show();
            return;
        }
        dom = null;
        try {
            // parse using the builder to get the DOM mapping of the
            // XML file
            dom = db.parse(inputStream);

        } catch (SAXException se) {

            se.printStackTrace();
        }
        inputStream.close();
        if (dom != null) {
            int numTracks = 0;
            List<String> projectData = new ArrayList<>();
            String pMain = "ProjectMain";
            NodeList eleMain = dom.getElementsByTagName(pMain);
            NamedNodeMap attributes = eleMain.item(0).getAttributes();
            boolean hasVersion = false;

            for (int i = 0; i < attributes.getLength(); i++) {
                Node node = attributes.item(i);
                projectData.add(node.getNodeValue());
                // Only an attribute named version in second position marks the current layout; its
                // value is never compared with the app's version.
                if (i == 1 && node.getNodeName().equals("version")) {
                    hasVersion = true;
                }
            }

            // Position 2 is numberOfTracks in writeProjectHeader's order; a non-numeric value
            // throws NumberFormatException.
            numTracks = Integer.parseInt(projectData.get(2));

            if (numTracks <= 0) {
                if (!isTemp) {
                    Toast.makeText(activity, "Project track is empty", Toast.LENGTH_LONG).show();
                }
                return;
            }

            TrackData[] trackData = new TrackData[numTracks];
            if (hasVersion) {
                for (int i = 0; i < numTracks; i++) {
                    // Tracks are looked up by tag name Track0, Track1 and onward; a missing tag
                    // yields a null node and the parse throws.
                    String trackTag = "Track" + i;
                    NodeList eleTrack = dom.getElementsByTagName(trackTag);
                    Node theTrack = eleTrack.item(0);
                    trackData[i] = new TrackData();
                    parseEffects(trackData[i], theTrack.getChildNodes().item(0));
                    parseSubTracks(trackData[i], theTrack.getChildNodes().item(1));
                    parseLevels(trackData[i], theTrack.getChildNodes().item(2));
                    // Plugins is optional as child 3, so a track without that element still loads,
                    // with an empty plugin list.
                    if(theTrack.getChildNodes().getLength()>3) {
                        Node nodePlugins = theTrack.getChildNodes().item(3);
                        parsePlugins(trackData[i], nodePlugins);
                    }
                    Log.d("", "");
                }

                loadTracks(projectData, trackData);

            } else {
                // files without a version attribute use the older layout and are rewritten first
                rewriteProject(path, dom);
            }


        } else {
            Toast.makeText(activity, "Error in reading file", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Saves over the current project file and returns its bare file name inside AEHome.projectDir,
     * or temp_project.tmp when the project is unnamed. The file is written only if it already
     * exists; otherwise nothing is saved, but the name is still returned. It returns null only
     * when the save throws an IOException.
     */
    public String saveAndGetFileName() {
        File projectFile;
        String fileName;
        if (projectName.isEmpty()) {
            projectFile = new File(AEHome.projectDir + File.separator + "temp_project.tmp");
            fileName = "temp_project.tmp";
        } else {
            projectFile = new File(AEHome.projectDir + File.separator + projectName + projectExtension);
            fileName = projectName + projectExtension;
        }

        if (projectFile != null && projectFile.exists()) {
            try {
                saveProject(projectFile);
            } catch (IOException e) {
                return null;
            }
        }

        return fileName;
    }

    /**
     * Loads a project in temp mode, so an empty project is skipped without a toast; an IOException
     * is logged only.
     */
    public void loadFile(File file) {
        try {
            loadProject(file.getPath(), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty string when no project has been loaded or named, or after a new project or deletion of
     * the open one.
     */
    public String getProjectName() {
        return projectName;
    }
}
