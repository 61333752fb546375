/*
 * Feeds a RecyclerView of mixer strips, one per track, each with a name, a vertical volume slider
 * and a left-right pan bar. Tracks are MixerTrack objects held in the caller's list. Binding a
 * holder wires its controls to the track's VolumeListener, which receives volume as the raw slider
 * value and pan as a pair of left and right gains. Each track's trackId serves as both its item id
 * and its view type. Touch listeners on both controls stop the RecyclerView from taking over a
 * gesture while a control is pressed.
 */
package com.velnorel.audioelements;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelements.Controls.AEVerticalSeekBar;

import java.util.ArrayList;

public class MixerAdapter extends RecyclerView.Adapter {
    RecyclerView recyclerView;
    private Context context;
    /**
     * The constructor replaces this with the caller's list, which the adapter reads directly
     * rather than copying.
     */
    private ArrayList<MixerTrack> tracks = new ArrayList<>();

    public MixerAdapter(Context context, ArrayList<MixerTrack> tracks) {
        this.context = context;
        this.tracks = tracks;
        // Stable ids come from trackId in getItemId, so each track in the list needs a distinct
        // trackId.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning trackId as the view type gives each track its own type, so RecyclerView only
        // reuses a holder for an item with the same trackId. onCreateViewHolder does not otherwise
        // use the type.
        return tracks.get(position).trackId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateMixerHolder(parent, viewType);
    }

    /**
     * MixerTrack is an inner class and needs an adapter instance, which this method supplies.
     */
    public MixerTrack createTrack(int trackId, String trackName, VolumeListener listener, float volume) {
        return new MixerTrack(trackId, trackName, listener, volume);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MixerViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Saved so the holders' touch listeners can call requestDisallowInterceptTouchEvent on it;
        // they read it only when a control is touched.
        this.recyclerView = recyclerView;
    }

    public void bindHolder(MixerViewHolder holder, int position) {
        holder.bind(tracks.get(position));
    }

    @Override
    public long getItemId(int position) {
        return tracks.get(position).trackId;
    }

    public MixerViewHolder inflateMixerHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mixing_controller, parent, false);
        return new MixerViewHolder(view);
    }

    public interface VolumeListener {
        void onVolumeChanged(int trackId, float volume);
        void onVolumeAndPanChanged(int trackId, float leftGain, float rightGain);
    }

    public class MixerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Last pan position, starting at the centre value 50 and updated on every pan change.
         */
        public int pan = 50;
        private AEVerticalSeekBar volumeSlider;
        private Context context;
        private int trackId;
        private TextView nameView;
        private SeekBar panSeek;


        public MixerViewHolder(View v) {
            super(v);
            volumeSlider = (AEVerticalSeekBar) v.findViewById(R.id.mixer_vol_seek);
            nameView = (TextView) v.findViewById(R.id.mixer_track_name);
            panSeek = (SeekBar) v.findViewById(R.id.mixer_lr_seek);
            context = v.getContext();
        }

        public void bind(MixerTrack track) {
            nameView.setText(track.name);
            trackId = track.trackId;
            // The track keeps a reference to whichever slider it is currently bound to.
            track.volumeSlider = volumeSlider;
            volumeSlider.setOnSeekBarChangeListener(new AEVerticalSeekBar.ProgressListener() {
                @Override
                public void onSizeReady() {
                    // Waits 100 ms after the slider reports its size, then shows the track's
                    // stored volume truncated to an int, so 72.9 becomes 72.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            volumeSlider.setProgress((int) track.volume);
                        }
                    }, 100);
                }

                @Override
                public void onReleased(int progress) {

                }

                @Override
                public void onProgressChanged(int progress, boolean fromUser) {
                    // Programmatic changes, such as the restore above, are skipped here so they
                    // are not sent back to the listener.
                    if (fromUser) {
                        // With silent true, setVolume only stores the value. The listener
                        // is then called once, on the next line.
                        track.setVolume(progress, true);
                        track.listener.onVolumeChanged(trackId, progress);
                    }
                }
            });
            panSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    pan = progress;
                    // For example, progress 25 gives 0.25, so left stays 1.0 and right becomes
                    // 0.5. Progress 75 gives left 0.5 and right 1.0, and at 50 both are 1.0.
                    // Moving away from centre only lowers the opposite side.
                    float percentage = progress / 100.0f;
                    float left = 1.0f;
                    float right = 1.0f;
                    if (percentage <= 0.5) {
                        right = percentage * 2.0f;
                    } else {
                        left = 2.0f - percentage * 2.0f;
                    }
                    // Sent for every pan change, whether it comes from the user or from code.
                    track.listener.onVolumeAndPanChanged(trackId, left, right);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            volumeSlider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow RecyclerView to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow RecyclerView to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                            break;


                    }
                    // Returning false lets the slider go on handling the touch itself.
                    return false;
                }
            });
            panSeek.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow RecyclerView to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow RecyclerView to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                            break;


                    }
                    return false;
                }
            });
        }
    }

    public class MixerTrack {
        /**
         * Set once in the constructor and sent with every listener call.
         */
        int trackId;
        String name = "Track";
        /**
         * Raw slider value, 100 unless the constructor is given another value; bind restores the
         * slider from it.
         */
        public float volume = 100.0f;
        /**
         * Points to the slider of whichever holder last bound this track.
         */
        AEVerticalSeekBar volumeSlider;
        VolumeListener listener;

        public MixerTrack(int trackId, String name, VolumeListener listener, float volume) {
            this.name = name;
            this.trackId = trackId;
            this.listener = listener;
            this.volume = volume;

        }

        public float getVolume() {
            return volume;
        }

        /**
         * silent true only records the value. False also notifies the listener, if one is
         * set.
         */
        public void setVolume(float volume, boolean silent) {
            this.volume = volume;
            if (silent) {
                return;
            }
            if (listener != null) {
                listener.onVolumeChanged(trackId, volume);
            }
        }
    }

}
