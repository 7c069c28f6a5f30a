/*
 * Shows a playlist's songs, one row per entry, each titled with the file name of the song's path.
 * Tapping a row hands that path to the listener after a short delay. The remove button asks the
 * listener to delete the song by id and, only if it agrees, drops the entry from the list and
 * animates the removal. The songs list is the caller's and shrinks in place.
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

import java.io.File;
import java.util.List;

public final class SongPlaylistAdapter extends RecyclerView.Adapter<SongPlaylistAdapter.SongViewHolder> {
    List<Song> songs;
    OnSongRemoveListener listener;

    public interface OnSongRemoveListener {
        /**
         * The return value decides whether the adapter removes the row: true removes it, false
         * leaves it.
         */
        boolean onSongRemoved(long songId);

        void onSongSelected(String songPath);
    }

    public SongPlaylistAdapter(List<Song> songs, OnSongRemoveListener listener) {
        this.songs = songs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (songs != null) {
            return songs.size();
        } else {
            return 0;
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_song_playlist, parent, false);
        return new SongViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, final int position) {
        SongViewHolder songViewHolder = holder;
        final Song song = songs.get(position);

        // Rows whose file is missing get no title and no click handlers, even in a recycled holder.
        File file = new File(song.path);

        // Only rows whose file still exists get a title and click handlers
        if (file.exists()) {
            // The title is the file's name on disk, not song.title; e.g. path /music/a.mp3 shows
            // "a.mp3".
            songViewHolder.titleView.setText(file.getName());
            songViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted on a Handler created on the main thread, so onSongSelected runs about
                    // 200 ms after the tap.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            listener.onSongSelected(song.path);
                        }
                    }, 200L);
                }
            });
            songViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A refused removal keeps the row.
                    if (!listener.onSongRemoved(song.id)) {
                        return;
                    }

                    try {
                        // position is the index captured when this row was bound. After removal
                        // notifyItemRangeChanged rebinds the rows that moved up so their handlers
                        // capture new indexes; e.g. removing index 1 of 5 leaves 4 items and
                        // rebinds 3 rows from index 1. If the index is past the end, the exception
                        // is printed and the list and view stay as they are.
                        songs.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, songs.size() - position);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            songViewHolder.titleView.setText(null);
            songViewHolder.cardView.setOnClickListener(null);
            songViewHolder.removeButton.setOnClickListener(null);
        }
    }

    public final class SongViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout cardView;
        private TextView titleView;
        private LinearLayout removeButton;

        public SongViewHolder(View itemView) {
            super(itemView);

            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
            removeButton = (LinearLayout) itemView.findViewById(R.id.btn_remove);
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
        }
    }
}
