/*
 * Lists the device's audio files grouped by artist and lets the user pick a song to play from a
 * per-artist dialog. When the view is created it checks storage permission. It then either builds
 * the artist list from the song list cached in AndroidUtils.folderItems or, if that cache is null
 * or empty, scans MediaStore in a background task after a short delay and stores the result there.
 * Each choice sets AndroidUtils.folderList to that artist's songs before the path goes out through
 * artistSelectListener. onAttach must run before onCreateView, because the permission check and
 * the adapters use the stored context.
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
import com.video.onyvid.adapter2.CustomSongListAdapter;
import com.video.onyvid.adapter2.MusicSongAdapter;
import com.video.onyvid.music.model.ArtistItem;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArtistFragment extends androidx.fragment.app.Fragment {
	private RecyclerView artistRecycler;
	private Context context;
	private ProgressBar loadingBar;
	private MusicSongAdapter artistAdapter;
	private List<ArtistItem> artists;
	/**
	 * Opens a dialog titled with the tapped artist. Its list holds every cached song whose artist
	 * equals that name, in cache order. Both the play button and a row tap publish that list
	 * before notifying the host.
	 */
	private MusicSongAdapter.OnMusicSongSelectedListener clickListener =
			new MusicSongAdapter.OnMusicSongSelectedListener() {
				@Override
				public void onSongSelected(String artistName) {
					AlertDialog.Builder builder =
							new AlertDialog.Builder(ArtistFragment.this.context);
					builder.setTitle(artistName);
					final View view = getLayoutInflater().inflate(R.layout.layout_music_by_song, null);

					RecyclerView dialogRecycler = view.findViewById(R.id.song_rv_dialog);
					final List<Song> songsList = new ArrayList<>();
					// Reads the shared cache directly, so the dialog shows whatever the last
					// stored scan held, including one made by another screen that writes the same
					// field.
					for (int i = 0; i < AndroidUtils.folderItems.size(); i++) {
						if (AndroidUtils.folderItems.get(i).artist.equals(artistName)) {
							songsList.add(AndroidUtils.folderItems.get(i));
						}
					}

					final Dialog alertDialog;
					builder.setView(view);
					builder.setPositiveButton("play", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// An empty match list makes the click a no-op. Otherwise playback
							// starts from the first song, which after a fresh scan is the most
							// recently added one.
							if (songsList.size() != 0) {
								dialog.dismiss();
								AndroidUtils.folderList = songsList;
								artistSelectListener.onArtistSelected(songsList.get(0).path);
							}
						}
					});


					// The dialog is built and shown first because the row listener below captures
					// it in order to dismiss it.
					alertDialog = builder.create();
					alertDialog.show();
					CustomSongListAdapter.OnCustomSongListClickListener songClickListener =
							new CustomSongListAdapter.OnCustomSongListClickListener() {
								@Override
								public void onSongSelected(String path) {
									alertDialog.dismiss();
									AndroidUtils.folderList = songsList;
									artistSelectListener.onArtistSelected(path);
								}
							};
					dialogRecycler.setAdapter(new CustomSongListAdapter(songsList, songClickListener));
				}
			};
	/**
	 * Only the write code is passed to requestPermissions and checked in
	 * onRequestPermissionsResult.
	 */
	private static int REQUEST_CODE_READ_STORAGE = 1;
	private static int REQUEST_CODE_WRITE_STORAGE = 2;
	/**
	 * Receives the path of the chosen song, so the host must assign it before the user can pick
	 * one.
	 */
	public ArtistSelectListener artistSelectListener;

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException for a column outside the projection;
	 * the outer try in queryLocalSongs catches it.
	 */
	private static String getColumnString(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}

	/**
	 * @param folderItems loaded songs
	 *                    build artists to put it in artist adapter
	 */
	private void buildArtists(List<Song> folderItems) {
		// Keeps the first song seen for each artist name, so the artist's picture comes from the
		// earliest entry in the list, which in date-descending scan order is that artist's newest
		// song. HashMap iteration decides the final artist order, which is neither scan order nor
		// alphabetical.
		Map<String, Song> artistMap = new HashMap<>();
		artists = new ArrayList<>();
		for (Song item : folderItems) {
			String artistName = item.artist;
			if (!artistMap.containsKey(artistName)) {
				artistMap.put(artistName, item);
			}
		}
		List<Song> artistList = new ArrayList<Song>(artistMap.values());
		// Counts songs per artist. For song artists [A, B, A], A gets 2 and B gets 1. frequency
		// walks the whole list once per artist.
		List<String> songArtists = new ArrayList<>();
		for (int i = 0; i < folderItems.size(); i++) {
			songArtists.add(folderItems.get(i).artist);
		}
		for (Song item : artistList) {
			ArtistItem artistItem = new ArtistItem();
			artistItem.picture = item.picture;
			artistItem.artist = item.artist;
			artistItem.count = Collections.frequency(songArtists, item.artist);
			artists.add(artistItem);
		}
	}

	/**
	 * checking if there is permission to access local storage
	 *
	 * @return is permission granted?
	 */
	public final boolean hasStoragePermission() {
		// Before Marshmallow, permissions are granted at install. From Marshmallow on, a missing
		// grant starts the runtime request as a side effect and returns false, and loading resumes
		// in onRequestPermissionsResult.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(
					this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			requestPermissions(perm, REQUEST_CODE_WRITE_STORAGE);
			return false;
		} else {
			return true;
		}
	}

	// loading data
	final class ArtistLoadTask extends AsyncTask {

		//query local songs
		private List<Song> queryLocalSongs() {
			// An exception anywhere in the scan ends it, and the songs collected so far are
			// returned, possibly none.
			List<Song> songList = new ArrayList<>();
			try {
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String[] projection = new String[]{
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.DATE_ADDED,
				};

				// Images.Media.DATE_ADDED names the same date_added column as the audio table, so
				// rows arrive newest first.
				String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
				Cursor cursor =
						ArtistFragment.this.getActivity()
								.getContentResolver()
								.query(uri, projection, null, null, sortOrder);

				if (cursor != null) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();

					while (cursor.moveToNext()) {
						String dateAdded = getColumnString(cursor, MediaStore.Audio.Media.DATE_ADDED);
						String path = getColumnString(cursor, MediaStore.Audio.Media.DATA);
						String duration = getColumnString(cursor, MediaStore.Audio.Media.DURATION);
						String artist = getColumnString(cursor, MediaStore.Audio.Media.ARTIST);
						String album = getColumnString(cursor, MediaStore.Audio.Media.ALBUM);
						// Skips only a lowercase "flv" extension, so "clip.FLV" is still kept.
						if ("flv".equals(getFileExtension(path))) {
							continue;
						}

						// Extracts embedded art for every file, so the scan takes longer as the
						// library grows.
						// A file the retriever cannot read is left out and the scan goes on.
						try {
							retriever.setDataSource(path);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						// This is null when the file has no embedded picture, and the song then
						// carries no picture.
						byte[] pic = retriever.getEmbeddedPicture();
						Song item = new Song();
						item.picture = pic;
						item.artist = artist;
						item.album = album;
						item.dateAdded = dateAdded;
						item.path = path;
						item.duration = duration;
						File file = new File(path);
						// The title is the file name with its extension, not the tag title:
						// "/music/a.mp3" gives "a.mp3".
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
			// queryLocalSongs never returns null, so an empty scan still replaces the cache and
			// installs an empty adapter.
			if (foldersList != null) {
				AndroidUtils.folderItems = foldersList;
				buildArtists(foldersList);
				artistAdapter = new MusicSongAdapter(context, artists, clickListener);
				artistRecycler.setAdapter(artistAdapter);
			}
			// Runs whatever the result, so the list replaces the loading bar.
			hideLoading();
		}
	}

	/**
	 * @param inflater  inflate layout resource
	 * @param container container
	 * @return root view
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_music_song, container, false);
		artistRecycler = rootView.findViewById(R.id.song_rv);
		loadingBar = rootView.findViewById(R.id.loading_bar);
		artistRecycler.setNestedScrollingEnabled(false);
		// Without permission nothing loads here; loading waits for the result callback.
		if (hasStoragePermission()) {
			loadArtists(false);
		}
		return rootView;
	}

	@Override
	public final void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// A grant forces a fresh scan through loadArtists(true). Any other request code is asked
		// again with the same permissions.
		if (requestCode == REQUEST_CODE_WRITE_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadArtists(true);
			}
		} else {
			requestPermissions(permissions, requestCode);
		}
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * filter artist list
	 *
	 * @param query text
	 */
	public final void filterArtists(String query) {
		// This is null until the first adapter is built, so a query made while loading is dropped.
		if (artistAdapter != null) {
			artistAdapter.getFilter().filter(query);
		}
	}

	// loading artists
	public final void loadArtists(boolean fromPermission) {
		// true always rescans. false reuses a non-empty cache immediately and shows no loading
		// bar. A scan is posted 500 ms later through a Handler on the calling thread's looper,
		// with the loading bar shown meanwhile.
		if (fromPermission) {
			showLoading(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new ArtistLoadTask().execute(new String[0]);
				}
			}, 500);
		} else {
			if (AndroidUtils.folderItems != null && AndroidUtils.folderItems.size() != 0) {
				buildArtists(AndroidUtils.folderItems);
				artistAdapter = new MusicSongAdapter(context, artists, clickListener);
				artistRecycler.setAdapter(artistAdapter);
			} else {
				showLoading(true);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						new ArtistLoadTask().execute(new String[0]);
					}
				}, 500);
			}
		}
	}

	private void hideLoading() {
		showLoading(false);
	}

	/**
	 * Bar and list are always set to opposite visibility, so only one of them shows.
	 */
	private void showLoading(boolean show) {
		if (show) {
			loadingBar.setVisibility(View.VISIBLE);
			artistRecycler.setVisibility(View.GONE);
		} else {
			loadingBar.setVisibility(View.GONE);
			artistRecycler.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the text after the last dot, or null. "song.mp3" gives "mp3"; "song." and "song"
	 * give null; "/a.b/song" gives "b/song"; null or empty input gives null.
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
	 * Implemented by the host to receive the file path of the song the user picked.
	 */
	public interface ArtistSelectListener {
		void onArtistSelected(String path);
	}
}
