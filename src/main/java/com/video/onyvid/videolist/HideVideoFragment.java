/*
 * Shows the videos whose paths are stored in the hidden-video table, as a list or a grid chosen
 * from shared preferences. onCreateView binds the views and reads the layout settings. Once
 * storage permission is granted, either at once or later through onRequestPermissionsResult, it
 * calls loadVideos. loadVideos shows the progress bar and, 500 ms later, starts a background task
 * that turns each path still on disk into a VideoItem filled from retriever metadata. A non-empty
 * result replaces videos and installs a new VideoListAdapter2. adapterListener forwards play,
 * details and share to the host's HideVideoActionListener and handles unhide itself.
 */
package com.video.onyvid.videolist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.adapter.VideoListAdapter2;
import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class HideVideoFragment extends androidx.fragment.app.Fragment
{
    /**
     * Assigned by the host; adapterListener calls it without a null check, so it must be set
     * before the user taps a video.
     */
    public HideVideoActionListener listener;
    public VideoListAdapter2 adapter;
    /**
     * Null until the first load returns a non-empty list; the rotation handlers hand it to a new
     * adapter as it is.
     */
    public List<VideoItem> videos;
    public SharedPreferences viewStatusPrefs;
    /**
     * 0 selects a single-column LinearLayoutManager and any other value a grid; only 1 triggers a
     * relayout on rotation.
     */
    public int viewStatus = 0;
    /**
     * Width setting passed to AndroidUtils.columnCount to get the grid's column count; stays 0
     * when the preference is absent.
     */
    public int columnWidth = 0;
    public Context context;
    private SharedPreferences hidePrefs;
    private String hideKey = null;
    private ProgressBar loadingBar;
    public RecyclerView videoList;
    /**
     * Created in onCreateView; the load task reads hidden paths from it and unhide deletes rows
     * through its database field.
     */
    private HiddenVideoDao hideDatabase;
    // request permission
    private static int REQUEST_STORAGE_PERMISSION = 2;
    private static int PERMISSION_REQUEST_OTHER = 1;

    /**
     * Raw AsyncTask, so params and result travel as Object and onPostExecute casts the result back
     * to List<VideoItem>.
     */
    final class LoadHiddenVideosTask extends AsyncTask
    {
        protected final void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread and keeps the order returned by getAll(); each path is checked
         * on disk before any metadata is read.
         */
        protected final Object doInBackground(Object params[])
        {
            List<VideoItem> videoList = new ArrayList<>();
            List<String> hiddenPaths = hideDatabase.getAll();
            for (int i = 0; i < hiddenPaths.size(); i++) {
                File origin = new File(hiddenPaths.get(i));
                // A path whose file has been removed keeps its table row but is not listed.
                if (origin.exists()) {

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // A file the retriever cannot read is still listed, with no metadata.
                    try {
                        retriever.setDataSource(context, Uri.fromFile(origin));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    String videoPath = origin.getAbsolutePath();
                    String filename = origin.getName();
                    // extractMetadata returns null for a key the file lacks; duration and date get
                    // defaults below, while width and height may stay null.
                    String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String videoDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    try {
                        // Release comes only after all four values are read, since the retriever
                        // cannot be queried once released.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    VideoItem v = new VideoItem();
                    // The title is the raw date text, or "" when there is none; the title
                    // comparators sort on this string, so undated items compare as empty.
                    v.title = videoDate != null ? videoDate : "";
                    v.path = videoPath;
                    // Folder is the name of the direct parent directory:
                    // /storage/emulated/0/Movies/a.mp4 gives "Movies".
                    v.folder = origin.getParentFile().getName();
                    // "0" stands in for a missing duration so the field is never null.
                    v.duration = videoDuration != null ? videoDuration : "0";
                    v.width = videoWidth;
                    v.height = videoHeight;
                    v.fileName = filename;
                    videoList.add(v);
                }

            }

            return videoList;

        }

        /**
         * Runs on the main thread. An empty or null result keeps the previous videos and adapter
         * and only shows a toast; a non-empty one replaces both.
         */
        protected final void onPostExecute(Object result)
        {
            List<VideoItem> videoList = (List<VideoItem>) result;
            super.onPostExecute(videoList);
            if (videoList != null && videoList.size() != 0) {
                videos = videoList;
                adapter = new VideoListAdapter2(context, videos, viewStatus, adapterListener);
                // The qualified name is needed because the local videoList shadows the
                // RecyclerView field.
                HideVideoFragment.this.videoList.setAdapter(adapter);
            } else {
                Toast.makeText(context, "No data", Toast.LENGTH_SHORT).show();
            }
            // Loading is cleared on both branches, so the progress bar is hidden whatever the
            // result.
            setLoading(false);
        }

    }



    /**
     * Switches the progress bar and the list together so exactly one is visible; both views must
     * already be bound by onCreateView.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            loadingBar.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hide_video, container, false);
        videoList = (RecyclerView) view.findViewById(R.id.video_rv);
        videoList.setNestedScrollingEnabled(false);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        // The same preference file and keys are read by RecentVideoFragment, so both screens share
        // one layout choice.
        viewStatusPrefs = getActivity().getSharedPreferences("video_status_view", Context.MODE_PRIVATE);
        hidePrefs = getActivity().getSharedPreferences("video_key_hide", Context.MODE_PRIVATE);
        // The contains checks leave the field defaults of 0 and null in place when a key is
        // absent.
        if (viewStatusPrefs.contains("status_key")) { viewStatus = viewStatusPrefs.getInt("status_key", 0); }
        if (viewStatusPrefs.contains("width_key")) { columnWidth = viewStatusPrefs.getInt("width_key", 0); }
        if (hidePrefs.contains("hide_key")) { hideKey = hidePrefs.getString("hide_key", ""); }
        if (viewStatus == 0) {
            videoList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            videoList.setLayoutManager(new GridLayoutManager(getActivity(), AndroidUtils.columnCount(getActivity(), columnWidth)));
        }

        // The DAO must exist before loadVideos runs, because the background task reads from it.
        hideDatabase = new HiddenVideoDao(getActivity());
        // When permission is missing, the request is sent and loading waits for
        // onRequestPermissionsResult.
        if (checkStoragePermission()) {
            loadVideos();
        }
        return view;
    }

    /**
     * Returns true below API 23, where storage permission is granted at install, or when it is
     * already granted; otherwise it requests it and returns false. It uses the context field, so
     * onAttach must have run first.
     */
    public final boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // The fragment's own requestPermissions sends the answer back to this fragment's
            // onRequestPermissionsResult with code 2.
            requestPermissions(new String[]{permission}, REQUEST_STORAGE_PERMISSION);
            return false;
        }
        return true;
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first entry is checked because a single permission was requested; a denial
            // leaves the list unloaded with no retry here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadVideos();
            }
            return;
        }
        // Other request codes fall through to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the task, toasts, permission check and adapters, which all use it instead of
        // getActivity().
        this.context = context;
    }

    /**
     * Does nothing until an adapter exists, that is, before the first non-empty load.
     */
    public final void filterVideos(String query) {
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * The progress bar shows at once and the task starts 500 ms later; new Handler() binds to the
     * calling thread's Looper, so this must be called on a thread that has one, such as the main
     * thread.
     */
    public final void loadVideos() {
        setLoading(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fresh task is created on every call because an AsyncTask instance can run only
                // once.
                new LoadHiddenVideosTask().execute(new String[0]);
            }
        }, 500);

    }

    /**
     * Only grid mode (viewStatus 1) is re-laid out. Landscape passes columnWidth - 10 to
     * columnCount (150 becomes 140) and portrait passes columnWidth unchanged; other orientations
     * are ignored. Each branch rebuilds the adapter from videos after 500 ms.
     */
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (viewStatus == 1) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //land
                setLoading(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoList.setLayoutManager(new GridLayoutManager(context, AndroidUtils.columnCount(context, columnWidth - 10)));
                        adapter = new VideoListAdapter2(context, videos, viewStatus, adapterListener);
                        videoList.setAdapter(adapter);
                        setLoading(false);
                    }
                }, 500);
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                //port
                setLoading(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoList.setLayoutManager(new GridLayoutManager(context, AndroidUtils.columnCount(context, columnWidth)));
                        adapter = new VideoListAdapter2(context, videos, viewStatus, adapterListener);
                        videoList.setAdapter(adapter);
                        setLoading(false);
                    }
                }, 500);

            }
        }
    }

    /**
     * Play, details and share events go to the host listener; unhide is handled here against the
     * database.
     */
    public VideoListAdapter2.VideoActionListener adapterListener = new VideoListAdapter2.VideoActionListener() {
        @Override
        public void onPlay(String videoPath) {
            // Publishes the current list through the static AndroidUtils.videoItems before the
            // host is asked to play the path.
            AndroidUtils.videoItems = videos;
            listener.onVideoClick(videoPath);
        }

        @Override
        public void onShowDetails(String videoPath, String image, String duration, String resolution, String folder, int position) {
            listener.onVideoSelected(videoPath, image, duration, resolution, folder, position);
        }

        @Override
        public void onShare(String videoPath) {
            listener.onShare(videoPath);
        }

        @Override
        public boolean onUnhide(String videoPath) {
            // Flags the device list for reload, then deletes the path's row from tb_hide_video.
            // The local videos list and adapter are not changed here, and true is returned even
            // when no row matched.
            AndroidUtils.reloadDeviceList = 1;
            hideDatabase.database.delete("tb_hide_video", "file = ?", new String[]{videoPath});
            return true;
        }
    };

    /**
     * Host callbacks that receive the play, detail and share requests forwarded by
     * adapterListener.
     */
    public interface HideVideoActionListener {
        void onVideoClick(String videoPath);

        void onVideoSelected(String videoPath, String image, String duration, String resolution, String folder, int position);

        void onShare(String videoPath);
    }
}
