/*
 * Lists artists (ArtistItem) in the item_music_song layout, each with a cover picture loaded by
 * Glide, the artist name and a song count, and supports text filtering by artist name. songs holds
 * the full list and filteredSongs the rows shown. Both start as the same list, and the filter from
 * getFilter swaps filteredSongs and redraws everything. A tap on a row waits 200 ms, stores the
 * artist's picture in AndroidUtils.buffer and then passes the artist name to the listener.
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
import com.video.onyvid.music.model.ArtistItem;
import com.video.onyvid.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public final class MusicSongAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    private List<ArtistItem> songs;
    /**
     * Rows currently shown. Every position given to onBindViewHolder indexes this list, not songs,
     * and getItemCount reports its size, treating null as zero.
     */
    private List<ArtistItem> filteredSongs;
    OnMusicSongSelectedListener listener;

    public interface OnMusicSongSelectedListener {
        void onSongSelected(String artistName);
    }

    public MusicSongAdapter(Context context, List<ArtistItem> songs, OnMusicSongSelectedListener listener) {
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
        return new MusicSongViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MusicSongViewHolder histVH = (MusicSongViewHolder) holder;

        final ArtistItem artistItem = filteredSongs.get(position);

        // Glide shows the placeholder drawable while loading and shows the same drawable if the
        // picture fails to load.
        Glide.with(context)
                .load(artistItem.picture)
                .placeholder(R.drawable.ic_placeholder_audio)
                .error(R.drawable.ic_placeholder_audio)
                .into(histVH.cover);
        histVH.title.setText(artistItem.artist);
        histVH.artist.setText("");
        // A count of 12 displays as "12 song". The suffix is the same for one song or many.
        histVH.album.setText(artistItem.count + " song");

        histVH.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Written before the callback, so code run by the listener finds this
                        // artist's picture in the shared static field.
                        AndroidUtils.buffer = artistItem.picture;
                        listener.onSongSelected(artistItem.artist);
                    }
                }, 200);
            }
        });
        // The layout carries a menu button, but this adapter gives it no action, so it is hidden
        // on every bind.
        histVH.menuButton.setVisibility(View.GONE);
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs performFiltering on a worker thread and publishResults on the main
                // thread. Only publishResults touches filteredSongs and the views.
                String charString = charSequence.toString();
                FilterResults filterResults = new FilterResults();
                List<ArtistItem> array = new ArrayList<>();

                // An empty query restores the full list
                if (charString.length() == 0) {
                    // publishResults points filteredSongs back at the full list.
                    filterResults.values = songs;
                } else {
                    for (ArtistItem name : songs) {
                        // The test is a case-insensitive substring match. The query "ab" keeps
                        // both "ABBA" and "Cabaret".
                        if (name.artist.toLowerCase().contains(charString.toLowerCase())) {
                            array.add(name);
                        }
                    }
                    // Matches go into a new list holding the same ArtistItem objects, so songs
                    // itself is never modified by filtering.
                    filterResults.values = array;
                }

                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredSongs = (ArrayList<ArtistItem>) filterResults.values;
                // The filtered result can have any number of rows, so the whole list is redrawn
                // instead of notifying single rows.
                notifyDataSetChanged();
            }
        };
    }

    public final class MusicSongViewHolder extends RecyclerView.ViewHolder {

        private CardView card;
        private ImageView cover;
        private TextView title;
        private TextView artist;
        private TextView album;
        private LinearLayout menuButton;

        public MusicSongViewHolder(View v) {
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
