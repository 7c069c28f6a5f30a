/*
 * Lists the device's audio files grouped by album and opens a dialog of an album's songs from
 * which one can be played. After the storage permission check it builds albums from the song list
 * shared in AndroidUtils.folderItems, or scans MediaStore in a delayed background task when that
 * list is null or empty, and stores the scan there. A chosen song sets AndroidUtils.folderList to
 * the album's songs, then passes its path to songSelectListener. The context saved in onAttach
 * must exist before onCreateView, because the permission check and the adapter use it.
 */
package com.video.onyvid.music;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.video.onyvid.adapter2.CustomSongsAdapter;
import com.video.onyvid.adapter2.SongAdapter;
import com.video.onyvid.music.model.AlbumItem;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SongFragment extends androidx.fragment.app.Fragment {
  /**
   * Gets the chosen song's path, so the host has to set it before any song can be picked.
   */
  public SongSelectListener songSelectListener;
  private RecyclerView songRecycler;
  private Context context;
  private ProgressBar loadingBar;
  /**
   * Shows albums even though its type is SongAdapter. It stays null until the first build, and
   * filterAlbums relies on that.
   */
  private SongAdapter albumAdapter;
  private List<AlbumItem> albums;
  /**
   * Builds a dialog titled with the tapped album, listing every cached song whose album equals
   * that name, in cache order. The play button and a row tap both dismiss it, publish the list and
   * notify the host.
   */
  private SongAdapter.OnSongSelectedListener clickListener = new SongAdapter.OnSongSelectedListener() {
    @Override
    public void onSongSelected(final String albumName) {
      AlertDialog.Builder builder = new AlertDialog.Builder(SongFragment.this.context);
      builder.setTitle(albumName);
      View view = getLayoutInflater().inflate(R.layout.layout_music_by_song, null);

      RecyclerView dialogRecycler = view.findViewById(R.id.song_rv_dialog);
      final List<Song> songsList = new ArrayList<>();
      // The match runs against the shared cache, so it uses the last scan stored by any screen
      // writing that field.
      for (int i = 0; i < AndroidUtils.folderItems.size(); i++) {
        if (AndroidUtils.folderItems.get(i).album.equals(albumName)) {
          songsList.add(AndroidUtils.folderItems.get(i));
        }
      }

      final Dialog alertDialog;
      builder.setView(view);
      builder.setPositiveButton("play", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // No matches means the button does nothing more. Otherwise the first song plays, which
          // after a fresh scan is the newest one added.
          if (songsList.size() != 0) {
            dialog.dismiss();
            AndroidUtils.folderList = songsList;
            songSelectListener.onSongSelected(songsList.get(0).path);
          }
        }
      });


      // The dialog must exist before the row listener is made, since the listener captures it to
      // dismiss it.
      alertDialog = builder.create();
      alertDialog.show();
      CustomSongsAdapter.OnCustomSongClickListener songClickListener = new CustomSongsAdapter.OnCustomSongClickListener() {
        @Override
        public void onSongSelected(String path) {
          alertDialog.dismiss();
          AndroidUtils.folderList = songsList;
          songSelectListener.onSongSelected(path);
        }
      };
      dialogRecycler.setAdapter(new CustomSongsAdapter(songsList, songClickListener));
    }
  };

  /**
   * Throws IllegalArgumentException for a column not in the projection; queryLocalSongs' outer
   * catch handles it.
   */
  private static String getColumnString(Cursor cursor, String columnName) {
    return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
  }

  //build albums
  private void buildAlbums(List<Song> foldersList) {
    // The first song seen per album name stands for the album, supplying its picture and artist,
    // so an album whose songs have several artists shows only the first one's. HashMap iteration
    // fixes the album order, not the scan order.
    Map<String, Song> albumMap = new HashMap<>();
    albums = new ArrayList<>();
    for (Song song : foldersList) {
      String album = song.album;

      if (!albumMap.containsKey(album)) {
        albumMap.put(album, song);
      }
    }
    List<Song> albumsList = new ArrayList<Song>(albumMap.values());
    for (Song song : albumsList) {
      AlbumItem item = new AlbumItem();
      item.picture = song.picture;
      item.album = song.album;
      item.artist = song.artist;
      albums.add(item);
    }
  }

  public final boolean hasStoragePermission() {
    // Pre-Marshmallow installs grant the permission. Later versions start the runtime request when
    // it is missing and return false, leaving the load to onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        return true;
      }
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_STORAGE);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_music_song, container, false);
    songRecycler = rootView.findViewById(R.id.song_rv);
    loadingBar = rootView.findViewById(R.id.loading_bar);
    songRecycler.setNestedScrollingEnabled(false);
    // No load happens here without permission; the grant callback starts it.
    if (hasStoragePermission()) {
      loadSongs(false);
    }
    return rootView;
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A grant leads to a fresh scan via loadSongs(true). Other request codes are requested again
    // unchanged.
    if (requestCode == REQUEST_CODE_WRITE_STORAGE) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        loadSongs(true);
      }
    } else {
      requestPermissions(permissions, requestCode);
    }
  }

  private static int REQUEST_CODE_READ_STORAGE = 1;

  /**
   * The only code used in the request and matched in the result callback.
   */
  private static int REQUEST_CODE_WRITE_STORAGE = 2;

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  //filter album list
  public final void filterAlbums(String query) {
    // Queries made before the first adapter is installed are dropped.
    if (albumAdapter != null) {
      albumAdapter.getFilter().filter(query);
    }
  }

  //query local songs
  final class SongLoadTask extends AsyncTask {

    private List<Song> queryLocalSongs() {
      List<Song> songList = new ArrayList<>();
      // Any exception stops the scan, and whatever songs were collected are returned, possibly an
      // empty list.
      try {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
        };

        // This constant resolves to the same date_added column as the audio one, giving
        // newest-first rows.
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        Cursor cursor = SongFragment.this.getActivity().getContentResolver().query(uri, projection, null, null, sortOrder);

        if (cursor != null) {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();

          while (cursor.moveToNext()) {
            String dateAdded = getColumnString(cursor, MediaStore.Audio.Media.DATE_ADDED);
            String path = getColumnString(cursor, MediaStore.Audio.Media.DATA);
            String duration = getColumnString(cursor, MediaStore.Audio.Media.DURATION);
            String artist = getColumnString(cursor, MediaStore.Audio.Media.ARTIST);
            String album = getColumnString(cursor, MediaStore.Audio.Media.ALBUM);
            // The check is case-sensitive, so only lowercase "flv" files are skipped.
            if ("flv".equals(getFileExtension(path))) {
              continue;
            }

            // Reads the embedded cover art for each file, which makes the scan cost grow with the
            // number of files.
            // A file the retriever cannot read is left out and the scan goes on.
            try {
              retriever.setDataSource(path);
            } catch (Exception e) {
              e.printStackTrace();
              continue;
            }
            // Files without embedded art give null, and the song keeps no picture.
            byte[] pic = retriever.getEmbeddedPicture();
            Song item = new Song();
            item.picture = pic;
            item.artist = artist;
            item.album = album;
            item.dateAdded = dateAdded;
            item.path = path;
            item.duration = duration;
            File file = new File(path);
            // Uses the file name, extension included: "/music/b.ogg" becomes "b.ogg".
            item.title = file.getName();
            songList.add(item);
          }

          cursor.close();
          retriever.release();
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      return songList;
    }

    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(Object[] param) {
      return queryLocalSongs();
    }

    @Override
    protected final void onPostExecute(Object param) {
      List<Song> foldersList = (List<Song>) param;
      // The scan returns a list even on failure, so an empty result still clears the cache and
      // installs an empty adapter.
      if (foldersList != null) {
        AndroidUtils.folderItems = foldersList;
        buildAlbums(foldersList);
        albumAdapter = new SongAdapter(context, albums, clickListener);
        songRecycler.setAdapter(albumAdapter);
      }
      // Always restores the list in place of the bar, even when nothing was found.
      hideLoading();
    }
  }

  //load songs
  public final void loadSongs(boolean fromPermission) {
    // With true, a rescan always happens. With false, a non-empty cache is reused at once without
    // a loading bar. A scan is posted 500 ms later through a Handler bound to the calling thread's
    // looper, and the bar stays up until onPostExecute.
    if (fromPermission) {
      showLoading(true);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          new SongLoadTask().execute(new String[0]);
        }
      }, 500);
    } else {
      if (AndroidUtils.folderItems != null && AndroidUtils.folderItems.size() != 0) {
        buildAlbums(AndroidUtils.folderItems);
        albumAdapter = new SongAdapter(context, albums, clickListener);
        songRecycler.setAdapter(albumAdapter);
      } else {
        showLoading(true);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            new SongLoadTask().execute(new String[0]);
          }
        }, 500);
      }
    }
  }

  private void hideLoading() {
    showLoading(false);
  }

  /**
   * Keeps the bar and the list in opposite visibility, so exactly one is shown.
   */
  private void showLoading(boolean show) {
    if (show) {
      loadingBar.setVisibility(View.VISIBLE);
      songRecycler.setVisibility(View.GONE);
    } else {
      loadingBar.setVisibility(View.GONE);
      songRecycler.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Gives the text after the last dot, or null: "a.mp3" gives "mp3", "a." and "a" give null,
   * "/x.y/a" gives "y/a", and null or empty gives null.
   */
  private static String getFileExtension(String f) {
    String ext = null;
    if (f != null && f.length() > 0) {
      int i = f.lastIndexOf('.');
      if (i >= 0 && i < f.length() - 1) {
        ext = f.substring(i + 1);
      }
    }
    return ext;
  }

  /**
   * The host implements this to be told the path of the song to play.
   */
  public interface SongSelectListener {
    void onSongSelected(String path);
  }
}
