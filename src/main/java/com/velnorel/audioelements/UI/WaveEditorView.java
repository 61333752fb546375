/*
 * Holds the clips of one track's subtracks and that track's volume automation segments. It paints
 * them onto a canvas supplied by the owning fragment and turns touch input into move, split,
 * erase, copy, paste and automation edits. Positions are kept in timeline units: drawing maps them
 * to pixels as (x - scrollX) * zoom, and hit tests map touches back as x / zoom + scrollX. Each
 * change to the Java lists is matched by a JNIHelper call keyed by this view's trackId, the
 * subtrack id and the piece or segment id, with an action code, so the lists and native state must
 * change together. Edits are reported to the EditListener, while row moves, copies and track
 * actions go to WaveCollectionFragment.
 */
package com.velnorel.audioelements.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelements.JNIHelper;
import com.velnorel.audioelements.ProjectManager;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.SingleTrack;
import com.velnorel.audioelements.Tracks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WaveEditorView class provides tools for waves editing plus functionality to take existing waves and display them
 * <p/>
 * Detail about dependent activity / fragments
 * {@link WaveCollectionFragment}
 */
public class WaveEditorView implements GestureDetector.OnGestureListener, Cloneable {

    private float pendingOffset = 0;
    private int trackHeight = 0;
    private int initialHeight = 0;
    /**
     * Height of the visible area in pixels; onDraw skips this row when its top lies below it.
     */
    private int viewHeight = 0;
    private boolean initialized = false;
    /**
     * Pixels per timeline unit. A timeline x is drawn at (x - scrollX) * zoom and a touch x maps
     * back as x / zoom + scrollX.
     */
    private float zoom = 1.0f;
    private float zoomBase = 1.0f;
    /**
     * Left edge of the visible window in timeline units. setScrollPixels keeps it equal to
     * scrollPixels / zoom; setScrollX sets it alone.
     */
    private float scrollX = 0;
    private float scrollPixels = 0;
    public boolean dirty = false;
    private float[] levelBufferA;
    private float[] levelBufferB;
    /**
     * Tool touch handling is chosen by the command passed to handleTouch, not by these flags;
     * automateMode is what decides whether onDraw paints level lines.
     */
    private boolean splitMode = false;
    private boolean eraseMode = false;
    private boolean moveMode = false;
    private boolean cutMode = false;
    private boolean pasteMode = false;
    private boolean rangeMode = false;
    private boolean automateMode = false;

    private int trackId; // Id of the owning track, sent to native as the track
    /**
     * Visible width in pixels; it sizes the level buffers and ends the waveform loop at the right
     * edge.
     */
    private int viewWidth;


    private boolean locked = false;

    private int minStep = 2;

    /**
     * Drag state for handleMove, reset at touch-down and release: movedSinceDown makes only the
     * first ACTION_MOVE report the change, dragDelta is vertical travel since downY (positive
     * upward), and rowChangeAllowed lets one row change happen per gesture.
     */
    private boolean movedSinceDown = false;
    private int dragDelta = 0;
    private boolean rowChangeAllowed = true;
    private float downY = 0;

    private WaveCollectionFragment fragment;

    /**
     * Id counters shared by every piece and segment this view creates; the ids name them in native
     * calls. A cloned segment keeps its id because Object.clone runs no constructor.
     */
    AtomicInteger pieceIds = new AtomicInteger();
    AtomicInteger segmentIds = new AtomicInteger();

    /**
     * Subtracks drawn in this row, each with its own piece list. Lookups by subTrackId act on the
     * first match.
     */
    public ArrayList<SingleTrack.SubTrack> tracks = new ArrayList<>();

    /**
     * Committed automation segments, with x in timeline units and y in row pixels measured from
     * the row top.
     */
    public ArrayList<LevelSegment> levelPoints;
    /**
     * Row index and vertical base; onDraw places the row top at baseY + trackIndex * trackHeight.
     */
    private int trackIndex = -1;
    float baseY = 0;
    float trackTop = -1;

    /**
     * Split state for automation: activeSegment is the segment taken at touch-down,
     * levelSegmentStart and levelSegmentEnd are its two pending halves, and the pending fields
     * keep its original ends so moves stay inside them.
     */
    LevelSegment activeSegment = null;
    LevelSegment levelSegmentStart;
    LevelSegment levelSegmentEnd;
    boolean levelPending = false;
    int pendingStartX = 0;
    int pendingEndX = 0;
    int pendingStartY = 0;
    int pendingEndY = 0;

    /**
     * Append preview: it runs from levelStartPoint, the right end of the rightmost segment, to
     * levelEndPoint, which follows the finger. maxLevelX is that rightmost x, and an append may
     * only extend past it.
     */
    Point levelStartPoint;
    Point levelEndPoint;
    int maxLevelX = 0;

    private Paint wavePaint, highlightPaint, shadowPaint, ghostPaint, backgroundPaint, levelPaint, borderOutPaint, borderInPaint;
    int borderOutWidth;
    int borderInWidth;

    /**
     * Radius in pixels of the circles drawn at level segment ends.
     */
    int handleRadius = 14;

    /**
     * Range saved by cutRange in timeline units, with the cut piece's offset and subtrack id.
     * pasteAt rebuilds a piece from these and does nothing while copiedStart or copiedEnd is 0.
     */
    int copiedOffset = 0;
    int copiedStart = 0;
    int copiedEnd = 0;
    int copiedTrackId = 0;
    float prevScroll = 0;

    boolean hasPendingChange = false;

    private Context context;

    GestureDetector gestureDetector;

    EditListener listener;

    /**
     * Piece grabbed at touch-down in move mode, its position in the candidate list, and the touch
     * x and span start at that moment; release clears the selection.
     */
    private Piece selectedPiece;
    private int selectedIndex;
    private int lastPieceIndex = -1;
    private int dragStartX = 0;
    private int selectedPieceStart = 0;

    private boolean rowChangeRequested = false;

    /**
     * Callbacks to the owner: notifyTrackChanged reports an edit of a given type, onPieceMoved
     * follows a clip handed to another row, isEditable gates the report made before an edit, and
     * the apply methods carry dialog values for one piece.
     */
    public interface EditListener {
        void notifyTrackChanged(int trackId, EditorPanel.EditType type);

        void onPieceMoved(int targetTrackId);

        boolean isEditable();

        void applyFade(Piece pieceRef, boolean fadeIn, boolean fadeOut, int fadeInLength, int fadeOutLength);

        void applyPitchShift(Piece pieceRef, int semitones, int cents);

        void applyStretch(Piece pieceRef, float factor);
    }

    /**
     * trackHeight and initialHeight both start at height. The fields are set before initPaints
     * because it sizes buffers from viewWidth and places the level points at trackHeight, the
     * bottom of the row.
     */
    public WaveEditorView(Context context, WaveCollectionFragment fragment, EditListener listener, int trackId, int width, int viewHeight, int height) {
        this.trackId = trackId;
        this.viewWidth = width;
        this.trackHeight = height;
        this.initialHeight = height;
        this.viewHeight = viewHeight;
        this.fragment = fragment;
        this.listener = listener;
        initPaints(context);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        refresh();
    }

    /**
     * Removes from the end so each call takes the last element and no indices shift; an empty list
     * returns at once.
     */
    public void clearTracks() {
        if (tracks.size() <= 0) return;
        int index = tracks.size() - 1;
        while (tracks.size() > 0) {
            tracks.remove(index);
            index--;
        }
    }

    public void refresh() {
    }

