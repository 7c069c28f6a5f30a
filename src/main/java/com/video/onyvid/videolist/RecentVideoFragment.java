/*
 * Shows recently played videos from the recent-video table, leaving out any path also stored in
 * the hidden table, as a list or a grid chosen from shared preferences. onCreateView binds the
 * views and wires a clear-all button that empties the table after confirmation. Once storage
 * permission is granted, it calls loadVideos, which shows the progress bar and, 500 ms later,
 * starts a background task that builds VideoItems from retriever metadata. A non-empty result
 * replaces videos, installs a new RecentVideoListAdapter and shows the clear-all button.
 * adapterListener forwards play, details and share to the host's RecentVideoActionListener and
 * deletes single recent entries itself.
 */
package com.video.onyvid.videolist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.adapter.RecentVideoListAdapter;
import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RecentVideoFragment extends androidx.fragment.app.Fragment
{
    /**
     * Assigned by the host; adapterListener calls it without a null check, so it must be set
     * before a video is tapped.
     */
    public RecentVideoActionListener listener;
    public RecentVideoListAdapter adapter;
    /**
     * Null until a load returns a non-empty list or clear-all runs; the rotation handlers pass it
     * to a new adapter as it is.
     */
    public List<VideoItem> videos;
    public SharedPreferences viewStatusPrefs;
    /**
     * 0 gives a single-column list and any other value a grid; only 1 triggers a relayout on
     * rotation.
     */
    public int viewStatus = 0;
    /**
     * Width setting handed to AndroidUtils.columnCount for the grid's column count; stays 0 when
     * the preference is absent.
     */
    public int columnWidth = 0;
    public Context context;
    private ProgressBar loadingBar;
    public RecyclerView videoList;

    /**
     * Source of the recent paths; clear-all and onDeleteRecent also delete rows directly through
     * its database field.
     */
    private RecentVideoDao recentDatabase;
    /**
     * Read only to filter hidden paths out of the recent list.
     */
    private HiddenVideoDao hideDatabase;
    /**
     * Made visible only when the last load found at least one video.
     */
    private LinearLayout clearAllButton;
    // request permission
    private static int REQUEST_STORAGE_PERMISSION = 2;
    private static int PERMISSION_REQUEST_OTHER = 1;

    /**
     * Raw AsyncTask, so the result travels as Object and is cast back to List<VideoItem> in
     * onPostExecute.
     */
    final class LoadRecentVideosTask extends AsyncTask
    {
        protected final void onPreExecute()
        {
            super.onPreExecute();
        }

        protected final Object doInBackground(Object params[])
        {
            List<VideoItem> videoList = new ArrayList<>();
            // Items keep the order returned by getRecentFiles().
            List<String> recentPaths = recentDatabase.getRecentFiles();
            List<String> hiddenPaths = hideDatabase.getAll();
            for (int i = 0; i < recentPaths.size(); i++) {
                File origin = new File(recentPaths.get(i));
                // Hidden paths are dropped by exact string match, so the same file stored under a
                // different path string still shows. List.contains scans linearly, so the cost
                // grows with the number of recent paths times the number of hidden paths.
                if (origin.exists() && !hiddenPaths.contains(recentPaths.get(i))) {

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
                        // Released only after all four values are read, since a released retriever
                        // cannot be queried.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    VideoItem v = new VideoItem();
                    // The raw date text becomes the title, or "" without one; the title
                    // comparators sort on it.
                    v.title = videoDate != null ? videoDate : "";
                    v.path = videoPath;
                    // Folder is the parent directory's name only, e.g. /sdcard/DCIM/Camera/v.mp4
                    // gives "Camera".
                    v.folder = origin.getParentFile().getName();
                    // "0" fills a missing duration so the field is never null.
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
         * Runs on the main thread. An empty result hides clear-all and keeps the previous videos
         * and adapter; a non-empty one replaces both.
         */
        protected final void onPostExecute(Object result)
        {
            List<VideoItem> videoList = (List<VideoItem>) result;
            super.onPostExecute(videoList);
            if (videoList != null && videoList.size() != 0) {
                clearAllButton.setVisibility(View.VISIBLE);
                videos = videoList;
                adapter = new RecentVideoListAdapter(context, videos, viewStatus, adapterListener);
                // The qualified name is required because the local videoList shadows the
                // RecyclerView field.
                RecentVideoFragment.this.videoList.setAdapter(adapter);
            } else {
                clearAllButton.setVisibility(View.GONE);
                Toast.makeText(context, "No data", Toast.LENGTH_SHORT).show();
            }
            // Cleared on both branches, so the progress bar is hidden whatever the result.
            setLoading(false);
        }
    }

    /**
     * Switches the progress bar and the list together; both views must already be bound by
     * onCreateView.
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
        View view = inflater.inflate(R.layout.fragment_recent_video, container, false);
        videoList = (RecyclerView) view.findViewById(R.id.video_rv);
        videoList.setNestedScrollingEnabled(false);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        clearAllButton = (LinearLayout) view.findViewById(R.id.btn_clear_all);
        // The same file and keys as HideVideoFragment, so both screens share the layout choice;
        // missing keys keep the defaults of 0.
        viewStatusPrefs = getActivity().getSharedPreferences("video_status_view", Context.MODE_PRIVATE);
        if (viewStatusPrefs.contains("status_key")) { viewStatus = viewStatusPrefs.getInt("status_key", 0); }
        if (viewStatusPrefs.contains("width_key")) { columnWidth = viewStatusPrefs.getInt("width_key", 0); }
        if (viewStatus == 0) {
            videoList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            videoList.setLayoutManager(new GridLayoutManager(getActivity(), AndroidUtils.columnCount(getActivity(), columnWidth)));
        }

        // Asks for confirmation before anything is deleted; only the positive button deletes.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.message_delete_file);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A null where clause deletes every row of tb_recent_video.
                            recentDatabase.database.delete("tb_recent_video", null, null);
                            // The screen is emptied by installing an empty list and adapter rather
                            // than reloading; clearAllButton stays visible until the next load.
                            videos = new ArrayList<>();
                            adapter = new RecentVideoListAdapter(view.getContext(), videos, viewStatus, adapterListener);
                            videoList.setAdapter(adapter);
                            Toast.makeText(view.getContext(), "Success", Toast.LENGTH_SHORT ).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(view.getContext(), "Failed", Toast.LENGTH_SHORT ).show();
                        }

                    }
                };
                builder.setPositiveButton(getString(android.R.string.yes), onClickListener);

                // Cancel has no listener, so it just closes the dialog.
                builder.setNegativeButton(getString(android.R.string.cancel), null);

                builder.show();

            }
        });


        // Both DAOs must exist before loadVideos, because the background task reads from both.
        recentDatabase = new RecentVideoDao(getActivity());
        hideDatabase = new HiddenVideoDao(getActivity());
        // Without permission, loading waits for the answer in onRequestPermissionsResult.
        if (checkStoragePermission()) {
            loadVideos();
        }
        return view;
    }

    /**
     * True below API 23 or when the permission is already granted; otherwise it requests it and
     * returns false. It reads the context field, so onAttach must come first.
     */
    public final boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // The fragment's requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult with code 2.
            requestPermissions(new String[]{permission}, REQUEST_STORAGE_PERMISSION);
            return false;
        }
        return true;
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first result matters because one permission was requested; a denial leaves
            // the list unloaded.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadVideos();
            }
            return;
        }
        // Other request codes go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the task, toasts, permission check and adapters.
        this.context = context;
    }

    /**
     * Does nothing before an adapter exists, that is, before the first non-empty load or
     * clear-all.
     */
    public final void filterVideos(String query) {
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * Shows progress at once and starts the task 500 ms later; new Handler() binds to the calling
     * thread's Looper, so call this on the main thread.
     */
    public final void loadVideos() {
        setLoading(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new task is created each time because an AsyncTask instance runs only once.
                new LoadRecentVideosTask().execute(new String[0]);
            }
        }, 500);

    }

    /**
     * Only grid mode (viewStatus 1) is re-laid out after 500 ms. Landscape passes columnWidth - 10
     * to columnCount (150 becomes 140) and portrait passes columnWidth itself; other orientations
     * are ignored.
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
                        adapter = new RecentVideoListAdapter(context, videos, viewStatus, adapterListener);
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
                        adapter = new RecentVideoListAdapter(context, videos, viewStatus, adapterListener);
                        videoList.setAdapter(adapter);
                        setLoading(false);
                    }
                }, 500);

            }
        }
    }

    /**
     * Play, details and share go to the host listener; removing a single recent entry is done
     * here.
     */
    public RecentVideoListAdapter.RecentVideoActionListener adapterListener = new RecentVideoListAdapter.RecentVideoActionListener() {
        @Override
        public void onPlay(String videoPath) {
            // Publishes the current list through the static AndroidUtils.videoItems before the
            // host is asked to play.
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
        public boolean onDeleteRecent(String videoPath) {
            try {
                recentDatabase.database.delete("tb_recent_video",
                    "file = ?",
                    new String[]{videoPath});

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
    };

    /**
     * Host callbacks that receive the play, detail and share requests forwarded by
     * adapterListener.
     */
    public interface RecentVideoActionListener {
        void onVideoClick(String videoPath);

        void onVideoSelected(String videoPath, String image, String duration, String resolution, String folder, int position);

        void onShare(String videoPath);
    }
}
