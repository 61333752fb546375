/*
 * Holds the horizontal RecyclerView of plugin tracks in the activity layout, backed by items,
 * which is shared with PluginAdapter. The constructor adds a fixed Live track, and addItem appends
 * tracks with any saved plugin parameters. removeItem and removeNonLive change items directly and
 * then notify the adapter of each removed position.
 */
package com.velnorel.audioelements;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public class PluginPanel {

    public Tracks tracks;
    ArrayList<PluginAdapter.PluginTrack> items = new ArrayList<>();
    private PluginAdapter pluginAdapter;
    private RecyclerView pluginList;

    public PluginPanel(Tracks tracks) {
        this.tracks = tracks;

        // tracks.context must be an AppCompatActivity whose layout contains plugin_lay.
        pluginList = (RecyclerView) ((android.support.v7.app.AppCompatActivity)tracks.context).findViewById(R.id.plugin_lay);

        pluginAdapter = new PluginAdapter(tracks.context, items);

        pluginList.setAdapter(pluginAdapter);

        pluginList.setLayoutManager(
                new LinearLayoutManager(tracks.context,
                        LinearLayoutManager.HORIZONTAL, false));

        // removeNonLive keeps the track with this id.
        PluginAdapter.PluginTrack liveTrack = pluginAdapter.createTrack(9867567, "Live", itemListener, 100);
        items.add(liveTrack);

        pluginAdapter.notifyDataSetChanged();
    }


    PluginAdapter.PluginListener itemListener = new PluginAdapter.PluginListener() {

    };

    public void removeNonLive() {
        int itemCount = items.size();
        if(itemCount > 0) {
            // Runs backwards and stops at index 1, so index 0 is never checked. Removing from the
            // end leaves lower positions valid: [Live, A, B] removes B at 2, then A at 1.
            for(int i=itemCount-1;i>0;i--) {
                PluginAdapter.PluginTrack item = items.get(i);
                if(item.trackId != 9867567) {
                    items.remove(item);
                    pluginAdapter.notifyItemRemoved(i);
                }
            }
        }
    }

    /**
     * index counts the items before the match, and remove is followed by break to avoid
     * ConcurrentModificationException. An unknown id removes and reports nothing.
     */
    public void removeItem(int id) {
        int index = 0;
        for(PluginAdapter.PluginTrack item: items) {
            if(item.trackId == id) {
                items.remove(item);
                pluginAdapter.notifyItemRemoved(index);
                break;
            }
            index++;
        }
    }

    public void addItem(int id, String name, ProjectManager.TrackData trackData) {
        PluginAdapter.PluginTrack track = pluginAdapter.createTrack(id, name, itemListener, 0);
        items.add(track);

        // Parameters are applied only when saved plugins exist; notifyDataSetChanged then rebinds
        // the whole list.
        if(trackData!=null && trackData.plugins!=null) {
            track.setPluginParams(trackData.plugins);
        }

        pluginAdapter.notifyDataSetChanged();
    }
}
