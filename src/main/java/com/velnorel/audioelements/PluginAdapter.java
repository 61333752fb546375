/*
 * Feeds a RecyclerView with one collapsible row per track, each holding that track's plugin list
 * view. A PluginTrack creates its own PluginListView at construction and keeps it, so the list's
 * state outlives its row scrolling off screen. getPluginParams and setPluginParams read and
 * restore that state. A button in each row toggles the list between shown and gone. As in the
 * mixer adapter, trackId serves as both the stable item id and the view type.
 */
package com.velnorel.audioelements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnorel.audioelements.plugin.PluginListView;

import java.util.ArrayList;
import java.util.List;

public class PluginAdapter extends RecyclerView.Adapter {
    RecyclerView recyclerView;
    private Context context;
    private ArrayList<PluginTrack> tracks = new ArrayList<>();

    public PluginAdapter(Context context, ArrayList<PluginTrack> tracks) {
        this.context = context;
        this.tracks = tracks;
        // getItemId returns trackId, so stable ids need a distinct trackId for each track.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A per-track view type means a holder is only rebound to the same trackId, which bind
        // relies on because it adds the list view only once.
        return tracks.get(position).trackId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflatePluginHolder(parent, viewType);
    }

    /**
     * PluginTrack is an inner class that takes its context from this adapter, so tracks are made
     * through an adapter instance.
     */
    public PluginTrack createTrack(int trackId, String trackName, PluginListener listener, float volume) {
        return new PluginTrack(trackId, trackName, listener, volume);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PluginViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void bindHolder(PluginViewHolder holder, int position) {
        holder.bind(tracks.get(position));
    }

    @Override
    public long getItemId(int position) {
        return tracks.get(position).trackId;
    }

    public PluginViewHolder inflatePluginHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_element, parent, false);
        return new PluginViewHolder(view);
    }

    public interface PluginListener {
    }

    public class PluginViewHolder extends RecyclerView.ViewHolder {
        public int volumeProgress = 50;
        boolean expanded = false;
        private Context context;
        private int trackId;
        private TextView nameView;
        private PluginListView pluginList;
        private FrameLayout pluginContainer;
        private boolean attached = false;


        public PluginViewHolder(View v) {
            super(v);
            context = v.getContext();
            nameView = (TextView) v.findViewById(R.id.plugin_track_name);
            pluginContainer = (FrameLayout) v.findViewById(R.id.plugin_holder_parent);
            final Button showButton = (Button) v.findViewById(R.id.plugin_show_btn);
            // Both arrow icons are loaded once per holder and swapped on each click.
            Drawable dropDown = ContextCompat.getDrawable(context, android.R.drawable.arrow_down_float);
            Drawable dropUp = ContextCompat.getDrawable(context, android.R.drawable.arrow_up_float);
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // expanded starts false, so the first click makes the container visible with
                    // the up arrow and the next click hides it again with the down arrow.
                    expanded = !expanded;
                    if (expanded) {
                        pluginContainer.setVisibility(View.VISIBLE);
                        showButton.setCompoundDrawablesWithIntrinsicBounds(dropUp, null, null, null);
                    } else {
                        pluginContainer.setVisibility(View.GONE);
                        showButton.setCompoundDrawablesWithIntrinsicBounds(dropDown, null, null, null);
                    }
                }
            });
        }

        public void bind(PluginTrack model) {
            nameView.setText(model.name);
            trackId = model.trackId;
            pluginList = model.pluginList;
            // The list view is added only on the first bind, since a view can have only one
            // parent. Later binds update the name and fields but leave the first list in the
            // container.
            if (!attached) {
                pluginContainer.addView(pluginList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                attached = true;
            }
        }
    }

    public class PluginTrack {
        int trackId;
        String name = "Track";
        PluginListView pluginList;
        PluginListener listener;


        public PluginTrack(int trackId, String name, PluginListener listener, float volume) {
            this.name = name;
            this.trackId = trackId;
            this.listener = listener;
            // The list view is created here with the adapter's context and this track's id, and it
            // lives as long as the track.
            pluginList = new PluginListView(context, trackId);
        }

        public List<PluginListView.PluginParams> getPluginParams() {
            // Save state is read straight from the list view, so it includes any changes made
            // while the row was hidden or off screen.
            return pluginList.getPluginSaveParam();
        }

        public void setPluginParams(ArrayList<PluginListView.PluginParams> items) {
            pluginList.setPluginSaveParam(items);
        }
    }

}
