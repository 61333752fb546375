package com.velnorel.audioelements.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.velnorel.audioelements.Controls.SwitchButton;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.UI.WaveEditorView.Piece;

import java.util.ArrayList;

/**
 *
 * View that draws the wave tracks through its listener and handles scrolling,
 * zooming and the editing tools.
 *
 */
public class WaveCollectionFragment extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener  {

    WaveListener waveListener;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;

    String logTag = "WaveCollectionFragment";

    float savedOffset = 0f;
    int savedIndex = 0;
    float savedY = 0f;
    // Zoom value
    private float zoomScale = 1f, prevZoom = 1.0f;

    private int waveHeight;

    // Horizontal offset, unscaled
    private float xOffset = 0;

    // yOffset will determine up to how many clones
    // to draw for the view
    private float yOffset = 0;

    // Horizontal offset, scaled by the zoom
    private float scaledXOffset = 0f, unusedOffset = 0;

    private boolean editingMode = false,
        splitMode = false,
        eraseMode = false,
        moveMode = false,
        snapEnabled = false,
        loopEnabled = false,
        rangeMode = false,
        automateMode = false,
        redrawNeeded = false;

    // Paint and sizes for drawing
    private Paint selectionPaint;

    int rangeTrackId;

    private int selectionStart,
        selectionEnd,
        oldSelectionStart = 0,
        oldSelectionEnd = 0,
        dragAnchor,
        oldIndex = 0;


    // Defer the move and scale to right.
    private boolean deferMove = false;

    public class RangeParam {

        public int trackId, start, end;

        public RangeParam(int trackId, int start, int end) {
            this.trackId = trackId;
            this.start = start;
            this.end = end;
        }
    }

    public interface WaveListener {
        public void setZoom(float zoomLevel);
        public Pair<Integer, Integer> findItemAt(float yOffset, float y);
        public void pasteItem(int trackId, Piece copiedPair);
        public void onZoomBegin(float scaleFactor, float currentSpan);
        public void onZoomChanged(float scaleFactor, boolean animate);
        public void setScrollX(float x, boolean animate);
        public int moveClipToAdjacentTrack(boolean moveUp, int trackId, Piece clip);

        public void onVerticalScroll(float y);

        public void setToolEnabled(EditorPanel.EditCommand command, boolean isEnabled);
        public void onToolAction(EditorPanel.EditCommand command,
                                 MotionEvent event, int trackId);

        void onItemLongPress(int id, MotionEvent event);
        public void drawWaves(Canvas canvas);
        public void onMoveTrack(int trackId, boolean up);

        public void onTrackRemovalRequested(int trackId);
    }

    public WaveCollectionFragment(Context context) {
        super(context);
        // set up the detectors and the selection paint
        initView(context);
    }

