/*
 * A per-track control row inflated from the track_controller layout that turns its buttons into
 * TrackControllerListener callbacks, each tagged with the track index given at construction. Mute,
 * solo, record and fx report the state returned by toggling their button, while the menu and
 * remove buttons open dialogs for the gain option and for confirming removal. Setting the listener
 * reports the track's registration at once. The row places itself vertically at yOffset plus
 * spacing times its view index, so changing either value moves it.
 */
package com.velnorel.audioelements.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.audioelements.Controls.VPButton;
import com.velnorel.audioelements.R;

public class TrackController extends RelativeLayout {

    public interface TrackControllerListener{
        void onTrackRegistered(String name, int index);
        void onNameClicked(int index);
        void onMuteChanged(int index,boolean on);
        void onSoloChanged(int index,boolean on);
        void onRecordChanged(int index,boolean on);
        void onFxToggled(int index,boolean on);
        void onOptionChanged(int index,TrackOption option,boolean on);
        void onRemoveConfirmed(int index, boolean deleteFiles);
    }


    int position = 0;
    public int panning = 50;
    public boolean selected = false, visible = true, armed = false, locked = false;
    private Context context;
    private Border border;
    private Button nameButton;
    public VPButton muteButton, soloButton, recordButton;
    public VPButton fxButton;
    private ImageButton menuButton;
    public ImageButton removeButton;
    Animation fadeAnimation;
    /**
     * trackIndex identifies the track in every callback and is set only in the constructor;
     * viewIndex is the row slot, -1 until setViewIndex, and spacing is the row step in pixels used
     * with setY.
     */
    private int trackIndex,spacing,viewIndex = -1;
    float yOffset = 0;
    /**
     * Mirrors the gain option checkbox; starts true and carries the choice between openings of the
     * menu, since each dialog builds a new checkbox from it.
     */
    private boolean gainAuto = true;
    Handler handler = new Handler();

    private TrackControllerListener listener;

    public enum TrackOption{
        GAIN_AUTO
    }

    private String trackName;

    public TrackController(Context context,String name,int index,int spacing) {
        super(context);
        trackName = name;
        trackIndex = index;
        this.spacing = spacing;

        setup(context);
    }

    private void setup(final Context context){
        this.context = context;
        fadeAnimation = AnimationUtils.loadAnimation(context,R.anim.fade_out);

        // Inflating with a null root means the layout file's root layout parameters are not
        // applied; the view is added with this layout's defaults.
        View view = LayoutInflater.from(context).inflate(R.layout.track_controller, null, false);

        addView(view);

        muteButton = (VPButton)view.findViewById(R.id.muteBtn);
        soloButton = (VPButton)view.findViewById(R.id.soloBtn);
        fxButton = (VPButton)view.findViewById(R.id.fxBtn);
        recordButton = (VPButton)view.findViewById(R.id.track_rec_btn);

        // Searched on this view rather than on view, which works because the inflated tree was
        // added just above.
        border = (Border)findViewById(R.id.controller_border);

        menuButton = (ImageButton)view.findViewById(R.id.track_con_menu);
        removeButton = (ImageButton)view.findViewById(R.id.track_con_remove);


        nameButton = (Button)view.findViewById(R.id.track_name_edit);
        nameButton.setText(trackName);
        nameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)listener.onNameClicked(getTrackIndex());
            }
        });

        // toggle() sits inside the null check, so without a listener the button is not toggled.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)listener.onMuteChanged(getTrackIndex(),muteButton.toggle());
            }
        });
        soloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) listener.onSoloChanged(getTrackIndex(),soloButton.toggle());
            }
        });
        fxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFxToggled(getTrackIndex(),fxButton.toggle());
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)listener.onRecordChanged(getTrackIndex(),recordButton.toggle());
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Track Menu");


                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(params);

                CheckBox gainAutoBox = new CheckBox(context);
                gainAutoBox.setText("Gain auto enable/disable");
                layout.addView(gainAutoBox);

                // The initial state is set before the change listener is attached, so opening the
                // dialog does not send onOptionChanged.
                gainAutoBox.setChecked(gainAuto);

                gainAutoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(listener!=null)listener.onOptionChanged(getTrackIndex(),TrackOption.GAIN_AUTO,isChecked);
                        gainAuto = isChecked;
                    }
                });


                builder.setView(layout);

                // Each tick change is reported as it happens; DONE only closes the dialog.
                builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();


                // Set after show(), once the dialog's window exists, so the window wraps its
                // content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            }
        });

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LinearLayout layout = new LinearLayout(context);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setPadding(40,40,40,40);
                layout.setOrientation(LinearLayout.VERTICAL);

                builder.setTitle("Remove Track");

                TextView tv = new TextView(context);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
                // The message quotes the button's current text rather than the stored trackName.
                tv.setText("Are you sure to remove track : " + nameButton.getText());
                tv.setTextColor(Color.BLACK);
                layout.addView(tv);

                final CheckBox box = new CheckBox(context);
                box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
                box.setText("Delete created audio files too");
                box.setTextSize(12);
                box.setTextColor(Color.GRAY);

                layout.addView(box);



                builder.setView(layout);

                // YES reports the index and the delete-files choice; the AlertDialog closes itself
                // after the button handler runs.
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(listener!=null)listener.onRemoveConfirmed(getTrackIndex(),box.isChecked());
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });


    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * The fade animation runs only when the highlight is turned on.
     */
    public void setBorderActive(boolean borderActive){
            border.setHighlighted(borderActive);
            if(borderActive)border.startAnimation(fadeAnimation);

    }

    /**
     * The listener must be non-null, because it is called at once with the name on the button and
     * the track index.
     */
    public void setTrackControllerListner(TrackControllerListener listener) {
        this.listener = listener;
        this.listener.onTrackRegistered(nameButton.getText().toString() , getTrackIndex());
    }

    public void setViewIndex(int index){
        viewIndex = index;
        // Example: yOffset 20, spacing 100 and index 3 put the row at y = 320.
        this.setY(yOffset + spacing*index);
        invalidate();
    }

    /**
     * Keeps the current viewIndex; if called before setViewIndex, the -1 index places the row one
     * spacing above the offset.
     */
    public void setYOffset(float offsetY) {
        yOffset = offsetY;
        this.setY(yOffset + spacing*viewIndex);
    }
}
