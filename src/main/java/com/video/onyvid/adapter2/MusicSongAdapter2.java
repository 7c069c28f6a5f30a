/*
 * Lists songs with cover art, title, artist and album, and lets the user search them by title. Two
 * lists are kept: songs, the full set from the caller, and filteredSongs, the rows shown; row
 * count and binding read only filteredSongs, which the Filter replaces after each search. A row
 * tap asks the listener to play the song's path after a short delay, and the menu button opens a
 * popup offering play or share for that path.
 */
package com.video.onyvid.adapter2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.video.onyvid.R;
import com.video.onyvid.music.model.Song;

import java.util.ArrayList;
import java.util.List;

public final class MusicSongAdapter2 extends RecyclerView.Adapter<MusicSongAdapter2.MusicViewHolder> implements Filterable {
    private List<Song> songs;
    /**
     * Starts as the same list as songs, so before any search every song is shown.
     */
    private List<Song> filteredSongs;
    OnSongActionListener listener;
    /**
     * Used for Glide loads and for the popup menu's strings.
     */
    Context context;

    public interface OnSongActionListener {
        void onShare(String songPath);
        void onPlay(String songPath);
    }

    public MusicSongAdapter2(Context context, List<Song> songs, OnSongActionListener listener) {
        this.context = context;
        this.songs = songs;
        this.filteredSongs = songs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (filteredSongs != null) {
            return filteredSongs.size();
        } else {
            return 0;
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_music_song, parent, false);
        return new MusicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        MusicViewHolder musicViewHolder = holder;
        // Position indexes the filtered list, matching the count getItemCount reports.
        final Song song = filteredSongs.get(position);

        // Glide loads whatever song.picture holds into the cover; the audio placeholder shows
        // while loading and also replaces a failed load.
        Glide
                .with(context)
                .load(song.picture)
                .placeholder(R.drawable.ic_placeholder_audio)
                .error(R.drawable.ic_placeholder_audio)
                .into(musicViewHolder.coverView);
        musicViewHolder.titleView.setText(song.title);
        musicViewHolder.artistView.setText(song.artist);
        musicViewHolder.albumView.setText(song.album);

        musicViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is created in the click on the main thread, so onPlay runs there
                // about 200 ms after the tap instead of inside the click dispatch.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        listener.onPlay(song.path);
                    }
                }, 200L);
            }
        });

        musicViewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), musicViewHolder.menuButton);
                Menu menu = popupMenu.getMenu();
                // Item ids 0 and 1 are what the switch below matches on.
                menu.add(Menu.NONE, 0, 0, context.getString(R.string.video_vert_play));
                menu.add(Menu.NONE, 1, 0, context.getString(R.string.video_vert_share));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true marks the click as handled; any other id returns false.
                        switch (item.getItemId()) {
                            case 0:
                                listener.onPlay(song.path);
                                return true;
                            case 1:
                                listener.onShare(song.path);
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                popupMenu.show();
            }
        });
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call; performFiltering runs on a worker thread and
        // publishResults on the UI thread, which is why only publishResults touches filteredSongs
        // and notifies the view.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // constraint is turned into a string without a null check, so callers pass a
                // non-null query.
                String charString = constraint.toString();
                FilterResults filterResults = new FilterResults();

                // An empty query hands back the full list; publishResults shows it on the main
                // thread.
                if (charString.length() == 0) {
                    filterResults.values = songs;
                } else {
                    List<Song> tempList = new ArrayList<>();

                    // Each search starts from the full list, not the previous results, and is a
                    // case-insensitive substring test on the title only; e.g. query "LOVE" keeps
                    // "Endless love" but not a song whose artist alone contains it.
                    for (Song song : songs) {
                        if (song.title.toLowerCase().contains(charString.toLowerCase())) {
                            tempList.add(song);
                        }
                    }

                    filterResults.values = tempList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces filteredSongs as a whole and notifyDataSetChanged redraws
                // every row, since the new list can differ at any position.
                filteredSongs = (ArrayList<Song>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public final class MusicViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView titleView;
        private TextView artistView;
        private TextView albumView;
        /**
         * Also serves as the anchor the popup menu is shown against.
         */
        LinearLayout menuButton;
        private CardView cardView;

        public MusicViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            coverView = (ImageView) itemView.findViewById(R.id.image_view);
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            artistView = (TextView) itemView.findViewById(R.id.txt_artist);
            albumView = (TextView) itemView.findViewById(R.id.txt_album);
            menuButton = (LinearLayout) itemView.findViewById(R.id.btn_show_menu);
        }
    }
}