    /**
     * Native removal runs first, while levelPoints still holds the old segments, because
     * pushLevelPoints walks that list. The list is emptied through a clone so nothing is removed
     * from the list being iterated. A null argument leaves everything unchanged.
     */
    public void setLevelPoints(ArrayList<ProjectManager.LevelPoint> points) {
        if (points == null) return;
        pushLevelPoints(2); // Remove all points
        ArrayList<LevelSegment> oldSegments = (ArrayList<LevelSegment>) levelPoints.clone();
        for (LevelSegment s : oldSegments) {
            levelPoints.remove(s);
        }
        // The start point goes to the end of the segment with the largest x2; on ties the later
        // one wins because of >=. With no points it stays at x 0 and y trackHeight. Example:
        // segments ending at 300 and 500 put it at x 500.
        int maxX = 0, maxY = getTrackHeight();
        for (ProjectManager.LevelPoint point : points) {
            levelPoints.add(new LevelSegment(point.x1, point.y1, point.x2, point.y2));
            if (point.x2 >= maxX) {
                maxX = point.x2;
                maxY = point.y2;
            }
        }
        JNIHelper.resetPieces(trackId, 0, 1); // Clear all data

        // After the reset, every new segment is added natively with action 0.
        pushLevelPoints(0);
        levelStartPoint.set(maxX, maxY);
        levelEndPoint.set(maxX, maxY);
        maxLevelX = maxX;
    }

    /**
     * Swaps the pieces of one subtrack for saved ones. The old pieces are sent with action 2 first
     * and the new ones with action 0 last, so native code never holds both sets. If no subtrack
     * has the id, both native passes find nothing.
     */
    public void replaceTrackPieces(ArrayList<ProjectManager.Piece> pieces, int subTrackId) {
        notifyTrackPieces(2, subTrackId);
        for (SingleTrack.SubTrack track : tracks) {
            if (track.subTrackId != subTrackId) {
                continue;
            }
            // The new pieces reuse the sample arrays of the first old piece; with no old pieces
            // they get null arrays.
            int[] left = null;
            int[] right = null;
            boolean initSamples = false;
            for (Piece p : track.pieces) {
                if (!initSamples) {
                    left = p.leftSamples;
                    right = p.rightSamples;
                    initSamples = true;
                }
            }
            track.pieces.clear();
            for (ProjectManager.Piece savedPiece : pieces) {
                // notifyNative is false, so registration waits for the notifyTrackPieces call at
                // the end.
                track.pieces.add(new Piece(savedPiece.left, savedPiece.right, track.subTrackId, left, right, savedPiece.offset, false));
            }
            Log.d("ContentValues", "remoteAddData: ");
            break;
        }
        notifyTrackPieces(0, subTrackId);
    }

    /**
     * Commands other than the five listed leave every flag as it was.
     */
    public void setToolEnabled(EditorPanel.EditCommand command, boolean enabled) {
        switch (command) {
            case RANGE:
                rangeMode = enabled;
                break;
            case MOVE:
                moveMode = enabled;
                break;
            case SPLIT:
                splitMode = enabled;
                break;
            case ERASE:
                eraseMode = enabled;
                break;
            case AUTOMATE:
                automateMode = enabled;
                break;
        }
    }

    public void setScrollX(float x) {
        this.scrollX = x;
    }

    /**
     * CUT passes the range in pixels to cutRange and PASTE passes the drop x in pixels to pasteAt;
     * other commands do nothing.
     */
    public void handleDrop(EditorPanel.EditCommand command, WaveCollectionFragment.RangeParam rangeParam, float x) {
        switch (command) {
            case CUT:
                cutRange(rangeParam.start, rangeParam.end);
                break;
            case PASTE:
                pasteAt(x);
                break;
        }
    }


    /**
     * Only the first subtrack with the id leaves the list; its pieces are not sent to native here.
     */
    public void removeTrack(int subTrackId) {
        SingleTrack.SubTrack selectedTrack = null;
        for (SingleTrack.SubTrack t : tracks) {
            if (t.subTrackId == subTrackId) {
                selectedTrack = t;
                break;
            }
        }
        if (selectedTrack != null) {
            tracks.remove(selectedTrack);
        }
        refresh();
    }

    public void setTrackOffset(int trackIndex, float offset) {
        this.trackIndex = trackIndex;
        this.baseY = offset;
    }

