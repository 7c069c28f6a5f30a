/*
 * Shows songs as rows with a checkbox so the user can pick songs for a playlist. Tapping either
 * the checkbox or the whole row flips the song's own checked field, sets the checkbox from it and
 * reports the new state to the listener. The Song objects in the passed list are changed in place,
 * so the caller's list carries the selection. Both row count and binding read the songs list.
 */
package com.video.onyvid.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.music.model.Song;

import java.util.List;

public final class AddSongPlaylistAdapter extends RecyclerView.Adapter<AddSongPlaylistAdapter.PlaylistViewHolder> {
    /**
     * Kept by reference, not copied; the click handlers write the checked flags of its Song
     * objects.
     */
    private List<Song> songs;
    private List<Song> displayedSongs;
    OnSongCheckedListener listener;

    public interface OnSongCheckedListener {
        void onSongChecked(Song song, boolean isChecked);
    }

    public AddSongPlaylistAdapter(List<Song> songs, OnSongCheckedListener listener) {
        this.songs = songs;
        this.displayedSongs = songs;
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
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_add_song_playlist, parent, false);
        return new PlaylistViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        PlaylistViewHolder playlistViewHolder = holder;
        // Song is final so the click handlers can capture it; each bind installs new handlers, so
        // a recycled holder toggles the song it now shows.
        final Song song = songs.get(position);
        playlistViewHolder.titleView.setText(song.title);
        // The box is set from the model on every bind because holders are reused for other
        // positions and would otherwise keep the old state.
        playlistViewHolder.checkBox.setChecked(song.checked);
        playlistViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is toggled first and the box is then set from it, so box and field
                // stay equal even though the checkbox already flipped itself on the click; e.g.
                // field false, tap box: box shows true, field becomes true, setChecked(true) keeps
                // it.
                song.checked = !song.checked;
                playlistViewHolder.checkBox.setChecked(song.checked);
                listener.onSongChecked(song, song.checked);
            }
        });
        playlistViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                song.checked = !song.checked;
                playlistViewHolder.checkBox.setChecked(song.checked);
                listener.onSongChecked(song, song.checked);
            }
        });
    }

    public final class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout cardView;
        private TextView titleView;
        CheckBox checkBox;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
