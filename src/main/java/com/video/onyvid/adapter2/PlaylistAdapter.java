/*
 * Lists playlists in the item_music_song layout. Each row can be opened with a tap, and a popup
 * menu offers add, rename and delete, each reported to OnPlaylistActionListener. playlists is the
 * full list and filteredPlaylists the rows shown. Both start as the same list, and the filter from
 * getFilter sets filteredPlaylists to either that list or a new list of matches. Rename and delete
 * ask the listener first and change the adapter's rows only when it returns true, then notify
 * RecyclerView so the rows rebind.
 */
package com.video.onyvid.adapter2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.video.onyvid.R;
import com.video.onyvid.music.model.Playlist;
import com.video.onyvid.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistAdapter extends RecyclerView.Adapter implements Filterable {

    Context context;
    List<Playlist> playlists;
    /**
     * Rows currently shown, indexed by adapter position. This list holds the same Playlist objects
     * as playlists, so changing a field of an element here changes it in both.
     */
    List<Playlist> filteredPlaylists;
    OnPlaylistActionListener listener;

    public interface OnPlaylistActionListener {
        void onPlaylistOpen(String title, long id);
        /**
         * The boolean results of delete and rename report success, and the adapter updates its own
         * rows only on true.
         */
        boolean onPlaylistDelete(long id);
        boolean onPlaylistRename(long id, String newName);
        void onPlaylistAdd(long id, String title);
    }

    public PlaylistAdapter(Context context, List<Playlist> playlists, OnPlaylistActionListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.filteredPlaylists = playlists;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        if (filteredPlaylists != null) {
            return filteredPlaylists.size();
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_music_song, parent, false);
        return new PlaylistViewHolder(itemView);
    }

    /**
     * position is captured final in the menu callbacks below, so those callbacks use the position
     * this row had when it was last bound.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final PlaylistViewHolder histVH = (PlaylistViewHolder) holder;

        final Playlist playlist = filteredPlaylists.get(position);

        // Every row shows the same placeholder drawable as its cover, and no per-playlist picture
        // is loaded.
        Glide.with(context)
                .load(R.drawable.ic_placeholder_audio)
                .placeholder(R.drawable.ic_placeholder_audio)
                .error(R.drawable.ic_placeholder_audio)
                .into(histVH.cover);
        histVH.title.setText(playlist.name);
        // The second and third text views show a fixed "Created" label followed by the playlist's
        // created value.
        histVH.artist.setText("Created");
        histVH.album.setText(playlist.created);

        histVH.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The open callback runs 200 ms after the tap, on the thread that handled the
                // click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onPlaylistOpen(playlist.name, playlist.id);
                    }
                }, 200);
            }
        });
        histVH.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {

                // A new popup is built on each tap and anchored to this row's menu button.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), histVH.menuButton);

                // Item ids 0, 1 and 2 select the cases handled below
                Menu menu = popupMenu.getMenu();
                menu.add(Menu.NONE, 0, 0, context.getString(R.string.music_vert_playlist_add));
                menu.add(Menu.NONE, 1, 0, context.getString(R.string.video_vert_rename));
                menu.add(Menu.NONE, 2, 0, context.getString(R.string.video_vert_delete));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                // Passes the playlist id and name to the listener without changing
                                // the adapter's rows.
                                listener.onPlaylistAdd(playlist.id, playlist.name);
                                return true;
                            case 1:

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                builder1.setTitle(R.string.music_vert_playlist_name);

                                // The field is single-line and pre-filled with the current name,
                                // so confirming without edits submits the existing name.
                                final EditText text = new EditText(context);
                                text.setSingleLine();
                                text.setText(playlist.name);
                                builder1.setView(text);

                                builder1.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Empty input never reaches the listener and shows a short
                                        // "Failed" toast instead.
                                        if (!AndroidUtils.isNullOrEmpty(text.getText().toString())) {
                                            if (listener.onPlaylistRename(playlist.id, text.getText().toString())) {
                                                // The new name is set only after the listener
                                                // confirms. It goes on the shown element, which is
                                                // the same object held in playlists, and then every
                                                // row is redrawn.
                                                filteredPlaylists.get(position).name = text.getText().toString();
                                                notifyDataSetChanged();
                                            }
                                        } else {
                                            Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // With a null listener on the negative button, cancel only
                                // dismisses the dialog.
                                builder1.setNegativeButton(context.getString(android.R.string.cancel), null);
                                builder1.show();
                                return true;
                            case 2:
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.message_delete_file);

                                builder.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Rows are removed only when the listener reports that the
                                        // delete succeeded.
                                        if (listener.onPlaylistDelete(playlist.id)) {
                                            try {
                                                // Removal from the shown rows uses the bound
                                                // position, and playlists.remove then drops the same
                                                // object from the full list. With no filter applied,
                                                // both fields refer to one list, so that second call
                                                // finds nothing left to remove.
                                                filteredPlaylists.remove(position);
                                                notifyItemRemoved(position);
                                                // Rows after the removed one have shifted up, and
                                                // rebinding them refreshes the positions captured in
                                                // their callbacks. With 5 rows and position 1
                                                // deleted, 4 remain and rows 1 to 3 are rebound
                                                // (count 4 - 1 = 3).
                                                notifyItemRangeChanged(position, filteredPlaylists.size() - position);
                                                playlists.remove(playlist);
                                            } catch (IndexOutOfBoundsException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton(context.getString(android.R.string.cancel), null);
                                builder.show();
                                return true;
                            default:
                                // Returning false marks any other item id as not handled.
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                FilterResults filterResults = new FilterResults();
                List<Playlist> array = new ArrayList<>();

                // An empty query restores the full list
                if (charString.length() == 0) {
                    // publishResults points filteredPlaylists back at the full list.
                    filterResults.values = playlists;
                } else {
                    for (Playlist name : playlists) {
                        // The test is a case-insensitive substring match on the playlist name. The
                        // query "rock" keeps "Rock Classics" and "Soft Rock".
                        if (name.name.toLowerCase().contains(charString.toLowerCase())) {
                            array.add(name);
                        }
                    }
                    filterResults.values = array;
                }

                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter calls this on the main thread after running performFiltering on a worker
                // thread. The full redraw covers any change in row count.
                filteredPlaylists = (ArrayList<Playlist>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public final class PlaylistViewHolder extends RecyclerView.ViewHolder {

        private CardView card;
        private ImageView cover;
        private TextView title;
        private TextView artist;
        private TextView album;
        LinearLayout menuButton;

        public PlaylistViewHolder(View v) {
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
