/*
 * Binds a list of Song objects to item_song_custom rows that show only the title. Each bind sets a
 * click listener on the row's card which, 200 ms after a tap, passes that song's path to the
 * listener from the constructor. The list is read here but never changed.
 */
package com.video.onyvid.adapter2;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.music.model.Song;

import java.util.List;

public final class CustomSongsAdapter extends RecyclerView.Adapter {

    private List<Song> songs;
    OnCustomSongClickListener listener;

    public interface OnCustomSongClickListener {
        void onSongSelected(String path);
    }

    public CustomSongsAdapter(List<Song> songs, OnCustomSongClickListener listener) {
        this.songs = songs;
        this.listener = listener;
    }

    /**
     * A null song list is reported as zero rows, so binding never has to read it.
     */
    @Override
    public final int getItemCount() {
        if (songs != null) {
            return songs.size();
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_custom, parent, false);
        return new CustomSongViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CustomSongViewHolder histVH = (CustomSongViewHolder) holder;

        // Held final for the click callback. Rebinding the holder replaces its card listener, so a
        // tap reports the song bound most recently.
        final Song song = songs.get(position);
        histVH.title.setText(song.title);

        histVH.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The Handler takes the Looper of the thread handling the click, which is the main
                // thread, so onSongSelected runs there after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onSongSelected(song.path);
                    }
                }, 200);
            }
        });
    }

    public final class CustomSongViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout card;
        private TextView title;

        public CustomSongViewHolder(View v) {
            super(v);
            card   = v.findViewById(R.id.card_view);
            title  = v.findViewById(R.id.txt_title);
        }
    }
}