    /**
     * Each clone is a separate object with the same coordinates and segmentId. A failed clone is
     * printed and left out of the copy.
     */
    public ArrayList<LevelSegment> copyLevelPoints() {
        ArrayList<LevelSegment> copies = new ArrayList<>(levelPoints.size());
        for (LevelSegment s : levelPoints) {
            try {
                copies.add((LevelSegment) s.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return copies;
    }

    public void setBaseY(float baseY) {
        this.baseY = baseY;
    }

    /**
     * Both pixel ends are ordered and mapped to timeline units as (px + scrollX * zoom) / zoom,
     * the same as px / zoom + scrollX. Example: pixels 600 and 200 with zoom 2 and scrollX 50 give
     * start 150 and end 350.
     */
    public void cutRange(int rangeStart, int rangeEnd) {
        // A negative rangeStart or an empty range does nothing.
        if (rangeStart < 0 || rangeStart == rangeEnd) return;
        int start = 0;
        int end = 0;
        if (rangeStart < rangeEnd) {
            start = (int) ((rangeStart + scrollX * zoom) / zoom);
            end = (int) ((rangeEnd + scrollX * zoom) / zoom);
        } else {
            start = (int) ((rangeEnd + scrollX * zoom) / zoom);
            end = (int) ((rangeStart + scrollX * zoom) / zoom);
        }
        Piece pieceAtStart = findPieceInRange(start, end); // Get a Piece Reference that matched the start and end
        if (pieceAtStart != null) {
            // The range is saved for pasteAt before the split. splitPieceAt gets the ends back as
            // pixels and maps them to timeline units again, so the piece keeps only the parts
            // before start and after end.
            copiedOffset = pieceAtStart.offset;
            copiedStart = start;
            copiedEnd = end;
            copiedTrackId = pieceAtStart.trackId;
            splitPieceAt((start - scrollX) * zoom, (end - scrollX) * zoom, true);
            // Action 1 sends the subtrack's spans to native once the split is done.
            notifyTrackPieces(1, pieceAtStart.trackId);
            invalidate();
        }
    }

    /**
     * The parameter shadows the field, so pushLevelPoints(2) still removes the current segments
     * natively before this.levelPoints is replaced. The clones keep the ids of the given segments,
     * which are then re-added natively under those ids. The start point is chosen as in
     * setLevelPoints.
     */
    public void restoreLevelPoints(ArrayList<LevelSegment> levelPoints) {
        pushLevelPoints(2); // Remove all points
        ArrayList<LevelSegment> copies = new ArrayList<>(levelPoints.size());
        int maxX = 0, maxY = getTrackHeight();
        for (LevelSegment s : levelPoints) {
            try {
                copies.add((LevelSegment) s.clone());
                if (s.x2 >= maxX) {
                    maxX = s.x2;
                    maxY = s.y2;
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        this.levelPoints = copies;
        levelStartPoint.set(maxX, maxY);
        levelEndPoint.set(maxX, maxY);
        maxLevelX = maxX;
        JNIHelper.resetPieces(trackId, 0, 1); // Clear all data
        pushLevelPoints(0); // Re add Points
        refresh();
    }

    /**
     * Only the piece background fades, to alpha 170 of 255; waveforms and borders stay at full
     * alpha.
     */
    public void setPaintDimmed(boolean dimmed) {
        int alpha = 255;
        if (dimmed) {
            alpha = 170;
        }
        backgroundPaint.setAlpha(alpha);
        refresh();
    }

    public ArrayList<LevelSegment> getLevelPoints() {
        return levelPoints;
    }

    public void setZoom(float z) {
        zoom = z;
        refresh();
    }

    /**
     * Level segments are copied one by one, but the track list is a new list holding the same
     * SubTrack objects, so piece edits through either view reach both. Paints, the gesture
     * detector and the listener are shared as well.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WaveEditorView copied = (WaveEditorView) super.clone();
        copied.levelPoints = copyLevelPoints();
        copied.tracks = (ArrayList<SingleTrack.SubTrack>) this.tracks.clone();
        return copied;
    }

    public void invalidate() {
        fragment.invalidate();
    }

    /**
     * Stores the pixel scroll and its timeline value. Example: 300 pixels at zoom 2 give scrollX
     * 150.
     */
    public void setScrollPixels(float scroll) {
        scrollX = (scroll) / zoom;
        scrollPixels = scroll;
        refresh();
    }

    public void addTrack(SingleTrack.SubTrack track) {
        tracks.add(track);
        int[] arr = new int[] {0};
        // A placeholder with one-sample arrays. Start and end both come out as startOffset, so
        // its span is zero wide, and it is not registered with native.
        track.currentPiece = new Piece(0, 0, track.subTrackId, arr, arr, track.startOffset, false);
        track.pieces.add(track.currentPiece);
    }

    /**
     * After scaling, waveData holds interleaved pairs: even indices fill peakBuffer and odd ones
     * peakData, which the piece draws as left and right channels. Example: 6 values give 3 per
     * channel; an odd last value is dropped. With null waveData the subtrack is still listed but
     * gets no piece and no redraw.
     */
    public void addTrackWithData(SingleTrack.SubTrack t, boolean copySampleData) {
        tracks.add(t);
        int[] samples = scaleSamples(t.waveData);
        if (samples == null) return;
        t.peakBuffer = new int[samples.length / 2];
        t.peakData = new int[samples.length / 2];
        int j = 0;
        for (int i = 0; i < samples.length / 2; i++) {
            t.peakBuffer[i] = samples[j];
            t.peakData[i] = samples[j + 1];
            j += 2;
        }
        // The piece spans the whole buffer, placed at startSample and registered with native.
        t.pieces.add(new Piece(0, t.peakBuffer.length, t.subTrackId, t.peakBuffer, t.peakData, t.startSample, true)); // Trigger Native
        invalidate();
    }

    /**
     * Maps 0..255 onto 0..half the track height; trackHeight / 2 is integer division before the
     * float divide. Example: height 100 turns 255 into 50 and 128 into 25. A null input returns
     * null.
     */
    public int[] scaleSamples(int[] samples) {
        if (samples == null)
            return null;
        int[] newSamples = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            newSamples[i] = (int) (trackHeight / 2 / 255.0f * samples[i]);
        }
        return newSamples;
    }

    private void initPaints(Context context) {
        this.context = context;
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(context.getResources().getColor(R.color.wave_color_up));
        wavePaint.setStrokeWidth(1f);
        wavePaint.setDither(true);
        wavePaint.setStrokeJoin(Paint.Join.ROUND);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
        // CornerPathEffect rounds the joints of the waveform paths with radius 10.
        wavePaint.setPathEffect(new CornerPathEffect(10f));

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.CYAN);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.GRAY);
        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

        ghostPaint = new Paint();
        ghostPaint.setColor(Color.GRAY);
        ghostPaint.setAlpha(150);

        borderOutPaint = new Paint();
        borderOutPaint.setColor(context.getResources().getColor(R.color.border_black));
        borderOutWidth = context.getResources().getInteger(R.integer.wave_border_out);
        borderOutPaint.setStrokeWidth(borderOutWidth);
        borderOutPaint.setStyle(Paint.Style.STROKE);

        borderInPaint = new Paint();
        borderInPaint.setColor(context.getResources().getColor(R.color.border_white));
        borderInWidth = context.getResources().getInteger(R.integer.wave_border_in);
        borderInPaint.setStrokeWidth(borderInWidth);
        borderInPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(R.color.wave_bg_color));

        levelPaint = new Paint();
        levelPaint.setColor(context.getResources().getColor(R.color.level_color));
        levelPaint.setStrokeWidth(1);
        levelPaint.setAntiAlias(true);
        // levelPoints is created here, so initPaints must run, as the constructor does, before any
        // level method.
        levelPoints = new ArrayList<LevelSegment>();

        gestureDetector = new GestureDetector(this);
        levelBufferA = new float[getViewWidth() * 5];
        levelBufferB = new float[getViewWidth() * 5];
        // The initialized guard keeps the level start, end and pending objects from being replaced
        // if initPaints runs again. They all start at x 0 and y trackHeight, the bottom of the
        // row.
        if (!initialized) {
            initialized = true;
            levelSegmentStart = new LevelSegment(0, getTrackHeight(), 0, getTrackHeight());
            levelSegmentEnd = new LevelSegment(0, getTrackHeight(), 0, getTrackHeight());
            levelStartPoint = new Point(0, getTrackHeight());
            levelEndPoint = new Point(0, getTrackHeight());
        }
    }

    /**
     * Divisor that turns timeline units into the position values sent to native code for pieces
     * and level segments.
     */
    private float getUnitScale() {
        return Tracks.BASE_PIXELS_PER_SECOND;
    }

    private int getViewWidth() {
        return viewWidth;
    }

    private int getTrackHeight() {
        return trackHeight;
    }

    /**
     * One clip: a window of a sample array placed on the timeline. pieceId comes from the view's
     * pieceIds counter and ownerId is the view's trackId, while trackId here holds the subtrack
     * id.
     */
    public class Piece implements Cloneable {
        public int clipStart = 0;
        public int timelineStart = 0;
        public int clipEnd = 0;
        public int timelineEnd = 0;
        public int offset = 0;
        int offsetAtDown = 0;

        public int pieceId = 0;
        public int trackId = 0;
        public int ownerId = 0;

        /**
         * samples is the same array as leftSamples; drawWaveforms uses its length to stop the
         * loop.
         */
        public int[] samples;

        public int[] leftSamples;
        int[] rightSamples;

        /**
         * timelineStart and timelineEnd are clipStart and clipEnd plus w. Drawing and hit tests use
         * timelineStart..timelineEnd as the piece's horizontal span; clipStart..clipEnd bounds
         * the sample indices drawn. Example: clipStart 0, clipEnd 1000 and w 200 draw samples
         * 0..1000 over 200..1200.
         */
        public Piece(int clipStart, int clipEnd, int trackId, int[] left, int[] right, int w, boolean notifyNative) {
            this.clipStart = clipStart;
            timelineStart = clipStart + w;
            this.clipEnd = clipEnd;
            timelineEnd = this.clipEnd + w;
            this.offset = w;
            this.trackId = trackId;
            samples = left;
            leftSamples = left;
            rightSamples = right;
            this.pieceId = pieceIds.getAndIncrement();
            this.ownerId = WaveEditorView.this.trackId;
            if (notifyNative) {
                // Native receives positions divided by getUnitScale(), 150, so an offset of
                // 300 arrives as 2.0.
                JNIHelper.pieceHandler(WaveEditorView.this.trackId, trackId, pieceId, 0, timelineStart / getUnitScale(), timelineEnd / getUnitScale(), offset / getUnitScale());
            }
        }

        /**
         * Only the timeline span moves. clipStart and clipEnd stay, so the offset shifts the drawn
         * span, which is how a drag relocates a piece.
         */
        public void setOffset(int offset) {
            this.offset = offset;
            timelineStart = clipStart + offset;
            timelineEnd = clipEnd + offset;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * A straight automation line from (x1, y1) to (x2, y2), x in timeline units and y in row
     * pixels. A new segment takes the next id; set changes the coordinates and keeps the id.
     */
    public class LevelSegment implements Cloneable {
        int x1, y1, x2, y2, segmentId;

        public LevelSegment(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            segmentId = segmentIds.getAndIncrement();
        }

        public void set(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public int[] toArray() {
            return new int[]{x1, y1, x2, y2};
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }


    /**
     * Callers pass the touch x for both arguments, and endX goes through the same horizontal
     * mapping. The nearest span start at or left of startRef and the nearest span end at or right
     * of endRef are tracked as the loop goes. The last piece whose edges equal both at its turn
     * wins.
     */
    public Piece pieceAt(float startX, float endX) {

        // Example: startX 400 at zoom 2 and scrollX 100 gives startRef 300.
        int startRef = (int) ((startX / zoom) + scrollX);
        int endRef = (int) ((endX / zoom) + scrollX);
        int start = 0;
        int end = 0;
        // The sentinel starts above the distances compared, so the first edge found on the correct
        // side sets the best.
        int dMStart = 1234567; // Lowest starting distance
        int dMEnd = 1234567; // Lowest ending distance
        Piece pieceRef = null;

        for (SingleTrack.SubTrack t : tracks) {
            for (Piece p : t.pieces) {
                if ((startRef >= p.timelineStart)) {
                    int rStart = Math.abs(startRef - p.timelineStart);
                    if (rStart < dMStart) {
                        dMStart = rStart;
                        start = p.timelineStart;
                    }
                }
                if ((endRef <= p.timelineEnd)) {
                    int rEnd = Math.abs(endRef - p.timelineEnd);
                    if (rEnd < dMEnd) {
                        dMEnd = rEnd;
                        end = p.timelineEnd;
                    }
                }
                // start and end only change when a closer edge appears, so an earlier piece can
                // match before a later, closer edge replaces the values. With no piece matching
                // both at its turn, the result is null.
                if (start == p.timelineStart && end == p.timelineEnd) {
                    pieceRef = p;
                }
            }
        }
        return pieceRef;
    }

    /**
     * Returns the first piece in track order whose span covers start..end, not the nearest one.
     */
    private Piece findPieceInRange(int start, int end) {
        for (SingleTrack.SubTrack t : tracks) {
            for (Piece p : t.pieces) {
                if ((start >= p.timelineStart) && (end <= p.timelineEnd)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Sends each segment with the given action. x is divided by the unit scale and y is flipped to
     * trackHeight - y so 0 is the row bottom; the fifth value is the row height. Example: height
     * 100 and y1 20 send 80.
     */
    private void pushLevelPoints(int action) {
        for (LevelSegment seg : levelPoints) {
            float[] arr = {seg.x1 / getUnitScale(), getTrackHeight() - seg.y1, seg.x2 / getUnitScale(), getTrackHeight() - seg.y2, getTrackHeight()};
            JNIHelper.levelPointHandler(trackId, seg.segmentId, action, arr);
        }
    }

    /**
     * Sends every piece of every subtrack with action 1 and its current spans; release in
     * handleMove uses this to pass a drag's final position to native code.
     */
    private void pushAllPieces() {

        for (SingleTrack.SubTrack t : tracks) {
            for (final Piece p : t.pieces) {
                JNIHelper.pieceHandler(trackId, t.subTrackId, p.pieceId, 1, p.timelineStart / getUnitScale(), p.timelineEnd / getUnitScale(), p.offset / getUnitScale());
            }
        }
    }

    /**
     * Builds a new piece with a new id over the same sample arrays and clip bounds, places it at
     * offset and registers it with native. The listener is told even when no subtrack matches and
     * nothing was added.
     */
    public void addPieceToTrack(int subTrackId, Piece p, float offset) {
        for (SingleTrack.SubTrack st : tracks) {
            if (st.subTrackId == subTrackId) {
                Piece newPiece = new Piece(p.clipStart, p.clipEnd, subTrackId, p.leftSamples, p.rightSamples, (int) offset, true);
                st.pieces.add(newPiece);
                break;
            }
        }
        if (listener != null) {
            listener.notifyTrackChanged(trackId, EditorPanel.EditType.PIECES);
        }
    }

    /**
     * Sends each piece of the subtrack with the given action: the callers here use 2 alongside
     * removal from the lists, 0 for a fresh set and 1 for a changed set.
     */
    public void notifyTrackPieces(final int action, int subTrackId) {
        for (SingleTrack.SubTrack t : tracks) {
            if (t.subTrackId == subTrackId) {
                for (final Piece p : t.pieces) {
                    JNIHelper.pieceHandler(trackId, subTrackId, p.pieceId, action, p.timelineStart / getUnitScale(), p.timelineEnd / getUnitScale(), p.offset / getUnitScale());
                }
            }
        }
    }

    public void onDraw(Canvas canvas) {
        // Example: baseY -50, row 2 and height 100 give a top of 150. Rows starting below
        // viewHeight or ending above 0 are not drawn.
        trackTop = baseY + (trackIndex * getTrackHeight());
        if (trackTop > viewHeight) return;
        if (trackTop + getTrackHeight() < 0) return;
        // Layers are fills, then waveforms, then borders on top; level lines come last and only in
        // automation mode.
        drawPieceFills(canvas);
        drawWaveforms(canvas);
        drawPieceBorders(canvas);
        if (automateMode) {
            drawLevelLines(canvas);
        }
    }

    private void drawPieceFills(Canvas canvas) {
        for (SingleTrack.SubTrack t : tracks) {
            // Draw pieces backgroundcolor
            for (Piece p : t.pieces) {
                // Example: timelineStart 300, scrollX 100 and zoom 2 put the left edge at pixel
                // 400.
                canvas.drawRect((p.timelineStart - scrollX) * zoom, trackTop, (p.timelineEnd - scrollX) * zoom, trackTop + getTrackHeight(), backgroundPaint);
            }

        }
    }

    /**
     * Each piece gets two stroked rectangles: the outer one inset vertically by borderInWidth, and
     * the inner one inset on every side by borderOutWidth so its stroke sits inside the outer one.
     */
    private void drawPieceBorders(Canvas canvas) {
        { // Draw pieces
            for (SingleTrack.SubTrack t : tracks) {
                for (Piece p : t.pieces) {

                    // Draw Piece Outline
                    canvas.drawRect((p.timelineStart - scrollX) * zoom, trackTop + borderInWidth, (p.timelineEnd - scrollX) * zoom,
                            trackTop + getTrackHeight() - borderInWidth,
                            borderOutPaint);
                    canvas.drawRect((p.timelineStart - scrollX) * zoom + borderOutWidth, trackTop + borderOutWidth, (p.timelineEnd - scrollX) * zoom - borderOutWidth,
                            trackTop + getTrackHeight() - borderOutWidth,
                            borderInPaint);
                }

            }
        }
    }

    /**
     * Each visible piece is drawn as closed paths: 0 and 1 mirror the left channel above and below
     * its center, and 2 and 3 the right channel. Stereo centers sit at a quarter and three
     * quarters of the height, mono at half height with only paths 0 and 1 following the samples.
     */
    private void drawWaveforms(Canvas canvas) {
        {
            for (SingleTrack.SubTrack t : tracks) {
                for (Piece p : t.pieces) {
                    // Skips pieces wholly outside the visible window scrollX..scrollX + viewWidth
                    // / zoom. The paired tests reduce to timelineStart past the right edge or end
                    // before scrollX. Example: width 1000, zoom 2 and scrollX 100 give the window
                    // 100..600.
                    if ((p.timelineStart > scrollX && p.timelineStart > scrollX + getViewWidth() / zoom) || (p.timelineEnd < scrollX && p.timelineEnd < scrollX + getViewWidth() / zoom))
                        continue;
                    float px = .0f;
                    Path[] paths = new Path[4];
                    // Every pass advances idx and sx together, so sample i is drawn at sx = i - 1
                    // - (int) (scrollX - offset). Example: scrollX 0 and offset 200 put sample 0 at
                    // sx 199. Negative indices only advance sx.
                    int idx = (int) (scrollX - p.offset);
                    for (int k = 0; k < paths.length; k++) {
                        paths[k] = new Path();
                    }
                    // lastPx lets only the first sample of each pixel column through when zoom is
                    // below 1. Example: zoom 0.5 maps sx 0 and 1 both to pixel 0, so the second
                    // sample is skipped.
                    int lastPx = -1;
                    // x of the last fully processed sample, used to close the paths
                    float endPx = getViewWidth();
                    float sx = 0;
                    boolean firstPoint = false;

                    while (true) {
                        // Reaching the right edge of the view ends the piece; the paths close at
                        // the last drawn pixel.
                        if (px >= getViewWidth()) {
                            px = endPx;
                            break;
                        }
                        // The loop also stops at the end of the sample array, even when clipEnd
                        // lies beyond it.
                        if ((++idx) >= p.samples.length) {
                            break;
                        }
                        px = (int) (sx * zoom);
                        // Indices before the array start, from a piece whose offset lies right of
                        // scrollX, only move sx right, leaving a gap before the clip.
                        if (idx < 0) {
                            sx++;
                            continue;
                        }
                        if (px > lastPx) {
                            lastPx = (int) px;
                        } else {
                            sx += 1;
                            continue;
                        }
                        if (idx >= p.clipStart && idx <= p.clipEnd) { // We need to draw something

                            // The first drawn sample opens each path on its center line, so each
                            // outline starts and ends at the baseline and the fill covers the area
                            // between peak and center.
                            if (!firstPoint) {
                                for (int i = 0; i < paths.length; i++) {
                                    float mainOff = 0;
                                    if (t.channelMode == SingleTrack.ChannelMode.STEREO) {
                                        if (i == 0 || i == 1) { // first 2 for Left
                                            mainOff = (float) getTrackHeight() / 4;
                                        } else {
                                            mainOff = getTrackHeight() * 3 / 4.0f;
                                        }
                                    } else {
                                        mainOff = getTrackHeight() / 2;
                                    }
                                    paths[i].moveTo(px, trackTop + mainOff);
                                }
                                firstPoint = true;
                            }
                            if (t.channelMode == SingleTrack.ChannelMode.STEREO) {
                                for (int i = 0; i < paths.length; i++) {
                                    float y = 0;
                                    if (i == 0) {
                                        // Stereo halves each value with integer math, sample * 2 /
                                        // 4, to fit its quarter-height band. Example: height 100
                                        // and sample 30 put path 0 at y 10 and path 1 at y 40,
                                        // plus trackTop.
                                        y = ((getTrackHeight() / 4.0f) - (p.leftSamples[idx] * 2 / 4));
                                    } else if (i == 1) {
                                        y = ((getTrackHeight() / 4.0f) + (p.leftSamples[idx] * 2 / 4));
                                    } else if (i == 2) {
                                        y = ((getTrackHeight() * 3) / 4.0f) - (p.rightSamples[idx] * 2 / 4);
                                    } else {
                                        y = ((getTrackHeight() * 3) / 4.0f + (p.rightSamples[idx] * 2 / 4));
                                    }
                                    y += trackTop;
                                    paths[i].lineTo(px, y);
                                }
                            } else {
                                for (int i = 0; i < paths.length - 2; i++) {
                                    // Mono uses the full value around the half-height center;
                                    // scaleSamples caps it at half the height, so peaks reach the
                                    // row edges.
                                    float y = i == 0 ? (getTrackHeight() / 2) - p.leftSamples[idx] : (getTrackHeight() / 2) + p.leftSamples[idx];
                                    y += trackTop;
                                    paths[i].lineTo(px, y);
                                }
                            }
                        }

                        // The pass ends once idx reaches clipEnd. px then falls back to the
                        // pixel of the previous pass, which closes the paths.
                        if (idx >= p.clipEnd) {
                            px = endPx;
                            break;
                        }
                        sx++;
                        endPx = px;
                    }

                    // Each path goes back to its center line at px, is closed and is filled with
                    // wavePaint, whose style is the Paint default fill.
                    for (int i = 0; i < paths.length; i++) {
                        float mainOff = 0;
                        if (t.channelMode == SingleTrack.ChannelMode.STEREO) {
                            if (i == 0 || i == 1) { // first 2 for Left
                                mainOff = (float) getTrackHeight() / 4;
                            } else {
                                mainOff = getTrackHeight() * 3 / 4.0f;
                            }
                        } else {
                            mainOff = getTrackHeight() / 2;
                        }
                        paths[i].lineTo(px, trackTop + mainOff);
                        paths[i].close();
                        canvas.drawPath(paths[i], wavePaint);
                    }
                }
            }
        }
    }

    /**
     * Committed segments get a line with a handle at both ends. While a segment is split, its two
     * pending halves are drawn; otherwise the append preview runs from levelStartPoint to
     * levelEndPoint with a handle only at the moving end.
     */
    private void drawLevelLines(Canvas canvas) {
        for (LevelSegment seg : levelPoints) {

            canvas.drawLine((seg.x1 - scrollX) * zoom, trackTop + seg.y1, (seg.x2 - scrollX) * zoom, trackTop + seg.y2, levelPaint);
            canvas.drawCircle((seg.x2 - scrollX) * zoom, trackTop + seg.y2, handleRadius, levelPaint);
            canvas.drawCircle((seg.x1 - scrollX) * zoom, trackTop + seg.y1, handleRadius, levelPaint);
        }

        if (levelPending) {
            canvas.drawLine((levelSegmentStart.x1 - scrollX) * zoom, trackTop + levelSegmentStart.y1, (levelSegmentStart.x2 - scrollX) * zoom, trackTop + levelSegmentStart.y2, levelPaint);

            canvas.drawLine((levelSegmentEnd.x1 - scrollX) * zoom, trackTop + levelSegmentEnd.y1, (levelSegmentEnd.x2 - scrollX) * zoom, trackTop + levelSegmentEnd.y2, levelPaint);
            canvas.drawCircle((levelSegmentStart.x1 - scrollX) * zoom, trackTop + levelSegmentStart.y1, handleRadius, levelPaint);
            canvas.drawCircle((levelSegmentStart.x2 - scrollX) * zoom, trackTop + levelSegmentStart.y2, handleRadius, levelPaint);

            canvas.drawCircle((levelSegmentEnd.x1 - scrollX) * zoom, trackTop + levelSegmentEnd.y1, handleRadius, levelPaint);
            canvas.drawCircle((levelSegmentEnd.x2 - scrollX) * zoom, trackTop + levelSegmentEnd.y2, handleRadius, levelPaint);

        } else {

            canvas.drawLine((levelStartPoint.x - scrollX) * zoom, trackTop + levelStartPoint.y, (levelEndPoint.x - scrollX) * zoom, trackTop + levelEndPoint.y, levelPaint);
            canvas.drawCircle((levelEndPoint.x - scrollX) * zoom, trackTop + levelEndPoint.y, handleRadius, levelPaint);
        }
    }

    /**
     * Drives a clip drag over one gesture: touch-down picks the clip, each move shifts its offset
     * and may hand it to an adjacent row, and release sends every piece's span to native.
     */
    private void handleMove(float x, float y, int action) {

        if (action == MotionEvent.ACTION_DOWN) {
            {
                int xRef = (int) ((x / zoom) + scrollX);
                int start = 0;
                int end = 0;
                int dMStart = 1234567; // Lowest starting distance
                int dMEnd = 1234567; // Lowest ending distance
                Piece pieceRef = null;
                // start and end track the last edges left and right of the touch so far, so every
                // piece containing xRef is added as a candidate, as is any piece whose edges match
                // by chance.
                ArrayList<Piece> tmp = new ArrayList<Piece>();
                for (SingleTrack.SubTrack t : tracks) {
                    for (Piece p : t.pieces) {
                        if ((xRef >= p.timelineStart)) {
                            start = p.timelineStart;
                        }
                        if ((xRef <= p.timelineEnd)) {
                            end = p.timelineEnd;
                        }
                        if (start == p.timelineStart && end == p.timelineEnd) {
                            tmp.add(p);
                        }
                    }
                }

                // The smallest start and end distances are found independently, and the first
                // candidate matching both is chosen; if none has both, nothing is selected.
                // Example: candidates 100..500 and 250..350 touched at 300 give 50 and 50, so the
                // second wins.
                for (Piece t : tmp) {
                    int rStart = Math.abs(xRef - t.timelineStart);
                    int rEnd = Math.abs(xRef - t.timelineEnd);
                    if (rStart < dMStart) {
                        dMStart = rStart;
                    }
                    if (rEnd < dMEnd) {
                        dMEnd = rEnd;
                    }
                }
                int index = -1;
                for (Piece t : tmp) {
                    index++;
                    int rStart = Math.abs(xRef - t.timelineStart);
                    int rEnd = Math.abs(xRef - t.timelineEnd);
                    if (rStart == dMStart && rEnd == dMEnd) {
                        selectedIndex = index;
                        pieceRef = t;
                        break;
                    }
                }

                if (pieceRef != null) {
                    selectedPiece = pieceRef;
                    // Swapping the piece to the end of its subtrack list draws it last, over the
                    // others; native gets action 3 for the same piece.
                    for (SingleTrack.SubTrack st : tracks) {
                        if (st.subTrackId == pieceRef.trackId) {
                            int index1 = st.pieces.indexOf(pieceRef); // Get Index
                            Collections.swap(st.pieces, index1, st.pieces.size() - 1); // Always Access last element
                            JNIHelper.pieceHandler(trackId, pieceRef.trackId, pieceRef.pieceId, 3, 0, 0, 0); // Move to end
                            break;
                        }
                    }
                    dragStartX = xRef;
                    selectedPieceStart = selectedPiece.timelineStart;
                    // offsetAtDown keeps the offset at touch-down; each move adds the horizontal
                    // delta to it instead of accumulating.
                    selectedPiece.offsetAtDown = selectedPiece.offset;
                    movedSinceDown = false;
                    rowChangeRequested = false;
                } else {
                    selectedPiece = null;
                    dragStartX = 0;
                    selectedPieceStart = 0;
                }
                // Vertical tracking restarts at every touch-down, whether or not a clip was hit.
                dragDelta = 0;
                downY = y;
                rowChangeAllowed = true;
                return;
            }

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (selectedPiece != null) {
                // The first movement of a gesture reports the change, before the piece moves, and
                // only when the listener allows edits.
                if (!movedSinceDown) {
                    if (listener.isEditable()) {
                        listener.notifyTrackChanged(selectedPiece.trackId, EditorPanel.EditType.PIECES);
                    }
                }
                int xRef = (int) ((x / zoom) + scrollX);
                int delta = xRef - dragStartX;
                // Example: offsetAtDown 300 with a touch-down at xRef 100, now at 140, gives offset
                // 340 and shifts the span right by 40 units.
                selectedPiece.setOffset(selectedPiece.offsetAtDown + delta);
                dragDelta = (int) (downY - y);
                // Half a track height of vertical travel moves the clip to the adjacent track, and
                // rowChangeAllowed limits this to once per gesture. Example: height 100 needs 50
                // pixels.
                if (Math.abs(dragDelta) >= trackHeight * 0.5f && rowChangeAllowed) {
                    // The fragment gets the direction, up when dragDelta is positive, and returns
                    // the target subtrack id. Only a positive id with a valid selection removes
                    // the piece here, natively with action 2 and from the list, before
                    // onPieceMoved is called.
                    int targetTrackId = fragment.moveClipToAdjacentTrack(dragDelta > 0, trackId, selectedPiece);
                    rowChangeRequested = true;
                    if (targetTrackId > 0 && selectedIndex > -1) {
                        for (SingleTrack.SubTrack tTemp : tracks) {
                            if (tTemp.subTrackId == selectedPiece.trackId) {
                                int idx2 = tTemp.pieces.indexOf(selectedPiece);
                                if (idx2 > -1) {
                                    JNIHelper.pieceHandler(trackId, tTemp.subTrackId, selectedPiece.pieceId, 2, 0, 0, 0);
                                    tTemp.pieces.remove(idx2);
                                    listener.onPieceMoved(targetTrackId);
                                }
                                break;
                            }
                        }
                    }
                    dragDelta = 0;
                    rowChangeAllowed = false;
                }
                movedSinceDown = true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // A drag that did not change rows reports the change once more on release; a row
            // change skips this.
            if (movedSinceDown && !rowChangeRequested) {
                if (selectedPiece != null) {
                    listener.notifyTrackChanged(selectedPiece.trackId, EditorPanel.EditType.PIECES);
                }
            }
            movedSinceDown = false;
            selectedPiece = null;
            // Every piece of every subtrack goes to native with its final span, even when nothing
            // moved.
            pushAllPieces();
            dragDelta = 0;
            selectedIndex = -1;
            rowChangeAllowed = true;
            rowChangeRequested = false;
        }
    }

    /**
     * y arrives relative to the row top, since handleTouch subtracts it. Touch-down inside an
     * existing segment splits it at the touch into two pending halves; touch-down elsewhere moves
     * the append preview's end to the touch.
     */
    private void handleAutomation(float x, float y, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            int xRef = (int) ((x / zoom) + scrollX);
            for (LevelSegment seg : levelPoints) {
                if (seg.x2 >= xRef && seg.x1 <= xRef) {
                    activeSegment = seg;
                    levelPending = true;
                    pendingStartX = activeSegment.x1;
                    pendingEndX = activeSegment.x2;
                    pendingStartY = activeSegment.y1;
                    pendingEndY = activeSegment.y2;
                    levelSegmentStart.set(pendingStartX, pendingStartY, xRef, (int) y);
                    levelSegmentEnd.set(xRef, (int) y, pendingEndX, pendingEndY);
                    break;
                }
            }
            // The split segment leaves the list and native state now; release adds the two halves
            // back as new segments with new ids.
            if (levelPending) { // Remove segment from the list
                levelPoints.remove(activeSegment);
                float[] arr = {0};
                JNIHelper.levelPointHandler(trackId, activeSegment.segmentId, 2, arr);
                return;
            }

            levelEndPoint.set(xRef, (int) y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            int xRef = (int) ((x / zoom) + scrollX);
            if (levelPending) {
                // Moves stay inside the split segment's x range and the row's height; outside them
                // the halves keep their last position.
                if (xRef >= pendingStartX && xRef <= pendingEndX && y <= getTrackHeight() && y >= 0) {
                    levelSegmentStart.set(pendingStartX, pendingStartY, xRef, (int) y);
                    levelSegmentEnd.set(xRef, (int) y, pendingEndX, pendingEndY);
                }
                return;
            }
            // The append preview only extends to the right of maxLevelX, within the row's height.
            if (xRef >= maxLevelX && y <= getTrackHeight() && y >= 0) {
                levelEndPoint.set(xRef, (int) y);
            }

        } else if (action == MotionEvent.ACTION_UP) {
            if (levelPoints.size() <= 0) {
                // Just started
                listener.notifyTrackChanged(-1, EditorPanel.EditType.AUTOMATION);
            }

            int xRef = (int) ((x / zoom) + scrollX);
            // Add to list
            int tH = getTrackHeight();
            if (levelPending) {

                // Copies of the pending halves are committed with new ids, each sent with action
                // 0, flipped y and the row height as in pushLevelPoints.
                LevelSegment s = new LevelSegment(levelSegmentStart.x1, levelSegmentStart.y1,
                        levelSegmentStart.x2, levelSegmentStart.y2);
                levelPoints.add(s); // Copy
                float[] arr = {levelSegmentStart.x1 / getUnitScale(), tH - levelSegmentStart.y1, levelSegmentStart.x2 / getUnitScale(), tH - levelSegmentStart.y2, tH};
                JNIHelper.levelPointHandler(trackId, s.segmentId, 0, arr);

                LevelSegment s2 = new LevelSegment(levelSegmentEnd.x1, levelSegmentEnd.y1, levelSegmentEnd.x2, levelSegmentEnd.y2);
                levelPoints.add(s2);  // Copy
                float[] arr2 = {levelSegmentEnd.x1 / getUnitScale(), tH - levelSegmentEnd.y1, levelSegmentEnd.x2 / getUnitScale(), tH - levelSegmentEnd.y2, tH};
                JNIHelper.levelPointHandler(trackId, s2.segmentId, 0, arr2);
            } else {
                // The append commits start to end as one segment, then moves levelStartPoint to
                // the release point; the loop below replaces it when the new segment ends past
                // maxLevelX.
                LevelSegment s = new LevelSegment(levelStartPoint.x, levelStartPoint.y, levelEndPoint.x, levelEndPoint.y);
                levelPoints.add(s);
                float[] arr = {levelStartPoint.x / getUnitScale(), tH - levelStartPoint.y, levelEndPoint.x / getUnitScale(), tH - levelEndPoint.y, getTrackHeight()};
                JNIHelper.levelPointHandler(trackId, s.segmentId, 0, arr);
                levelStartPoint.set(xRef, (int) y);
            }
            // Example: maxLevelX 0 and a committed segment ending at x 300 move the start point to
            // that end and set maxLevelX to 300, so the next append starts there.
            for (LevelSegment seg : levelPoints) {
                if (seg.x2 > maxLevelX) {
                    levelStartPoint.set(seg.x2, seg.y2);
                    maxLevelX = seg.x2;
                }
            }
            levelPending = false;
            pendingStartX = 0;
            pendingEndX = 0;
            pendingStartY = 0;
            pendingEndY = 0;
            listener.notifyTrackChanged(0, EditorPanel.EditType.AUTOMATION);
        }
    }

    /**
     * Finds the piece with the same nearest-edge search as pieceAt, removes it natively and from
     * its subtrack, and adds two registered pieces over the same samples. From handleTouch both
     * refs are the touch, so one piece becomes two; from cutRange they differ and the middle is
     * dropped.
     */
    private void splitPieceAt(float startX, float endX, boolean dry) {

        int startRef = (int) ((startX / zoom) + scrollX);
        int endRef = (int) ((endX / zoom) + scrollX);
        int start = 0;
        int end = 0;
        int dMStart = 1234567; // Lowest starting distance
        int dMEnd = 1234567; // Lowest ending distance
        Piece pieceRef = null;

        for (SingleTrack.SubTrack t : tracks) {
            for (Piece p : t.pieces) {
                if ((startRef >= p.timelineStart)) {
                    int rStart = Math.abs(startRef - p.timelineStart);
                    if (rStart < dMStart) {
                        dMStart = rStart;
                        start = p.timelineStart;
                    }
                }
                if ((endRef <= p.timelineEnd)) {
                    int rEnd = Math.abs(endRef - p.timelineEnd);
                    if (rEnd < dMEnd) {
                        dMEnd = rEnd;
                        end = p.timelineEnd;
                    }
                }
                if (start == p.timelineStart && end == p.timelineEnd) {
                    pieceRef = p;
                }
            }
        }

        if (pieceRef != null) {
            for (SingleTrack.SubTrack st : tracks) {
                if (st.subTrackId == pieceRef.trackId) {
                    // The change is reported before the edit when the listener allows edits, and
                    // again after it in every case.
                    if (listener.isEditable()) {
                        listener.notifyTrackChanged(pieceRef.trackId, EditorPanel.EditType.PIECES);
                    }
                    int w = pieceRef.offset;
                    JNIHelper.pieceHandler(trackId, st.subTrackId, pieceRef.pieceId, 2, 0, 0, 0);
                    // The Piece constructor adds the offset to both clip bounds, so taking w here
                    // makes the two new pieces span start..startRef and endRef..end. Example: a
                    // piece drawn over 100..500 with offset 200, split at 300 for both refs, gives
                    // 100..300 and 300..500. With two different refs, the range between them is
                    // cut out.
                    st.pieces.add(new Piece(start - w, startRef - w, st.subTrackId, pieceRef.leftSamples, pieceRef.rightSamples, pieceRef.offset, true));
                    st.pieces.add(new Piece(endRef - w, end - w, st.subTrackId, pieceRef.leftSamples, pieceRef.rightSamples, w, true));
                    st.pieces.remove(pieceRef);

                    break;
                }
            }
            listener.notifyTrackChanged(pieceRef.trackId, EditorPanel.EditType.PIECES);
        }
    }


    /**
     * Picks the piece under x with the nearest-edge search of pieceAt, then deletes it natively
     * and from its subtrack, reporting the change as splitPieceAt does.
     */
    private void erasePieceAt(float x) {
        int xRef = (int) ((x / zoom) + scrollX);
        int start = 0;
        int end = 0;
        int dMStart = 1234567; // Lowest starting distance
        int dMEnd = 1234567; // Lowest ending distance
        Piece pieceRef = null;

        for (SingleTrack.SubTrack t : tracks) {
            for (Piece p : t.pieces) {
                if ((xRef >= p.timelineStart)) {
                    int rStart = Math.abs(xRef - p.timelineStart);
                    if (rStart < dMStart) {
                        dMStart = rStart;
                        start = p.timelineStart;
                    }
                }
                if ((xRef <= p.timelineEnd)) {
                    int rEnd = Math.abs(xRef - p.timelineEnd);
                    if (rEnd < dMEnd) {
                        dMEnd = rEnd;
                        end = p.timelineEnd;
                    }
                }
                if (start == p.timelineStart && end == p.timelineEnd) {
                    pieceRef = p;
                }
            }
        }

        if (pieceRef != null) {
            for (SingleTrack.SubTrack st : tracks) {

                if (st.subTrackId == pieceRef.trackId) {
                    if (listener.isEditable()) {
                        listener.notifyTrackChanged(pieceRef.trackId, EditorPanel.EditType.PIECES);
                    }
                    JNIHelper.pieceHandler(trackId, st.subTrackId, pieceRef.pieceId, 2, 0, 0, 0); // Clear from Native Memory
                    st.pieces.remove(pieceRef); // Remove from Java list
                    break;
                }
            }
            listener.notifyTrackChanged(pieceRef.trackId, EditorPanel.EditType.PIECES);
        }
    }

    /**
     * Passes the piece under x to the fragment's copy slot only when its subtrack is in this
     * view's list; the copied fields used by pasteAt are not touched here.
     */
    private void copyPieceAt(float x) {
        int xRef = (int) ((x / zoom) + scrollX);
        int start = 0;
        int end = 0;
        int dMStart = 1234567; // Lowest starting distance
        int dMEnd = 1234567; // Lowest ending distance
        Piece pieceRef = null;

        for (SingleTrack.SubTrack t : tracks) {
            for (Piece p : t.pieces) {
                if ((xRef >= p.timelineStart)) {
                    int rStart = Math.abs(xRef - p.timelineStart);
                    if (rStart < dMStart) {
                        dMStart = rStart;
                        start = p.timelineStart;
                    }
                }
                if ((xRef <= p.timelineEnd)) {
                    int rEnd = Math.abs(xRef - p.timelineEnd);
                    if (rEnd < dMEnd) {
                        dMEnd = rEnd;
                        end = p.timelineEnd;
                    }
                }
                if (start == p.timelineStart && end == p.timelineEnd) {
                    pieceRef = p;
                }
            }
        }

        if (pieceRef != null) {
            for (SingleTrack.SubTrack st : tracks) {
                if (st.subTrackId == pieceRef.trackId) {
                    fragment.setCopiedPair(pieceRef);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the range saved by cutRange from the subtrack's peak buffers and adds a copy to
     * each subtrack with copiedTrackId. Clip bounds are the saved range minus the saved offset, so
     * they index samples; setOffset then puts the span start at x / zoom. Example: x 400, zoom 2
     * and clipStart 100 give offset 100 and a start of 200.
     */
    public void pasteAt(float x) {
        if (copiedStart == 0 || copiedEnd == 0) return;
        {
            for (SingleTrack.SubTrack st : tracks) {
                if (st.subTrackId == copiedTrackId) {
                    Piece p = new Piece(copiedStart - copiedOffset, copiedEnd - copiedOffset, copiedTrackId,
                            st.peakBuffer, st.peakData, copiedOffset, true);
                    p.setOffset((int) (x / zoom - p.clipStart));
                    st.pieces.add(p);
                }

            }
            listener.notifyTrackChanged(copiedTrackId, EditorPanel.EditType.PIECES);
            // The constructor registered the old offset with native, so this update sends the moved
            // span.
            notifyTrackPieces(1, copiedTrackId);
            invalidate();
        }
    }

    /**
     * Largest span end over all pieces, in timeline units; 0 when there are none.
     */
    public int getMaxEnd() {
        int max = 0;
        for (SingleTrack.SubTrack t : tracks) {
            for (Piece p : t.pieces) {
                if (p.timelineEnd > max)
                    max = p.timelineEnd;
            }
        }
        return max;
    }

    /**
     * These GestureDetector callbacks return false, so they consume no event.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Looks up the piece under the press; with none, a message dialog explains where to press.
     * Otherwise a 100 by 200 pixel popup lists four actions whose positions follow the values
     * array, each acting on the pressed piece.
     */
    @Override
    public void onLongPress(final MotionEvent motionEvent) {

        final Piece pieceAtPos = pieceAt(motionEvent.getX(), motionEvent.getX());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Audio Clip Options");

        if (pieceAtPos == null) {
            builder.setMessage("Please long press inside a audio clip");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else {
            // Inflate menu
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_menu, null, true);
            final ListView listView = (ListView) layout.findViewById(R.id.popup_menu_listView);
            String[] values = {"Copy Clip", "Fade In/Out", "Pitch Shift", "Time Stretch"};
            listView.setAdapter(
                    new ArrayAdapter<String>(
                            context,
                            android.R.layout.simple_list_item_checked,
                            values)
            );
            final PopupWindow popupWindow = new PopupWindow(layout, 100, 200);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(fragment, Gravity.CENTER, (int) motionEvent.getX(), (int) motionEvent.getY());
            listView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    copyPieceAt(motionEvent.getX());
                                    break;
                                case 1:
                                    showFadeDialog(pieceAtPos);
                                    break;
                                case 2:
                                    showPitchDialog(pieceAtPos);
                                    break;
                                case 3:
                                    showStretchDialog(pieceAtPos);
                                    break;
                            }
                        }
                    });
        }
    }


    /**
     * Both lengths are parsed whatever the checkboxes say, so each field needs a whole number for
     * Apply to act. With no listener, Apply only closes the dialog.
     */
    private void showFadeDialog(final Piece piece) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflate menu
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.fadeinout_dialog, null, false);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();
        final CheckBox fadeInBox = (CheckBox) layout.findViewById(R.id.fadein_checkbox);
        final CheckBox fadeOutBox = (CheckBox) layout.findViewById(R.id.fadeout_checkbox);
        final EditText fadeInInput = (EditText) layout.findViewById(R.id.fadein_input);
        final EditText fadeOutInput = (EditText) layout.findViewById(R.id.fadeout_input);
        Button cancel = (Button) layout.findViewById(R.id.fade_cancel);
        Button apply = (Button) layout.findViewById(R.id.fade_apply);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    try {
                        listener.applyFade(piece, fadeInBox.isChecked(), fadeOutBox.isChecked(), Integer.parseInt(fadeInInput.getText().toString()), Integer.parseInt(fadeOutInput.getText().toString()));
                    } catch (NumberFormatException e) {
                        return; // an empty or non-numeric length is not applied; the dialog stays
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The rate is parsed as a float and passed as the stretch factor; with no listener, Apply only
     * closes the dialog.
     */
    private void showStretchDialog(final Piece piece) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflate menu
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.timestretch_dialog, null, false);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText rateInput = (EditText) layout.findViewById(R.id.stretch_rate);
        Button cancel = (Button) layout.findViewById(R.id.stretch_cancel);
        Button apply = (Button) layout.findViewById(R.id.stretch_apply);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    try {
                        listener.applyStretch(piece, Float.parseFloat(rateInput.getText().toString()));
                    } catch (NumberFormatException e) {
                        return; // an empty or non-numeric rate is not applied; the dialog stays
                    }
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * One-element arrays hold the values so the listeners, which can only capture effectively
     * final locals, can change them. Both stay 0 until a bar moves.
     */
    private void showPitchDialog(final Piece piece) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflate menu
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.pichshift_dialog, null, false);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();
        final TextView semitoneText = (TextView) layout.findViewById(R.id.semitone_indicator);
        final TextView centText = (TextView) layout.findViewById(R.id.cent_indicator);
        final SeekBar seekSemi = (SeekBar) layout.findViewById(R.id.pitch_semi_seek);
        final int[] semitones = {0};
        final int[] cents = {0};
        seekSemi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..max to -12..12 semitones. Example: max 24 at progress 12 gives
                // 0.
                semitones[0] = (24 * (progress - seekSemi.getMax())) / seekSemi.getMax() + 12;
                semitoneText.setText("" + semitones[0]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final SeekBar seekCent = (SeekBar) layout.findViewById(R.id.pitch_cent_seek);
        seekCent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label spans -100..100 and the stored value -600..600 over the same progress.
                // Example: max 100 at progress 75 shows 50 and stores 300.
                int shownCents = (200 * (progress - seekCent.getMax())) / seekCent.getMax() + 100;
                centText.setText("" + shownCents);
                cents[0] = (1200 * (progress - seekCent.getMax())) / seekCent.getMax() + 600;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button cancel = (Button) layout.findViewById(R.id.pitch_cancel);
        Button apply = (Button) layout.findViewById(R.id.pitch_apply);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.applyPitchShift(piece, semitones[0], cents[0]);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The fade, pitch and stretch items are added only when a piece lies under the touch, so
     * positions 5 to 7 always have a piece. Track items act on this view's trackId through the
     * fragment, and the popup closes after any choice.
     */
    public void showTouchMenu(final MotionEvent motionEvent) {
        final Piece p = pieceAt(motionEvent.getX(), motionEvent.getX());
        String[] values = null;
        if (p == null) {
            values = new String[]{"Copy Clip", "Paste Clip", "Move Track Up", "Move Track Down", "Remove Track"};
        } else {
            values = new String[]{"Copy Clip", "Paste Clip", "Move Track Up", "Move Track Down", "Remove Track",
                    "Fade In/Out", "Pitch Shift", "Time Stretch"};
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_menu, null, true);
        final ListView listView = (ListView) layout.findViewById(R.id.popup_menu_listView);
        listView.setAdapter(
                new ArrayAdapter<String>(
                        context,
                        R.layout.popup_menu_single_item,
                        values)
        );
        final PopupWindow popupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(fragment, Gravity.NO_GRAVITY, (int) motionEvent.getX(), (int) motionEvent.getY());
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                // Copy
                                copyPieceAt(motionEvent.getX());
                                break;
                            case 1:
                                fragment.pasteItem(trackId);
                                // Paste
                                break;
                            case 2:
                                fragment.moveTrack(trackId, true);
                                break;
                            case 3:
                                fragment.moveTrack(trackId, false);
                                break;
                            case 4:
                                fragment.requestTrackRemoval(trackId);
                                break;
                            case 5:
                                showFadeDialog(p);
                                break;
                            case 6:
                                showPitchDialog(p);
                                break;
                            case 7:
                                showStretchDialog(p);
                                break;
                        }
                        popupWindow.dismiss();

                    }
                });
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Routes an event by the active command. SPLIT and ERASE act on every event passed in, not
     * only on touch-down. RANGE only sets rangeMode, and CUT and PASTE do their work through
     * handleDrop.
     */
    public void handleTouch(EditorPanel.EditCommand cmd, MotionEvent event) {
        switch (cmd) {
            case MOVE:
                handleMove(event.getX(), event.getY(), event.getAction());
                return;
            case SPLIT:
                splitPieceAt(event.getX(), event.getX(), true);
                return;
            case ERASE:
                erasePieceAt(event.getX());
                return;
            case RANGE:
                rangeMode = true;
                break;
            case AUTOMATE:
                // Example: baseY 0, row 1, height 100 and a touch at y 150 give a row-relative y
                // of 50.
                handleAutomation(event.getX(), event.getY() - (baseY + (trackIndex * getTrackHeight())), event.getAction());
                return;
            case CUT:
                break;
            case PASTE:
                break;
            case UNDO:
                break;
        }
    }
}
