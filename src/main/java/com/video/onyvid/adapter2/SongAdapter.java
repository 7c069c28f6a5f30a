/*
 * Lists albums (AlbumItem) in the item_music_song layout with a Glide-loaded cover and the album
 * name, and filters them by album name. songs is the full list and filteredSongs the rows shown.
 * Both begin as the same list, and the filter replaces filteredSongs before redrawing everything.
 * After a tap and a 200 ms delay, the album's picture goes into AndroidUtils.buffer and the album
 * name goes to the listener.
 */
package com.video.onyvid.adapter2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.video.onyvid.R;
import com.video.onyvid.music.model.AlbumItem;
import com.video.onyvid.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public final class SongAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    private List<AlbumItem> songs;
    /**
     * Rows currently shown. onBindViewHolder indexes this list, and getItemCount reports its size,
     * treating null as zero rows.
     */
    private List<AlbumItem> filteredSongs;
    OnSongSelectedListener listener;

    public interface OnSongSelectedListener {
        void onSongSelected(String albumName);
    }

    public SongAdapter(Context context, List<AlbumItem> songs, OnSongSelectedListener listener) {
        this.context = context;
        this.songs = songs;
        this.filteredSongs = songs;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        if (filteredSongs != null) {
            return filteredSongs.size();
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_music_song, parent, false);
        return new SongViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SongViewHolder histVH = (SongViewHolder) holder;
        // Held final for the delayed click callback. Each bind replaces the card's click listener,
        // so a tap reports the album bound most recently.
        final AlbumItem song = filteredSongs.get(position);

        Glide.with(context)
                .load(song.picture)
                .placeholder(R.drawable.ic_placeholder_audio)
                .error(R.drawable.ic_placeholder_audio)
                .into(histVH.cover);
        // Both the title and the third text view show the album name. The artist line is set to
        // empty text, so a reused holder keeps no earlier text there.
        histVH.title.setText(song.album);
        histVH.artist.setText("");
        histVH.album.setText(song.album);

        histVH.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Set before the callback runs, so code reached through the listener sees
                        // this album's picture in the shared static field.
                        AndroidUtils.buffer = song.picture;
                        listener.onSongSelected(song.album);
                    }
                }, 200);
            }
        });
        // The menu button in the shared layout has no action in this adapter and is hidden on
        // every bind.
        histVH.menuButton.setVisibility(View.GONE);
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                FilterResults filterResults = new FilterResults();
                List<AlbumItem> array = new ArrayList<>();

                // An empty query restores the full list
                if (charString.length() == 0) {
                    // publishResults points filteredSongs back at the full list.
                    filterResults.values = songs;
                } else {
                    for (AlbumItem name : songs) {
                        // The test is a case-insensitive substring match on the album name. The
                        // query "LIVE" keeps "Live at Home" and "Alive".
                        if (name.album.toLowerCase().contains(charString.toLowerCase())) {
                            array.add(name);
                        }
                    }
                    // The new list holds the same AlbumItem objects, and songs is never modified
                    // by filtering.
                    filterResults.values = array;
                }

                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the main thread, so filteredSongs is only reassigned
                // there. The whole list is redrawn because the row count may change.
                filteredSongs = (ArrayList<AlbumItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public final class SongViewHolder extends RecyclerView.ViewHolder {

        private CardView card;
        private ImageView cover;
        private TextView title;
        private TextView artist;
        private TextView album;
        private LinearLayout menuButton;

        public SongViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.card_view);
            cover = v.findViewById(R.id.image_view);
            title = v.findViewById(R.id.txt_title);
            artist = v.findViewById(R.id.txt_artist);
            album = v.findViewById(R.id.txt_album);

            menuButton = v.findViewById(R.id.btn_show_menu);
        }
    }
}
