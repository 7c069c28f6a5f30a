/*
 * Shows a list of Song objects as rows of the item_song_custom layout, and each row shows only the
 * song title. Each bind attaches a click handler to the row's card. About 200 ms after a tap, that
 * handler passes the song's path to the listener given to the constructor. The adapter reads the
 * list it was given and never changes it.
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

public final class CustomSongListAdapter extends RecyclerView.Adapter {

    private List<Song> songs;
    OnCustomSongListClickListener listener;

    public interface OnCustomSongListClickListener {
        void onSongSelected(String path);
    }

    public CustomSongListAdapter(List<Song> songs, OnCustomSongListClickListener listener) {
        this.songs = songs;
        this.listener = listener;
    }

    /**
     * A null list counts as zero rows, so RecyclerView never asks to bind a row and
     * onBindViewHolder never reads from the list.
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
        return new CustomSongListViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CustomSongListViewHolder histVH = (CustomSongListViewHolder) holder;

        // The song is held final for the delayed callback. Each rebind replaces the card's click
        // listener with one holding the newly bound song, so a tap reports the song shown at that
        // moment.
        final Song song = songs.get(position);
        histVH.title.setText(song.title);

        histVH.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A Handler built with no arguments uses the Looper of the calling thread. Clicks
                // arrive on the main thread, so the listener also runs there after the 200 ms
                // delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onSongSelected(song.path);
                    }
                }, 200);
            }
        });
    }

    public final class CustomSongListViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout card;
        private TextView title;

        public CustomSongListViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.card_view);
            title = v.findViewById(R.id.txt_title);
        }
    }

}
