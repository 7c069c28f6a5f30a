/*
 * Shows the saved music playlists and lets the user create, open, fill, rename and delete them.
 * Playlists live in tb_playlist_music through PlaylistDao, and their songs live in
 * tb_playlist_music_song through SongDao. Both DAOs are opened in onCreateView and used directly
 * by the listener classes in this package. reload shows the progress bar and, after a short delay,
 * runs PlaylistLoadTask, which installs a fresh adapter. Adding songs relies on
 * AndroidUtils.folderItems having been filled by SongFragment2, and playback passes a song list
 * through AndroidUtils.folderList before calling listener.
 */
package com.video.onyvid.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.adapter2.AddSongPlaylistAdapter;
import com.video.onyvid.adapter2.PlaylistAdapter;
import com.video.onyvid.adapter2.SongPlaylistAdapter;
import com.video.onyvid.playlist.db.PlaylistDao;
import com.video.onyvid.playlist.db.SongDao;
import com.video.onyvid.music.model.Playlist;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PlaylistFragment extends androidx.fragment.app.Fragment {

    public interface PlaylistSelectListener {
        void onSongSelected(String filePath);
    }

    /**
     * Set in onAttach, which runs before onCreateView, and used for every dialog, toast and
     * adapter built here.
     */
    Context context;
    PlaylistDao playlistDb;
    SongDao songDb;
    public List<Playlist> playlists;
    private List<Song> songs;
    public PlaylistAdapter adapter;
    /**
     * Must be assigned before any song is played, since every play path in this package calls it
     * directly.
     */
    public PlaylistSelectListener listener;

    private LinearLayout addButton;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private PlaylistAdapter.OnPlaylistActionListener actionListener = new PlaylistAdapter.OnPlaylistActionListener() {
        // Opens a dialog listing the playlist's songs, read from SongDao on the calling thread.
        // The play button starts from the first song, and the row listener handles removal and
        // single-song playback.
        @Override
        public void onPlaylistOpen(final String title, final long id) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            View view = getLayoutInflater().inflate(R.layout.layout_music_by_song, null);

            RecyclerView rv = (RecyclerView) view.findViewById(R.id.song_rv_dialog);
            List<Song> songs = songDb.getSongsByPlaylist(id);

            builder.setView(view);
            builder.setPositiveButton("play", new PlayClickListener(PlaylistFragment.this, songs));

            Dialog dialog = builder.create();
            dialog.show();
            // The adapter is attached after show. Its list is the same object handed to
            // PlayClickListener and PlaylistSongListener.
            rv.setAdapter(new SongPlaylistAdapter(songs, new PlaylistSongListener(PlaylistFragment.this, dialog, songs)));
        }

        // Shows every loaded device song with a check box, ticked for those whose path is already
        // stored for this playlist. Each toggle writes to the database at once. Nothing happens
        // while AndroidUtils.folderItems is null or empty.
        @Override
        public void onPlaylistAdd(final long id, final String title) {
            if (AndroidUtils.folderItems != null && AndroidUtils.folderItems.size() != 0) {
                songs = AndroidUtils.folderItems;
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);

                View view = getLayoutInflater().inflate(R.layout.layout_playlist_add_song, null);
                RecyclerView rv = (RecyclerView) view.findViewById(R.id.song_rv_dialog);
                // Membership is decided by exact path match, so a song at "/a/x.mp3" is ticked
                // only if that exact string is stored.
                List<String> checkedSongs = songDb.getSongPathsByPlaylist(id);
                List<Song> dialogSongs = new ArrayList<>();
                // Mark the songs that are already in this playlist
                for (int i = 0; i < PlaylistFragment.this.songs.size(); i++) {
                    // These are the shared Song objects from AndroidUtils.folderItems, so the
                    // checked flag set here changes them for every other holder of that list.
                    Song song = PlaylistFragment.this.songs.get(i);
                    if (!checkedSongs.contains(PlaylistFragment.this.songs.get(i).path)) {
                        song.checked = false;
                    } else {
                        song.checked = true;
                    }
                    dialogSongs.add(song);
                }

                builder.setView(view);
                // The button only closes the dialog; nothing is saved here because every toggle
                // has already been written.
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

                rv.setAdapter(new AddSongPlaylistAdapter(dialogSongs, new AddSongPlaylistAdapter.OnSongCheckedListener() {
                    @Override
                    public void onSongChecked(Song song, boolean isChecked) {
                        // Checking inserts a new row with the song's metadata and the playlist id.
                        // The checked column takes 1 or 0 from song.checked as it stands when the
                        // callback runs.
                        if (isChecked) {
                            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                            ContentValues values = new ContentValues();
                            values.put("file", song.path);
                            values.put("title", song.title);
                            values.put("artist", song.artist);
                            values.put("album", song.album);
                            values.put("duration", song.duration);
                            values.put("checked", song.checked ? 1 : 0);
                            values.put("id_playlist", id);
                            values.put("date", format.format(new Date()));
                            songDb.database.insert("tb_playlist_music_song", null, values);
                        } else {
                            // Removes this path from playlist id only.
                            songDb.database.delete("tb_playlist_music_song", "file = ? AND id_playlist = ?", new String[]{song.path, String.valueOf(id)});
                        }
                    }
                }));
            }
        }

        // Renames by id. Any exception is printed and reported as false; otherwise it returns
        // true, even if no row has that id.
        @Override
        public boolean onPlaylistRename(long id, String newName) {
            try {
                ContentValues values = new ContentValues();
                values.put("name", newName);
                playlistDb.database.update("tb_playlist_music", values, "id = " + id, null);
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        // Deletes the playlist row and then its song rows. If the first delete throws, the second
        // is skipped and false is returned.
        @Override
        public boolean onPlaylistDelete(long id) {
            try {
                playlistDb.database.delete("tb_playlist_music", "id =" + id, null);
                songDb.database.delete("tb_playlist_music_song", "id_playlist = " + id, null);
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    };

    // Creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_playlist, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.song_rv);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        addButton = (LinearLayout) view.findViewById(R.id.btn_add);

        recyclerView.setNestedScrollingEnabled(false);

        // New DAO instances are created on each view creation and replace any earlier ones.
        playlistDb = new PlaylistDao(getActivity());
        songDb = new SongDao(getActivity());

        // The add button asks for a name in a single-line field. CreatePlaylistListener does the
        // duplicate check and the insert; cancel just closes the dialog.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.music_vert_playlist_name));

                final EditText input = new EditText(context);
                input.setSingleLine();

                builder.setView(input);
                builder.setPositiveButton(context.getString(android.R.string.yes), new CreatePlaylistListener(PlaylistFragment.this, input));
                builder.setNegativeButton(context.getString(android.R.string.cancel), null);
                builder.show();
            }
        });

        reload();

        return view;
    }

    /**
     * Hides the list behind the progress bar, then starts a new PlaylistLoadTask after 500 ms. The
     * Handler uses the calling thread's looper, so this must be called from a thread that has one,
     * such as the UI thread.
     */
    public void reload() {
        setLoading(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new PlaylistLoadTask().execute();
            }
        }, 500);
    }

    // Called when the fragment is attached
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    final class PlaylistLoadTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Runs off the UI thread and returns whatever PlaylistDao.getPlaylists gives.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return playlistDb.getPlaylists();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result keeps the current adapter; the loading state is cleared either way.
            List<Playlist> loadedPlaylists = (List<Playlist>) result;
            if (loadedPlaylists != null) {
                PlaylistFragment.this.playlists = loadedPlaylists;
                // A fresh adapter is built on every load and wired to actionListener.
                adapter = new PlaylistAdapter(context, PlaylistFragment.this.playlists, actionListener);
                recyclerView.setAdapter(adapter);
            }

            setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Shows exactly one of the progress bar and the list.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored until the first load has created an adapter.
     */
    public void filterPlaylists(String newText) {
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
    }
}
