/*
 * Lists stored stream links from the tb_stream_video table in a RecyclerView, as a linear list or
 * a grid depending on saved preferences. onCreateView restores the view settings, checks storage
 * permission and calls loadVideos, which waits 500 ms and then runs LoadVideosTask to read all
 * rows off the main thread and install a fresh adapter. The add button inserts a typed http or
 * https link with a timestamp and reloads. Adapter callbacks rename or delete rows directly, or
 * forward open, share and detail actions to listener, which must be set before items are tapped.
 */
package com.video.onyvid.videolist;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.adapter.VideoListAdapter3;
import com.video.onyvid.database.StreamVideoDao;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class StreamVideoFragment extends Fragment {

    private static int PERMISSION_REQUEST_OTHER = 1;
    /**
     * Request code sent by checkStoragePermission and matched in onRequestPermissionsResult.
     */
    private static int REQUEST_STORAGE_PERMISSION = 2;
    /**
     * Set in onAttach; used for the permission check, toasts and every adapter built here.
     */
    public Context context;
    public RecyclerView videoList;
    private StreamVideoDao database;
    private ProgressBar progressBar;
    /**
     * Holds the last non-empty load result; a load that returns nothing leaves it unchanged.
     */
    public List<VideoItem> videos;
    /**
     * 0 selects a linear list and any other value a grid; restored from the "status_key"
     * preference.
     */
    public int viewMode = 0;
    /**
     * Restored from "width_key" and passed to AndroidUtils.columnCount to get the grid's span
     * count.
     */
    public int columnWidth = 0;
    private LinearLayout addButton;
    public StreamActionListener listener;
    public VideoListAdapter3 adapter;
    public SharedPreferences prefs;

    /**
     * Every adapter built in this fragment gets this same callback, so rebuilding the adapter
     * keeps its behavior.
     */
    public VideoListAdapter3.VideoActionListener adapterCallback = new VideoListAdapter3.VideoActionListener() {
        @Override
        public void openVideo(String path) {
            // Publishes the current list to AndroidUtils before delegating, so the opener sees the
            // same items shown here.
            AndroidUtils.videoItems = videos;
            listener.onItemClick(path);
        }

        @Override
        public void shareVideo(String file) {
            listener.onItemShare(file);
        }

        @Override
        public void showDetail(String path, String date) {
            listener.onItemDetails(path, date);
        }

        @Override
        public boolean confirmRename(String path, String name) {
            try {
                if (!AndroidUtils.isNullOrEmpty(name)) {
                    if (name.contains("https://") || name.contains("http://")) {
                        if (name.contains(".")) {
                            ContentValues cv = new ContentValues();
                            cv.put("file", name);
                            database.database.update("tb_stream_video", cv, "file = ?", new String[]{String.valueOf(path)});
                            return true;
                        }
                    }
                }
                // Any failed check falls through to this toast and then returns false.
                Toast.makeText(context, "Link not support", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean confirmDelete(String path) {
            try {
                // Deletes every row whose file equals path; success means no exception, not that a
                // row existed.
                database.database.delete("tb_stream_video", "file = ?", new String[]{String.valueOf(path)});
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_stream_video, container, false);
        videoList = root.findViewById(R.id.video_rv);
        addButton = root.findViewById(R.id.btn_add_new);
        videoList.setNestedScrollingEnabled(false);
        progressBar = root.findViewById(R.id.loading_bar);

        // The contains checks keep the defaults of 0 when a key has never been saved.
        prefs = getActivity().getSharedPreferences("video_status_view", Context.MODE_PRIVATE);
        if (prefs.contains("status_key")) {
            viewMode = prefs.getInt("status_key", 0);
        }
        if (prefs.contains("width_key")) {
            columnWidth = prefs.getInt("width_key", 0);
        }
        if (viewMode == 0) {
            videoList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            // The stored width goes through columnCount before being passed as the grid argument.
            videoList.setLayoutManager(new GridLayoutManager(getActivity(), AndroidUtils.columnCount(getActivity(), columnWidth)));
        }

        // Must exist before loadVideos, since LoadVideosTask reads from it.
        database = new StreamVideoDao(getActivity());
        // Without permission a request is sent and the first load happens in
        // onRequestPermissionsResult instead.
        if (checkStoragePermission()) {
            loadVideos();
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.message_title_stream);
                builder.setMessage(R.string.message_subtitle_stream);
                final EditText input = new EditText(v.getContext());
                input.setSingleLine();
                builder.setView(input);
                builder.setPositiveButton(v.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = input.getText().toString();
                        if (!AndroidUtils.isNullOrEmpty(path)) {
                            if (path.contains("https://") || path.contains("http://")) {
                                if (path.contains(".")) {
                                    path = path.replaceAll("\\s+", "");
                                    // Day-month-year with 24-hour time, formatted at the moment of
                                    // insertion.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                    ContentValues cv = new ContentValues();
                                    cv.put("file", path);
                                    cv.put("date", dateFormat.format(new Date()));
                                    database.database.insert("tb_stream_video", null, cv);

                                    // Reloads the whole table so the new row appears in the list.
                                    loadVideos();
                                    return;
                                }
                            }
                            Toast.makeText(v.getContext(), "Link not support", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(v.getContext(), "Link not support", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(v.getContext().getString(android.R.string.cancel), null);
                builder.show();
            }
        });

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled here; loading starts only if the first result was
        // granted, and other codes go to the superclass.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadVideos();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Does nothing until the first successful load has created an adapter.
     */
    public void filterVideos(String text) {
        if (adapter != null) {
            adapter.getFilter().filter(text);
        }
    }

    public boolean checkStoragePermission() {
        // Below API 23 runtime permissions do not apply, so the permission is treated as granted.
        int permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only grid mode rebuilds on rotation; landscape uses the stored width minus 10 before
        // columnCount, portrait uses it as stored.
        if (viewMode == 1) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showLoading(true);
                // After 500 ms the layout manager and a new adapter are rebuilt from videos while
                // the progress bar hides the list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoList.setLayoutManager(new GridLayoutManager(context, AndroidUtils.columnCount(context, columnWidth - 10)));
                        adapter = new VideoListAdapter3(context, videos, viewMode, adapterCallback);
                        videoList.setAdapter(adapter);
                        showLoading(false);
                    }
                }, 500);

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                showLoading(true);
                // Same rebuild as the landscape branch but with the stored width unchanged.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoList.setLayoutManager(new GridLayoutManager(context, AndroidUtils.columnCount(context, columnWidth)));
                        adapter = new VideoListAdapter3(context, videos, viewMode, adapterCallback);
                        videoList.setAdapter(adapter);
                        showLoading(false);
                    }
                }, 500);
            }
        }
    }

    /**
     * Shows the progress bar at once; each call schedules its own task, so repeated calls load
     * repeatedly.
     */
    public void loadVideos() {
        showLoading(true);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                new LoadVideosTask().execute(new String[0]);
            }
        }, 500);
    }

    /**
     * Progress bar and list are never visible together.
     */
    private void showLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
        }
    }

    public interface StreamActionListener {
        void onItemClick(String path);

        void onItemShare(String path);

        void onItemDetails(String path, String date);
    }

    /**
     * Raw AsyncTask: doInBackground runs getAll on a worker thread and onPostExecute updates views
     * on the main thread.
     */
    final class LoadVideosTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return database.getAll();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unchecked cast of the getAll result returned from doInBackground.
            List<VideoItem> data = (List<VideoItem>) result;
            super.onPostExecute(data);
            // A null or empty result only shows a toast and keeps the previous list and adapter.
            if (data == null || data.size() == 0) {
                Toast.makeText(context, "No data", Toast.LENGTH_SHORT).show();
            } else {
                videos = data;

                // A new adapter is built with the current viewMode instead of updating the old
                // one.
                adapter = new VideoListAdapter3(context, videos, viewMode, adapterCallback);
                videoList.setAdapter(adapter);
            }
            // Runs on both branches so the loading state always ends.
            showLoading(false);
        }
    }


}
