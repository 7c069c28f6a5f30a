/*
 * Lists the audio files the MediaStore reports on external storage and lets the user play or share
 * them. On view creation it checks the storage permission and requests it if needed. Loading
 * starts only once the permission is granted, either at once or from onRequestPermissionsResult.
 * loadSongs shows the progress bar and, after a short delay, runs SongLoadTask, which queries the
 * MediaStore off the UI thread, skips unreadable and .flv files, and installs a new adapter. The
 * loaded list is also stored in AndroidUtils.folderItems for PlaylistFragment, and playing a song
 * publishes it as AndroidUtils.folderList.
 */
package com.video.onyvid.music;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.adapter2.MusicSongAdapter2;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SongFragment2 extends androidx.fragment.app.Fragment {

    public interface SongSelectListener {
        void onSongSelected(String filePath);

        void onSongShared(String filePath);
    }

    private static int SONG_REQUEST_CODE = 1;
    private static int PERMISSION_REQUEST_CODE = 2;

    /**
     * Set in onAttach, before onCreateView runs the permission check that needs it.
     */
    private Context context;
    public List<Song> songs;
    public MusicSongAdapter2 songAdapter;
    public SongSelectListener listener;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Playing publishes the whole loaded list as AndroidUtils.folderList before passing the path
     * on; sharing only forwards the path.
     */
    private MusicSongAdapter2.OnSongActionListener actionListener = new MusicSongAdapter2.OnSongActionListener() {
        @Override
        public void onPlay(String filePath) {
            AndroidUtils.folderList = songs;
            listener.onSongSelected(filePath);
        }

        @Override
        public void onShare(String filePath) {
            listener.onSongShared(filePath);
        }
    };

    // Creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_song, container, false);

        recyclerView = view.findViewById(R.id.song_rv);
        progressBar = view.findViewById(R.id.loading_bar);

        recyclerView.setNestedScrollingEnabled(false);

        // Without permission the request is sent, and loading waits for
        // onRequestPermissionsResult.
        if (hasStoragePermission()) {
            loadSongs();
        }

        return view;
    }

    /**
     * Besides answering, this starts a permission request whenever the check fails, so each false
     * result also triggers a request. Below Android 6.0 permissions are granted at install, so it
     * returns true.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasStoragePermission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (hasStoragePermission) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);

                return false;
            }

        } else {
            return true;
        }
    }

    /**
     * Shows the progress bar and starts a new SongLoadTask after 500 ms on the calling thread's
     * looper.
     */
    public void loadSongs() {
        setLoading(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new SongLoadTask().execute();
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

    /**
     * Returns the text after the last dot, or null for null, empty, dot-less or dot-ending names.
     * For example, "a/b.song.mp3" gives "mp3", "track." gives null and ".ogg" gives "ogg".
     */
    private static String getFileExtension(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            int dot = fileName.lastIndexOf('.');
            if(dot >= 0 && dot < (fileName.length() - 1)) {
                return fileName.substring(dot + 1);
            }
        }

        return null;
    }

    final class SongLoadTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            return queryDeviceSongs();
        }

        private List<Song> queryDeviceSongs() {
            List<Song> songList = new ArrayList<>();
            try {
                Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Only these columns are read; DATA holds the file path.
                String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED };

                Context fragmentContext = getActivity();
                // Rows come newest DATE_ADDED first, and songList keeps that order.
                Cursor cursor = fragmentContext.getContentResolver().query(
                        musicUri, proj, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
                // A null cursor yields an empty list.
                if (cursor != null) {
                    // One retriever is reused for every row and released after the loop.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    while (cursor.moveToNext()) {
                        String dateAdded = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                        String suffix = getFileExtension(path);

                        // Only a lowercase "flv" suffix is skipped; a path with no extension gives
                        // null and is kept.
                        if (!"flv".equals(suffix)) {
                            // A file the retriever cannot read is left out and the scan goes on.
                            try {
                                mmr.setDataSource(path);
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }

                            // The embedded cover art, or null when the file has none.
                            byte[] data = mmr.getEmbeddedPicture();

                            Song song = new Song();
                            song.picture = data;
                            song.artist = artist;
                            song.album = album;
                            song.dateAdded = dateAdded;
                            song.path = path;
                            song.duration = duration;

                            File file = new File(path);
                            // The title is the file name including its extension, e.g. "song.mp3"
                            // for "/music/song.mp3".
                            song.title = file.getName();
                            songList.add(song);
                        }
                    }

                    cursor.close();
                    mmr.release();
                }
            } catch (Exception e) {
                // Any exception outside the per-file catch is printed, and the songs gathered
                // before it are returned.
                e.printStackTrace();
            }

            return songList;
        }

        @Override
        protected void onPostExecute(Object result) {
            List<Song> loadedSongs = (List<Song>) result;
            if (loadedSongs != null) {
                // Shared with PlaylistFragment, whose add-songs dialog reads this list.
                AndroidUtils.folderItems = loadedSongs;
                SongFragment2.this.songs = loadedSongs;
                // A new adapter is built on every load.
                songAdapter = new MusicSongAdapter2(context, SongFragment2.this.songs, actionListener);
                recyclerView.setAdapter(songAdapter);
            }

            setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Shows exactly one of the progress bar and the song list.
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
    public void filterSongs(String newText) {
        if (songAdapter != null) {
            songAdapter.getFilter().filter(newText);
        }
    }

    // Handles the result of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions, int[] grantResults) {
        // A grant for the storage request starts loading; a denial leaves the view unchanged.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadSongs();
            }
        } else {
            requestPermissions(permissions, requestCode);
        }
    }
}