    public WaveCollectionFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // set up the detectors and the selection paint
        initView(context);
    }


    // Defer the move events upon obtaining anchor
    float anchorX = 0, lastFocus = 0;
    int baseIndex = 0;

    /**
     * Record the content position under the finger at touch down
     *
     * @param x
     */
    private void setAnchor(float x) {
        // The anchor is the scaled content position under the finger at touch down. updateOffset
        // keeps that point under the finger while panning.
        anchorX = scaledXOffset + x;
        // A new touch down is the only place that clears deferMove after a pinch has set it.
        deferMove = false;
    }

    /**
     * Draw the selected range over the selected row
     *
     * @param canvas
     */
    private void drawSelection(Canvas canvas) {
        if (selectedRowIndex >= 0) {
            // yOffset is never above 0, so rows scrolled up get a negative top. The selection's x
            // values are screen pixels and do not follow horizontal scroll.
            int top = (int) (yOffset + selectedRowIndex * waveHeight);
            // draw the selection
            canvas.drawRect(selectionStart, top, selectionEnd, top + waveHeight, selectionPaint);
        }
    }

    private boolean scaling = false;

    int spareIndex = 0;

    // Offset the selection comes with
    private float scaleFocusX = 0f, pendingSpan = 0, startSpan = 0, lastPosition = 0, previousZoom = 1;

    float scaleStartOffset;

    float spareOffset = 0;
    float scrollBias = 0;

    // Save a reference to the selected track id and row index
    int selectedTrackId = -1, selectedRowIndex = -1;

    Piece copiedPair = null;

    /**
     * Handle the touches that involves only the x/y, instead of scale
     *
     * @param event
     */
    private void handleTouch(MotionEvent event) {
        // Call the wave listener to handle this
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Find the index for current selection
            Pair<Integer, Integer> selection = waveListener.findItemAt(yOffset, event.getY());
            if (selection == null) {
                selectedTrackId = -1;
                selectedRowIndex = -1;
                return;
            }

            selectedTrackId = selection.first;
            selectedRowIndex = selection.second;
            // rangeTrackId outlives the gesture so getRangeParam can still report the track after
            // the finger lifts.
            rangeTrackId = selection.first;
        }

        if (selectedTrackId < 0) {
            return;
        }

        if (rangeMode) {
            handleSelection(event);
        } else if (moveMode) {
            // Ask the listener to move the item
            waveListener.onToolAction(EditorPanel.EditCommand.MOVE, event, selectedTrackId);
        } else if (splitMode && event.getAction() == MotionEvent.ACTION_UP) {
            waveListener.onToolAction(EditorPanel.EditCommand.SPLIT, event, selectedTrackId);
        } else if (eraseMode && event.getAction() == MotionEvent.ACTION_UP) {
            waveListener.onToolAction(EditorPanel.EditCommand.ERASE, event, selectedTrackId);
        } else if (automateMode) {
            waveListener.onToolAction(EditorPanel.EditCommand.AUTOMATE, event, selectedTrackId);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing the track id means each gesture must begin with a down on an item.
            selectedTrackId = -1;
        }
    }

    private void updateOffset(float x) {
        // Calculate the new x offset from the anchor
        xOffset = (anchorX - x)/zoomScale;

        scaledXOffset = (anchorX - x);
        if (xOffset < 0) {
            // Restore to zero
            xOffset = 0;
            scaledXOffset = 0;
        }

        waveListener.setScrollX(xOffset, true);
    }

    /**
     * Update the selected range from the touch position
     *
     * @param event
     */
    private void handleSelection(MotionEvent event) {
        int position = (int) event.getX();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Once down, start the new selection range
                // Touch down collapses the range to 0..0 until the first move.
                selectionStart = 0;
                selectionEnd = 0;
                dragAnchor = position;
                break;

            case MotionEvent.ACTION_MOVE:
                // Create a new selection
                if (position < dragAnchor) {
                    selectionEnd = dragAnchor;
                    selectionStart = position;
                } else {
                    selectionStart = dragAnchor;
                    selectionEnd = position;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (selectionStart < 0) {
                    selectionStart = 0;
                } else if (selectionEnd < 0){
                    selectionEnd = 0;
                }
                dragAnchor = 0;
                break;
        }
    }

    private boolean isToolActive() {
        // While any tool is on, onTouchEvent returns after the tool handles the event, so no
        // panning, pinch or scroll detection happens.
        return rangeMode || moveMode || eraseMode || splitMode || automateMode;
    }

    private void endTouch(float x) {
        deferMove = false;
    }

    /**
     * Call to the listener, which moves the clip to the adjacent track and returns that track's id.
     * @param moveUp
     * @param trackId
     * @param clip
     * @return
     */
    public int moveClipToAdjacentTrack(boolean moveUp, int trackId, Piece clip) {
        return waveListener.moveClipToAdjacentTrack(moveUp, trackId, clip);
    }

    public void clearSelection() {
        selectionStart = selectionEnd = 0;
        invalidate();
    }

    /**
     * Paste the copied pair on the given track
     *
     * @param trackId
     */
    public void pasteItem(int trackId) {
        // Call on the listener with the new paste event
        waveListener.pasteItem(trackId, copiedPair);
    }

    /**
     *
     * @param trackId
     * @param up
     */
    public void moveTrack(int trackId, boolean up) {
        // Call on the track for update
        waveListener.onMoveTrack(trackId, up);
    }

    public void initView(Context context) {
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
        // Initialize the painter here
        selectionPaint = new Paint();
        selectionPaint.setColor(Color.GRAY);
        selectionPaint.setAlpha(150);

        final Resources resources = context.getResources();
        waveHeight = (int) resources.getDimension(R.dimen.wave_height);
    }

    public void zoom(boolean zoomIn) {
        if (zoomIn) {
            // Each step is 10%. When a limit is hit, the value is clamped and applied as well.
            zoomScale *= 1.1f;
        } else {
            zoomScale /= 1.1f;
        }

        if (zoomScale > 20f) {
            zoomScale = 20f;
        } else if (zoomScale < .025f) {
            zoomScale = .025f;
        }
        // Apply this to the listener
        waveListener.setZoom(zoomScale);
        // Define the view offset as well.
        xOffset = scaledXOffset/zoomScale;

        if (xOffset < 0) {
            xOffset = 0;
        }
        waveListener.setScrollX(xOffset, true);
        waveListener.onZoomChanged(zoomScale, true);
        invalidate();
    }

    // Pass the track on to the listener
    public void requestTrackRemoval(int trackId) {
        waveListener.onTrackRemovalRequested(trackId);
    }

    public float getScaledXOffset() {
        return scaledXOffset;
    }

    public Piece getCopiedPair() {
        return copiedPair;
    }

    /**
     * The selected range, or null when no track with an id above 0 is selected
     *
     * @return
     */
    public RangeParam getRangeParam() {
        if (rangeTrackId > 0) {
            return new RangeParam(rangeTrackId, selectionStart, selectionEnd);
        } else {
            return null;
        }
    }

    public boolean getScalingState() {
        return scaling;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // To draw the waves on top
        waveListener.drawWaves(canvas);
        if (rangeMode) {
            // Draw the range
            drawSelection(canvas);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Ask the listener to find the item on long press
     *
     * @param event
     */
    @Override
    public void onLongPress(MotionEvent event) {
        Pair<Integer, Integer> selection = waveListener.findItemAt(yOffset, event.getY());
        if (selection == null) {
            selectedTrackId = -1;
            selectedRowIndex = -1;
            return;
        }

        waveListener.onItemLongPress(selection.first, event);
    }

    /**
     * Set the current scale of canvas.
     *
     *
     * @param detector
     * @return
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning true below resets the detector's factor, so each factor is relative to the
        // previous event.
        zoomScale *= detector.getScaleFactor();
        zoomScale = Math.max(.025f, Math.min(zoomScale, 20f));

        // At the upper limit the offset is left as it was.
        if (zoomScale >= 20f) {
            return true;
        }

        float currentSpan = detector.getCurrentSpan();
        float focusX = detector.getFocusX();

        // New offset from the offset and focus at scale begin and the span ratio
        float spanRatio = (startSpan / currentSpan);

        // For example, start offset 200, focus 100 and span 200 growing to 300 give newX 450. With
        // the focus now at 120, scaledXOffset becomes 330.
        float newX = (scaleStartOffset + scaleFocusX)/spanRatio;
        xOffset = (newX - focusX)/zoomScale;
        scaledXOffset = xOffset * zoomScale;

        anchorX = scaledXOffset + baseIndex;

        if (xOffset < 0) {
            xOffset = 0;
            scaledXOffset = 0;
        }

        waveListener.setScrollX(xOffset, true);
        waveListener.setZoom(zoomScale);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        // Mute the move functions
        deferMove = true;

        scaleFocusX = detector.getFocusX();
        startSpan = detector.getCurrentSpan();
        previousZoom = zoomScale;

        scaleStartOffset = scaledXOffset;

        waveListener.onZoomBegin(zoomScale, detector.getCurrentSpanX());

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
        deferMove = true;

        // Notify the listeners for scaling change
        waveListener.onZoomChanged(zoomScale, true);
    }

    /**
     * Vertical scrolling of the wave rows.
     *
     * @param e1
     * @param e2
     * @param distanceX
     * @param distanceY
     * @return
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Vertical scroll, just by using the touch
        if (Math.abs(e1.getY() - e2.getY()) > 10 && Math.abs(distanceY) > 1) {
               yOffset -= distanceY;

               // Restrict the lower bound
               if (yOffset > 0) {
                   yOffset = 0;
                   scrollBias = 0;
               }
        }

        // The listener is told on every scroll callback, even when yOffset has not changed.
        waveListener.onVerticalScroll(yOffset);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Call super
        super.onTouchEvent(event);

        // Intercept this in order to have the custom selection range
        if (editingMode) {
            handleTouch(event);
            invalidate();
            if (isToolActive()) {
                return true;
            }
        }

        // Panning runs before the detectors see this event, so the move that starts a pinch has
        // already panned once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAnchor(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!deferMove) {
                    updateOffset(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                endTouch(event.getX());
                break;
        }

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }

    public void setCopiedPair(Piece clip) {
        copiedPair = clip;
    }

    public void setEditingMode(boolean editingMode) {
        this.editingMode = editingMode;
    }

    /**
     * Take the tool states from the editor buttons and pass them to the listener
     *
     * @param editorButtons
     */
    public void setEditorFlags(ArrayList<SwitchButton> editorButtons) {
        // Button positions map to tools in a fixed order: range, move, split, erase, automate.
        // Buttons past the fifth set no tool.
        clearSelection();

        boolean buttonOn = false;

        for (int i = 0; i < editorButtons.size(); i++) {
            buttonOn = editorButtons.get(i).getButtonState();

            EditorPanel.EditCommand command = null;
            switch (i) {
                case 0:
                    rangeMode = buttonOn;
                    command = EditorPanel.EditCommand.RANGE;
                    break;
                case 1:
                    moveMode = buttonOn;
                    command = EditorPanel.EditCommand.MOVE;
                    break;
                case 2:
                    splitMode = buttonOn;
                    command = EditorPanel.EditCommand.SPLIT;
                    break;
                case 3:
                    eraseMode = buttonOn;
                    command = EditorPanel.EditCommand.ERASE;
                    break;
                case 4:
                    automateMode = buttonOn;
                    command = EditorPanel.EditCommand.AUTOMATE;
                    break;
            }

            if (command != null) {
                waveListener.setToolEnabled(command, buttonOn);
            }
        }
    }

    public void setWaveCollectionListener(WaveListener listener) {
        this.waveListener = listener;
    }

    /**
     * Initialize the xOffset for the view
     *
     * @param x
     */
    public void setXOffset(float x) {
        // x is in scaled pixels. For example, 300 at zoom 2 gives xOffset 150.
        xOffset = x/zoomScale;
        scaledXOffset = x;
        if (xOffset < 0) {
            xOffset = 0;
            scaledXOffset = 0;
        }

        waveListener.setScrollX(xOffset, true);
        invalidate();
    }
}
