/*
 * Binds an activity's editor toolbar views to an EditorListener and keeps an undo/redo history of
 * track-list snapshots. The constructor looks up every control by id, so the activity's layout
 * must already be set, and setListener must be called before the user touches a control because
 * the handlers call the listener directly. Five switch buttons act as mutually exclusive tools,
 * the plain buttons send commands or zoom steps, and undo and redo take snapshots from
 * HistoryStack and hand copies to onSnapshot.
 */
package com.velnorel.audioelements.UI;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.velnorel.audioelements.Controls.SwitchButton;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.SingleTrack;

import java.util.ArrayList;

public class EditorPanel {

    /**
     * Commands reported through onCommand; the cut and paste buttons send CUT and PASTE with a
     * result of 0.
     */
    public enum EditCommand{
        MOVE,
        SPLIT,
        CUT,
        PASTE,
        ERASE,
        RANGE,
        UNDO,
        REDO,
        AUTOMATE
    }

    private Button cutButton, pasteButton, undoButton, redoButton,zoomInButton,zoomOutButton;
    private SwitchButton range, move, split, erase,automate;
    public ArrayList<SwitchButton> switchButtons;
    Activity activity;
    public HistoryStack history;
    private WaveEditorView pendingState = null;


    /**
     * The ids and kind of one edit plus a copy of the track list; each SingleTrack is cloned on
     * construction so later changes to the live tracks do not reach history.
     */
    public class EditSnapshot implements Cloneable{
        public int trackId, subTrackId ,dropTrackId;
        public EditType type;
        public ArrayList<SingleTrack> tracks;

        public EditSnapshot(int trackId,int subTrackId, EditType type,ArrayList<SingleTrack> tracks, int dropTrackId){
            this.trackId = trackId;
            this.subTrackId = subTrackId;
            this.type = type;
            this.dropTrackId = dropTrackId;

            // A track whose clone throws is logged and skipped, so the snapshot can hold fewer
            // tracks than were passed in.
            this.tracks = new ArrayList<>(tracks.size());
            for(SingleTrack track:tracks){
                try {
                    this.tracks.add((SingleTrack)track.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // super.clone copies only the fields, leaving tracks pointing at the stored list; the
            // loop below gives the copy its own list of track clones so a caller can change the
            // result without touching the history entry.
            EditSnapshot clone = (EditSnapshot)super.clone();

            ArrayList<SingleTrack> cloneTracks = new ArrayList<>(clone.tracks.size());
            for(SingleTrack track:clone.tracks){
                try {
                    cloneTracks.add((SingleTrack)track.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            clone.tracks = cloneTracks;
            return clone;
        }


    }


    public enum EditType{
        PIECES,
        AUTOMATION,
        SUBTRACK_ADDED,
        SUBTRACK_REMOVED,
        SUBTRACK_REPLACED,
        CLIP_TRACK_MOVE
    }


    /**
     * Two stacks where the top of undoStack is the current state: push adds a new current state,
     * undo moves the current state to redoStack and returns a copy of the one beneath, and redo
     * moves the redo top back and returns a copy of it. Callers get clones, never the stored
     * entries.
     */
    public class HistoryStack{

        ArrayList<EditSnapshot> undoStack;
        ArrayList<EditSnapshot> redoStack;

        public HistoryStack(){
            undoStack = new ArrayList<>();
            redoStack = new ArrayList<>();
        }

        public EditSnapshot redo(){
            // Example: after pushes A, B and one undo, undoStack is [A] and redoStack [B]; redo
            // makes undoStack [A, B] and returns a copy of B.
            if(redoStack.size()>0) {
                EditSnapshot snapshot = redoStack.get(redoStack.size() - 1);
                undoStack.add(snapshot);
                redoStack.remove(snapshot);

                try {
                   return (EditSnapshot)snapshot.clone();
                } catch (CloneNotSupportedException e) {
                    return null;
                }
            }else{
                return null;
            }
        }

        // Returns a copy of the snapshot that becomes current after undoing, if any.
        public EditSnapshot undo(){
            if(undoStack.size()>0) {
                EditSnapshot snapshot = undoStack.get(undoStack.size() - 1);
                redoStack.add(snapshot);
                undoStack.remove(snapshot);

                // With no entry left beneath, there is no earlier state to return, so the caller
                // gets null and restores nothing. Example: pushes A, B; undo returns a copy of A;
                // a second undo leaves undoStack empty, redoStack [B, A], and returns null.
                if(undoStack.size()>0) {
                    EditSnapshot previous = undoStack.get(undoStack.size() - 1);
                    try {
                        return (EditSnapshot) previous.clone();
                    } catch (CloneNotSupportedException e) {
                        return null;
                    }
                }else{
                    return null;
                }

            }else{
                return null;
            }
        }

        public void clear(){
            undoStack.clear();
            redoStack.clear();
        }


        public void push(EditSnapshot snapshot){
            undoStack.add(snapshot);
            // Any new edit discards the snapshots that could have been redone.
            redoStack.clear();
        }

    }

    public interface EditorListener{
        void onCommand(EditCommand command,int result);
        void onSwitchesChanged(ArrayList<SwitchButton> buttons);
        void onSnapshot(EditSnapshot snapshot);
        void onZoomChanged(boolean in);
    }

    private EditorListener listener;

    public EditorPanel(Activity activity){
        this.activity = activity;
        initViews();
    }


    /**
     * When the given switch has just turned on, every other switch is set off; turning a switch
     * off leaves the rest alone.
     */
    private void uncheckOthers(SwitchButton button){
        for(SwitchButton other : switchButtons){
            if(button!=other){
                if(button.getButtonState()){
                    other.setChecked(false);
                }
            }
        }
    }

    private void initViews(){

        history = new HistoryStack();

        switchButtons = new ArrayList<>();

        range = (SwitchButton)activity.findViewById(R.id.editor_range);
        range.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean state, boolean isManual) {
                // Only changes made by hand enforce exclusivity; the listener receives the whole
                // list on every change.
                if(isManual) {
                    uncheckOthers(range);
                }
                listener.onSwitchesChanged(switchButtons);
            }
        });
        switchButtons.add(range);

        move = (SwitchButton)activity.findViewById(R.id.editor_move);
        move.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean state, boolean isManual) {
                if(isManual){
                    uncheckOthers(move);
                }
                listener.onSwitchesChanged(switchButtons);
            }
        });
        switchButtons.add(move);

