/*
 * Shows the device's videos from MediaStore as a list or grid, with a row of folder entries above
 * it that narrows the list to one folder. Loading goes through loadVideos. It either queries
 * MediaStore in a background task, drops paths stored in HiddenVideoDao and caches the result in
 * AndroidUtils.playlist, or rebuilds the adapters from that cache. Choosing a folder filters the
 * cache into a separate list. The field videos holds whichever list is shown, and hide and delete
 * compare it by identity with the cache to decide whether to prune the cache as well. Item actions
 * either act here on the file and MediaStore (rename, hide, delete) or go to the host through
 * VideoCallback.
 */
package com.video.onyvid.videolist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.video.onyvid.R;
import com.video.onyvid.adapter.FolderAdapter;
import com.video.onyvid.adapter.VideoListAdapter;
import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.model.TrackState;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class VideoListFragment extends androidx.fragment.app.Fragment {
  /**
   * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
   */
  private static int PERMISSION_REQUEST_STORAGE = 2;
  
  /**
   * Only this value of viewMode makes onConfigurationChanged rebuild the grid.
   */
  private static int VIEW_MODE_GRID = 1;
  
  public VideoListAdapter videoAdapter;
  
  public RecyclerView videoRv;
  
  /**
   * Entries for the folder row. Index 0 is always the "all video" entry, followed by one entry per
   * distinct folder; the list is rebuilt on every full load.
   */
  private List<TrackState> folders;
  
  /**
   * The list currently shown. It is either the same object as AndroidUtils.playlist, after a full
   * load, or a separate list built by FilterVideosTask for one folder.
   */
  public List<VideoItem> videos;
  
  private FolderAdapter folderAdapter;
  
  private RecyclerView folderRv;
  
  public SharedPreferences statusPrefs;
  
  private SharedPreferences keyPrefs;
  
  /**
   * Read from the "status_key" preference: 0 selects a vertical list, and any other value selects
   * a grid when the view is created.
   */
  public int viewMode = 0;
  
  /**
   * Read from "width_key" and passed to AndroidUtils.columnCount to size the grid; landscape
   * passes it minus 10.
   */
  public int gridWidth = 0;
  
  /**
   * Stored pattern string from the "hide_key" preference. It stays null or empty until the user
   * draws a first pattern in the hide dialog.
   */
  private String hideKey = null;
  
  /**
   * Passed unchanged to every VideoListAdapter built here and never changed in this class.
   */
  public int hiddenState = 0;
  
  public Context context;
  
  /**
   * Pattern drawn in the hide dialog. It is kept here until the positive button saves it as
   * hideKey, and it is reset to empty each time the dialog opens.
   */
  private String pendingPattern = "";
  
  private ProgressBar loadingBar;
  
  /**
   * Stores hidden video paths. Its insert is called from hide, and its getAll filters every fresh
   * query.
   */
  private HiddenVideoDao hiddenStore;
  
  public VideoCallback callback;
  
  /**
   * Reacts to a tap in the folder row by showing either the whole cached list or only the videos
   * of the chosen folder.
   */
  private FolderAdapter.FolderListener folderListener = new FolderAdapter.FolderListener() {
      @Override
      public final void onFolderSelected(final String folder) {
        // Clears the enabled flag on every entry of folders, including "all video".
        for (int i = 0; i < VideoListFragment.this.folders.size(); i++) {
          VideoListFragment.this.folders.get(i).enabled = false;
        }
        // "all video" is the label loadVideos gives the first entry. Choosing it rebuilds the
        // views from the cache without a new query. Any other label shows the loading bar and runs
        // FilterVideosTask on it after 500 ms.
        if (!folder.equals("all video")) {
          VideoListFragment.this.showLoading(true);
          (new Handler()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                  VideoListFragment.this.new FilterVideosTask().execute(new String[] { folder });
                }
              }, 500L);
        } else if (VideoListFragment.this.hasStoragePermission()) {
          VideoListFragment.this.loadVideos(false);
        } 
      }
    };
  
  /**
   * Handles the actions a VideoListAdapter row can trigger. Rename, hide and delete return true
   * only when the change was made right away.
   */
  public VideoListAdapter.VideoActionListener videoListener = new VideoListAdapter.VideoActionListener() {
      @Override
      public final void play(String path) {
        // Publishes the list now shown, full or folder subset, to AndroidUtils.videoItems before
        // the host is asked to play.
        AndroidUtils.videoItems = VideoListFragment.this.videos;
        // callback is a public field never assigned in this class; the host must set it before any
        // row action, or these calls throw NullPointerException.
        VideoListFragment.this.callback.play(path);
      }
      
      @Override
      public final void share(String path) {
        VideoListFragment.this.callback.share(path);
      }
      
      @Override
      public final void showDetail(String path, String image, String duration, String resolution, String folder, int position) {
        VideoListFragment.this.callback.showDetail(path, image, duration, resolution, folder, position);
      }
      
      @Override
      public final void trim(String path, int position) {
        VideoListFragment.this.callback.trim(path, position);
      }
      
      @Override
      public final boolean rename(String path, String fileName, String extension, String newName) {
        // fileName is the current name given by the caller, resolved against the directory taken
        // from path rather than read from path itself.
        String parentDir = (new File(path)).getParentFile().getAbsolutePath() + "/";
        File file = new File(parentDir, fileName);
        // Dots are stripped so the result has exactly one extension. For example, "my.clip" with
        // "mp4" gives "myclip.mp4". If that equals the current name, the method returns false
        // without a toast; a name another file already has fails with a toast.
        String newFileName = newName.replace(".", "") + (extension == null ? "" : "." + extension);
        File newFile = new File(parentDir, newFileName);
        if (!newFileName.equals(fileName)) {
          Context toastContext;
          String message;
          // The rename runs only when the source exists and the target name is free, so an
          // existing file is never overwritten.
          if (file.exists() && !newFile.exists()) {
            if (file.renameTo(newFile)) {
              String[] selectionArgs = { path };
              ContentValues contentValues = new ContentValues();
              contentValues.put("_data", newFile.getAbsolutePath());
              // Points the MediaStore row whose _data equals the old path at the new absolute
              // path, so the next query returns the renamed file. Only the file and that row
              // change here; the in-memory VideoItem lists are left as they are.
              VideoListFragment.this.context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues, "_data=?", selectionArgs);
              Toast.makeText(VideoListFragment.this.context, "Success", Toast.LENGTH_SHORT).show();
              return true;
            } 
            // renameTo failed, so the message depends on whether AndroidUtils reports a mounted SD
            // card.
            if (AndroidUtils.isSdCardMounted()) {
              toastContext = VideoListFragment.this.context;
              message = "Cant rename file on SDCARD";
            } else {
              toastContext = VideoListFragment.this.context;
              message = "Cant rename this file";
            } 
          } else {
            toastContext = VideoListFragment.this.context;
            message = "Failed rename file";
          } 
          Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
        } 
        return false;
      }
      
      @Override
      public final boolean hide(final String path) {
        // Without a stored pattern, the user must draw one before the video is hidden
        if (AndroidUtils.isNullOrEmpty(VideoListFragment.this.hideKey)) {
          VideoListFragment.this.pendingPattern = "";
          AlertDialog.Builder builder = new AlertDialog.Builder(VideoListFragment.this.context);
          builder.setTitle(R.string.title_lock_video);
          builder.setMessage(VideoListFragment.this.getString(R.string.subtitle_lock_video));
          View view = VideoListFragment.this.getLayoutInflater().inflate(R.layout.layout_lock, null);
          final PatternLockView patternLockView = (PatternLockView)view.findViewById(R.id.pattern_lock_view);
          builder.setView(view);
          builder.setPositiveButton(VideoListFragment.this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  // Confirming saves the pattern as hide_key and hides this path in the same step.
                  // It then queries MediaStore again so the hidden item drops out of the list.
                  if (!AndroidUtils.isNullOrEmpty(VideoListFragment.this.pendingPattern)) {
                    SharedPreferences.Editor editor = VideoListFragment.this.keyPrefs.edit();
                    VideoListFragment.this.hideKey = VideoListFragment.this.pendingPattern;
                    editor.putString("hide_key", VideoListFragment.this.hideKey);
                    editor.apply();
                    VideoListFragment.this.hiddenStore.insert(path);
                    if (VideoListFragment.this.hasStoragePermission())
                      VideoListFragment.this.loadVideos(true); 
                  } else {
                    Toast.makeText(VideoListFragment.this.context, "Error, Not Hide,....", Toast.LENGTH_SHORT).show();
                  } 
                }
              });
          builder.setNegativeButton(VideoListFragment.this.getString(android.R.string.cancel), null);
          // Not cancelable, so the dialog closes only through its two buttons.
          builder.setCancelable(false);
          final AlertDialog alertDialog = builder.create();
          alertDialog.show();
          // AlertDialog.getButton returns the button only after show(), so the positive button is
          // disabled here; onComplete enables it once a non-empty pattern is drawn.
          alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          patternLockView.addPatternLockListener(new com.andrognito.patternlockview.listener.PatternLockViewListener() {
                @Override
                public final void onComplete(List<PatternLockView.Dot> pattern) {
                  // The finished pattern is converted to a string by the library and overwrites
                  // any earlier attempt, so only the last drawn pattern is saved.
                  VideoListFragment.this.pendingPattern = com.andrognito.patternlockview.utils.PatternLockUtils.patternToString(patternLockView, pattern);
                  if (AndroidUtils.isNullOrEmpty(VideoListFragment.this.pendingPattern)) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                  } else {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                  } 
                }
                
                @Override
                public final void onStarted() {}
                
                @Override
                public final void onProgress(List<PatternLockView.Dot> pattern) {}
                
                @Override
                public final void onCleared() {}
              });
          // Returns false at once because the dialog is asynchronous. If the video is hidden at
          // all, the positive button does it later, and the caller still sees false.
          return false;
        } 
        // With a pattern already stored, the path is hidden at once without asking for the
        // pattern.
        VideoListFragment.this.hiddenStore.insert(path);
        // While a folder is shown, the caller drops the row from that folder's copy only.
        if (VideoListFragment.this.videos != AndroidUtils.playlist)
          for (Iterator<VideoItem> iterator = AndroidUtils.playlist.iterator(); iterator.hasNext();) {
            // The != is an identity test. FilterVideosTask assigns a new list to videos, while
            // loadVideos and LoadVideosTask assign the playlist object itself, so the shared cache
            // is pruned here only when a folder copy is shown. Removing through the iterator
            // avoids ConcurrentModificationException.
            if (iterator.next().path.equals(path))
              iterator.remove();
          } 
        return true;
      }
      
      @Override
      public final boolean delete(String path) {
        // Deletes the file first and its MediaStore row only after that succeeds, so a failed
        // delete leaves the index untouched.
        File file = new File(path);
        Context toastContext;
        String message;
        if (file.exists()) {
          if (file.delete()) {
            String[] selectionArgs = { path };
            VideoListFragment.this.context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", selectionArgs);
            Toast.makeText(VideoListFragment.this.context, "Success", Toast.LENGTH_SHORT).show();
            if (VideoListFragment.this.videos != AndroidUtils.playlist)
              for (Iterator<VideoItem> iterator = AndroidUtils.playlist.iterator(); iterator.hasNext();) {
                // Same identity-based pruning of the shared cache as in hide, for the case where a
                // folder copy is shown.
                if (iterator.next().path.equals(path))
                  iterator.remove();
              } 
            return true;
          } 
          if (AndroidUtils.isSdCardMounted()) {
            toastContext = VideoListFragment.this.context;
            message = "Cant delete file on SDCARD";
          } else {
            toastContext = VideoListFragment.this.context;
            message = "Cant delete this file";
          } 
        } else {
          toastContext = VideoListFragment.this.context;
          message = "Failed, file not exist";
        } 
        Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
        return false;
      }
    };
  
  /**
   * Returns true below Android M, where the permission is granted at install. On M and later, a
   * missing permission is requested as a side effect and false is returned, so the caller skips
   * loading; a grant then reaches onRequestPermissionsResult, which queries again.
   */
  private boolean hasStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        return true; 
      requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, PERMISSION_REQUEST_STORAGE);
      return false;
    } 
    return true;
  }
  
  /**
   * The bar and the list are always shown one at a time.
   */
  private void showLoading(boolean loading) {
    if (loading) {
      this.loadingBar.setVisibility(View.VISIBLE);
      this.videoRv.setVisibility(View.GONE);
    } else {
      this.loadingBar.setVisibility(View.GONE);
      this.videoRv.setVisibility(View.VISIBLE);
    } 
  }
  
  /**
   * reload true queries MediaStore through LoadVideosTask. reload false reuses
   * AndroidUtils.playlist, which must be non-null here or the loop throws. Both paths run 500 ms
   * later on a Handler bound to the calling thread's looper, with the loading bar shown meanwhile.
   */
  private void loadVideos(final boolean reload) {
    showLoading(true);
    (new Handler()).postDelayed(new Runnable() {
          @Override
          public final void run() {
            if (reload) {
              VideoListFragment.this.new LoadVideosTask().execute(new String[0]);
            } else {
              VideoListFragment.this.videos = AndroidUtils.playlist;
              // folderMap keeps the first video seen per folder, and only its keys are used. For
              // folders A, B, A, the result is "all video" followed by A and B in HashMap
              // iteration order, which need not match the query order.
              HashMap<String, VideoItem> folderMap = new HashMap<String, VideoItem>();
              VideoListFragment.this.folders = new ArrayList<TrackState>();
              for (VideoItem videoItem : VideoListFragment.this.videos) {
                String folder = videoItem.folder;
                if (!folderMap.containsKey(folder))
                  folderMap.put(folder, videoItem); 
              } 
              ArrayList<VideoItem> folderVideos = new ArrayList<VideoItem>(folderMap.values());
              TrackState trackState = new TrackState();
              trackState.label = "all video";
              trackState.enabled = true;
              VideoListFragment.this.folders.add(trackState);
              for (VideoItem videoItem : folderVideos) {
                trackState = new TrackState();
                trackState.label = videoItem.folder;
                trackState.enabled = false;
                VideoListFragment.this.folders.add(trackState);
              } 
              // New adapters are built on each load, so selection or filter state held by the old
              // adapters is not carried over.
              VideoListFragment.this.folderAdapter = new FolderAdapter(VideoListFragment.this.context, VideoListFragment.this.folders, VideoListFragment.this.folderListener);
              VideoListFragment.this.videoAdapter = new VideoListAdapter(VideoListFragment.this.context, VideoListFragment.this.videos, VideoListFragment.this.viewMode, VideoListFragment.this.videoListener, VideoListFragment.this.hiddenState);
              VideoListFragment.this.videoRv.setAdapter(VideoListFragment.this.videoAdapter);
              VideoListFragment.this.folderRv.setAdapter(VideoListFragment.this.folderAdapter);
              VideoListFragment.this.showLoading(false);
            } 
          }
        }, 500L);
  }
  
  /**
   * Lets the host force a fresh MediaStore query. Without permission, nothing loads and the
   * request dialog is shown instead.
   */
  public final void refresh() {
    if (hasStoragePermission())
      loadVideos(true); 
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_video, container, false);
    this.folderRv = (RecyclerView)view.findViewById(R.id.hmenu_rv);
    this.videoRv = (RecyclerView)view.findViewById(R.id.video_rv);
    this.loadingBar = (ProgressBar)view.findViewById(R.id.loading_bar);
    this.videoRv.setNestedScrollingEnabled(false);
    this.folderRv.setNestedScrollingEnabled(false);
    // The DAO and both preference files are set up before the load below, because queryVideos and
    // hide depend on them.
    this.hiddenStore = new HiddenVideoDao(getActivity());
    this.statusPrefs = getActivity().getSharedPreferences("video_status_view", Context.MODE_PRIVATE);
    this.keyPrefs = getActivity().getSharedPreferences("video_key_hide", Context.MODE_PRIVATE);
    // Missing keys leave the defaults: a vertical list, a grid width of 0, and no hide pattern.
    if (this.statusPrefs.contains("status_key"))
      this.viewMode = this.statusPrefs.getInt("status_key", 0); 
    if (this.statusPrefs.contains("width_key"))
      this.gridWidth = this.statusPrefs.getInt("width_key", 0); 
    if (this.keyPrefs.contains("hide_key"))
      this.hideKey = this.keyPrefs.getString("hide_key", ""); 
    if (this.viewMode == 0) {
      this.videoRv.setLayoutManager(new LinearLayoutManager(getActivity()));
    } else {
      // Column count comes from AndroidUtils.columnCount with the stored grid width.
      this.videoRv.setLayoutManager(new GridLayoutManager(getActivity(), AndroidUtils.columnCount(getActivity(), this.gridWidth)));
    } 
    // 0 reuses the cached list when there is one, 1 forces a fresh query once
    if (hasStoragePermission())
      if (AndroidUtils.reloadDeviceList == 0) {
        // With reloadDeviceList 0, a null or empty cache forces a query and a filled cache is
        // reused. Any value other than 0 or 1 loads nothing here.
        if (AndroidUtils.playlist == null || AndroidUtils.playlist.size() == 0) {
          loadVideos(true);
        } else {
          loadVideos(false);
        } 
      } else if (AndroidUtils.reloadDeviceList == 1) {
        // Reset before loading, so the next view creation reuses the cache unless the flag is set
        // to 1 again.
        AndroidUtils.reloadDeviceList = 0;
        loadVideos(true);
      }  
    return view;
  }
  
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // grantResults can be empty when the request is interrupted.
    if (requestCode == PERMISSION_REQUEST_STORAGE) {
      // A grant queries MediaStore at once. A denial leaves the list empty with no message.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        loadVideos(true); 
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } 
  }
  
  @Override
  public final void onAttach(Context attachedContext) {
    super.onAttach(attachedContext);
    // Stored for toasts, dialogs, adapters and content queries, and used from this callback
    // onward.
    this.context = attachedContext;
  }
  
  public final void filterVideos(String query) {
    // Does nothing until the first adapter has been built by a load or a folder filter.
    if (this.videoAdapter != null)
      this.videoAdapter.getFilter().filter(query); 
  }
  
  @Override
  public final void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Only the grid (view mode 1) rebuilds on rotation. Landscape uses gridWidth minus 10;
    // portrait uses gridWidth.
    if (this.viewMode == VIEW_MODE_GRID)
      if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        showLoading(true);
        (new Handler()).postDelayed(new Runnable() {
              @Override
              public final void run() {
                VideoListFragment.this.videoRv.setLayoutManager(new GridLayoutManager(VideoListFragment.this.context, AndroidUtils.columnCount(VideoListFragment.this.context, VideoListFragment.this.gridWidth - 10)));
                // A new adapter over the current videos replaces the old one, so a folder subset
                // stays shown after rotation.
                VideoListFragment.this.videoAdapter = new VideoListAdapter(VideoListFragment.this.context, VideoListFragment.this.videos, VideoListFragment.this.viewMode, VideoListFragment.this.videoListener, VideoListFragment.this.hiddenState);
                VideoListFragment.this.videoRv.setAdapter(VideoListFragment.this.videoAdapter);
                VideoListFragment.this.showLoading(false);
              }
            }, 500L);
      } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        showLoading(true);
        (new Handler()).postDelayed(new Runnable() {
              @Override
              public final void run() {
                VideoListFragment.this.videoRv.setLayoutManager(new GridLayoutManager(VideoListFragment.this.context, AndroidUtils.columnCount(VideoListFragment.this.context, VideoListFragment.this.gridWidth)));
                VideoListFragment.this.videoAdapter = new VideoListAdapter(VideoListFragment.this.context, VideoListFragment.this.videos, VideoListFragment.this.viewMode, VideoListFragment.this.videoListener, VideoListFragment.this.hiddenState);
                VideoListFragment.this.videoRv.setAdapter(VideoListFragment.this.videoAdapter);
                VideoListFragment.this.showLoading(false);
              }
            }, 500L);
      }  
  }
  
  /**
   * Runs queryVideos off the main thread. onPostExecute, on the main thread, publishes the result
   * to AndroidUtils.playlist and videos and rebuilds both rows.
   */
  @SuppressLint({"StaticFieldLeak"})
  final class LoadVideosTask extends AsyncTask {
    private LoadVideosTask() {}
    
    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
    }
    
    private List<VideoItem> queryVideos() {
      ArrayList<VideoItem> allVideos = new ArrayList<VideoItem>();
      try {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // MediaStore column names, sorted by datetaken descending so the newest videos come first.
        String[] projection = { "_data", "bucket_display_name", "duration", "width", "height", "datetaken" };
        Cursor cursor = VideoListFragment.this.context.getContentResolver().query(uri, projection, null, null, "datetaken DESC");
        if (cursor != null) {
          while (cursor.moveToNext()) {
            String dateTaken = cursor.getString(cursor.getColumnIndexOrThrow("datetaken"));
            String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            String folder = cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
            String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
            String width = cursor.getString(cursor.getColumnIndexOrThrow("width"));
            String height = cursor.getString(cursor.getColumnIndexOrThrow("height"));
            VideoItem videoItem = new VideoItem();
            // Null columns get defaults: "" for the date, "Unknown" for the folder and "0" for the
            // duration. Width and height stay null when absent.
            if (dateTaken == null)
              dateTaken = ""; 
            videoItem.dateTaken = dateTaken;
            videoItem.path = path;
            if (folder == null)
              folder = "Unknown"; 
            videoItem.folder = folder;
            if (duration == null)
              duration = "0"; 
            videoItem.duration = duration;
            videoItem.width = width;
            videoItem.height = height;
            // fileName is the last segment of the _data path.
            videoItem.fileName = (new File(path)).getName();
            allVideos.add(videoItem);
          } 
          cursor.close();
        } 
      } catch (Exception exception) {
        // Any exception is printed, and the rows read before it are kept.
        exception.printStackTrace();
      } 
      // Hidden paths are dropped by exact string match against each video's path. The DAO is read
      // here, on the background thread.
      List<String> hiddenPaths = VideoListFragment.this.hiddenStore.getAll();
      ArrayList<VideoItem> visibleVideos = new ArrayList<VideoItem>();
      for (int i = 0; i < allVideos.size(); i++) {
        if (!hiddenPaths.contains(allVideos.get(i).path))
          visibleVideos.add(allVideos.get(i)); 
      } 
      return visibleVideos;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
      return queryVideos();
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      // Unchecked cast; doInBackground always returns the List built by queryVideos.
      List<VideoItem> list = (List<VideoItem>)result;
      super.onPostExecute(list);
      // An empty result shows "No data" and keeps the previous cache, list and adapters. The
      // loading bar is hidden either way.
      if (list == null || list.size() == 0) {
        Toast.makeText(VideoListFragment.this.context, "No data", Toast.LENGTH_SHORT).show();
      } else {
        // playlist and videos become the same object, and hide and delete rely on that identity.
        AndroidUtils.playlist = list;
        VideoListFragment.this.videos = list;
        HashMap<String, VideoItem> folderMap = new HashMap<String, VideoItem>();
        VideoListFragment.this.folders = new ArrayList<TrackState>();
        for (VideoItem videoItem : VideoListFragment.this.videos) {
          String folder = videoItem.folder;
          if (!folderMap.containsKey(folder))
            folderMap.put(folder, videoItem); 
        } 
        ArrayList<VideoItem> folderVideos = new ArrayList<VideoItem>(folderMap.values());
        TrackState trackState = new TrackState();
        trackState.label = "all video";
        trackState.enabled = true;
        VideoListFragment.this.folders.add(trackState);
        for (VideoItem videoItem : folderVideos) {
          trackState = new TrackState();
          trackState.label = videoItem.folder;
          trackState.enabled = false;
          VideoListFragment.this.folders.add(trackState);
        } 
        VideoListFragment.this.folderAdapter = new FolderAdapter(VideoListFragment.this.context, VideoListFragment.this.folders, VideoListFragment.this.folderListener);
        VideoListFragment.this.videoAdapter = new VideoListAdapter(VideoListFragment.this.context, VideoListFragment.this.videos, VideoListFragment.this.viewMode, VideoListFragment.this.videoListener, VideoListFragment.this.hiddenState);
        VideoListFragment.this.videoRv.setAdapter(VideoListFragment.this.videoAdapter);
        VideoListFragment.this.folderRv.setAdapter(VideoListFragment.this.folderAdapter);
      } 
      VideoListFragment.this.showLoading(false);
    }
  }
  
  /**
   * Filters AndroidUtils.playlist to one folder on a background thread and shows the matches as a
   * new list separate from the cache.
   */
  final class FilterVideosTask extends AsyncTask {
    private FilterVideosTask() {}
    
    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
      // The cast works because execute received the String[] itself as its varargs array. Only the
      // first element is read.
      String[] folders = (String[])params;
      ArrayList<VideoItem> matches = new ArrayList<VideoItem>();
      for (VideoItem videoItem : AndroidUtils.playlist) {
        // Case-insensitive comparison in the default locale, so "camera" matches a video whose
        // folder is "Camera".
        if (videoItem.folder.toLowerCase().equals(folders[0].toLowerCase()))
          matches.add(videoItem); 
      } 
      return matches;
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      List<VideoItem> list = (List<VideoItem>)result;
      super.onPostExecute(list);
      if (list == null || list.size() == 0) {
        // With no match, "No data" is shown and the previously shown list stays, then the loading
        // bar is hidden.
        Toast.makeText(VideoListFragment.this.context, "No data", Toast.LENGTH_SHORT).show();
      } else {
        VideoListFragment.this.videos = list;
        VideoListFragment.this.videoAdapter = new VideoListAdapter(VideoListFragment.this.context, VideoListFragment.this.videos, VideoListFragment.this.viewMode, VideoListFragment.this.videoListener, VideoListFragment.this.hiddenState);
        VideoListFragment.this.videoRv.setAdapter(VideoListFragment.this.videoAdapter);
      } 
      VideoListFragment.this.showLoading(false);
    }
  }
  
  /**
   * Implemented by the host and assigned to callback. The fragment forwards play, trim, share and
   * showDetail to it with their arguments unchanged.
   */
  public static interface VideoCallback {
    void play(String path);
    
    void trim(String path, int position);
    
    void share(String path);
    
    void showDetail(String path, String image, String duration, String resolution, String folder, int position);
  }
}