        split = (SwitchButton)activity.findViewById(R.id.editor_split);
        split.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean state, boolean isManual) {
                if(isManual){
                    uncheckOthers(split);
                }
                listener.onSwitchesChanged(switchButtons);
            }
        });
        switchButtons.add(split);

        erase = (SwitchButton)activity.findViewById(R.id.editor_erase);
        erase.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean state, boolean isManual) {
                if(isManual){
                    uncheckOthers(erase);
                }
                listener.onSwitchesChanged(switchButtons);
            }
        });
        switchButtons.add(erase);


        automate = (SwitchButton)activity.findViewById(R.id.editor_automate);
        automate.setOnSwitchButton(new SwitchButton.SwitchListener() {
            @Override
            public void onSwitched(boolean state, boolean isManual) {
                if(isManual){
                    uncheckOthers(automate);
                }
                listener.onSwitchesChanged(switchButtons);
            }
        });
        switchButtons.add(automate);



        cutButton = (Button)activity.findViewById(R.id.editor_cut);
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommand(EditCommand.CUT,0);
            }
        });



        pasteButton = (Button)activity.findViewById(R.id.editor_paste);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommand(EditCommand.PASTE,0);
            }
        });

        undoButton = (Button)activity.findViewById(R.id.editor_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result, from an empty history or from undoing the first snapshot, leaves
                // the listener uninformed and the editor unchanged.
                EditSnapshot snapshot = history.undo();
                if(snapshot!=null){
                    listener.onSnapshot(snapshot);
                }

            }
        });
        redoButton = (Button)activity.findViewById(R.id.editor_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditSnapshot snapshot = history.redo();
                if(snapshot!=null){
                    listener.onSnapshot(snapshot);
                }
            }
        });

        zoomInButton = (Button)activity.findViewById(R.id.editor_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onZoomChanged(true);
            }
        });
        zoomOutButton = (Button)activity.findViewById(R.id.editor_zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onZoomChanged(false);
            }
        });

    }

    /**
     * Copies the tracks now but does not record the result; pass it to history.push to make it
     * undoable.
     */
    public EditSnapshot createSnapshot(int trackId , int subTrackId , EditType type ,ArrayList<SingleTrack> tracks, int dropTrackId){
        return new EditSnapshot(trackId,subTrackId,type,tracks,dropTrackId);
    }

    /**
     * Turns off every tool switch so no editing mode stays selected.
     */
    public void uncheckAll(){
        for(SwitchButton button:switchButtons){
            button.setChecked(false);
        }
    }

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }

    /**
     * Both buttons change together, whatever the state of either stack.
     */
    public void setUndoRedoEnabled(boolean enable){
        undoButton.setEnabled(enable);
        redoButton.setEnabled(enable);
    }





}
