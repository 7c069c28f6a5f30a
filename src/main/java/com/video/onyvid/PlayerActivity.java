/*
 * Plays one video file full screen and keeps a per-file history row holding start position,
 * auto-play flag and subtitle path, delay and font size. It also lets the user step through a
 * video list, load and tune subtitles, change scaling, save screenshots and hand playback to the
 * OverlayVideo service. onCreate reads the "file" extra, and loadVideo rebuilds currentVideo,
 * restoring its history row on that first load only. setupPlayer then creates the player once and
 * starts it at resumePosition. Next, previous and list picks save history, clear the subtitle and
 * call loadVideo, then run setupPlayer 500 ms later; when no in-memory list exists, an AsyncTask
 * first queries MediaStore and publishes the result in the static AndroidUtils.videoItems. State
 * is shared through fields such as currentVideo, historyEntries, subtitleLoaded and
 * resumePosition, and the activity registers itself with the ControlPanel through setOnMyControl.
 */
package com.video.onyvid;

import a.a.a.e;
import a.a.a.f;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.adapter.PlayerListAdapter;
import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.player.controls.ControlPanel;
import com.video.onyvid.player.controls.OnControlListener;
import com.video.onyvid.player.engine.DefaultPlayer;
import com.video.onyvid.player.lib.AbstractPlayer;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.player.lib.ScaleType;
import com.video.onyvid.player.lib.VideoView;
import com.video.onyvid.subtitle.SubtitleController;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The OnControlListener overrides are the control-panel actions. The lifecycle overrides pause
 * playback, reapply the system UI flags, and take playback back from the overlay service when it
 * is running.
 */
public class PlayerActivity extends Activity implements OnControlListener {
    private static String activityTag = "player_activity";

    /**
     * Request code passed to startActivityForResult when the overlay-permission screen is opened;
     * onActivityResult matches it to decide whether to move playback to the overlay.
     */
    static int overlayRequestCode = 3;
    /** Immersive full screen: content behind hidden status and navigation bars. */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    VideoView videoView;
    ControlPanel controlPanel;

    /**
     * Created lazily by setupPlayer and also stored in the PlayerManager singleton. restartPlayer
     * sets it to null so the next setupPlayer builds a new DefaultPlayer and SubtitleController.
     */
    private AbstractPlayer player;
    SubtitleController subtitleHandler;
    /**
     * True while subtitleHandler holds a loaded subtitle. Every path that switches video or
     * disables subtitles clears the handler first and then resets this flag.
     */
    boolean subtitleLoaded = false;
    /**
     * Rebuilt by each loadVideo call. Only path, fileName and the three subtitle fields are filled
     * in, and subtitlePath is never null because loadVideo sets it from history or to "".
     */
    VideoItem currentVideo;
    /**
     * Start position handed to player.setStartPosition. It is filled from history or from
     * savePosition, and resetPlaybackState sets it back to 0.
     */
    private long resumePosition = 0;
    /**
     * Persisted as startAutoPlay, 1 for true and 0 for false, in each history row.
     */
    private boolean autoPlay = true;
    /**
     * Keeps setupPlayer from attaching the control panel to the video view more than once;
     * restartPlayer clears it so the panel is attached again.
     */
    private boolean controlsAttached = false;
    /**
     * Subtitle text size in sp used for a video that has no history row to restore.
     */
    private int defaultFontSize = 20;
    private int subtitleStyle = 0;
    /**
     * Position of the checked item in the scale menu, from 0 to 5. It is set back to 0 whenever
     * another video is loaded or the player is restarted, so the menu then shows "Default"
     * checked.
     */
    int scaleMode = 0;
    private String pendingSubtitle = "";

    /**
     * Order used by next, previous and the list dialog. loadVideo takes the same list object as
     * AndroidUtils.videoItems when that is non-empty, otherwise an empty list, which routes next
     * and previous through the MediaStore loaders.
     */
    private List<VideoItem> videoList;
    /**
     * Rows returned by findByFile for the current path. Only the first one is ever restored or
     * deleted.
     */
    private List<TrackInfo> historyEntries;
    /**
     * Opened in onCreate; its helper is closed on back press and on exit to the overlay.
     */
    private RecentVideoDao historyDatabase;
    private Intent startIntent;
    /**
     * Targets the OverlayVideo service. It is created at the end of onCreate and carries the file
     * path and start position as extras.
     */
    private Intent overlayIntent;
    /**
     * Holds only the dialog from the latest showLoading(true) call, which is the one
     * showLoading(false) dismisses.
     */
    private Dialog loadingDialog;

    /**
     * Linear search on exact path equality that returns -1 when the path is absent. Callers rely
     * on that value: next computes -1 + 1 = 0 and starts from the first item, and previous sees -1
     * > 0 as false and goes to the last item.
     */
    private int indexOfVideo(String path) {
        for (int i = 0; i < videoList.size(); i++) {
            if (path.equals(videoList.get(i).path)) return i;
        }
        return -1;
    }

    /**
     * Formats a millisecond value as hours, minutes, seconds and milliseconds, with the separator
     * before the milliseconds chosen from the current subtitle path: "." when it contains "vtt",
     * "," when it contains "srt", none otherwise. For example, 3723004 ms with an srt path gives
     * 01:02:03,004, and 1500 ms with neither extension gives 00:00:01500. The method is static but
     * takes the activity so it can read currentVideo.subtitlePath.
     */
    private static String formatSubtitleTime(PlayerActivity self, long ms) {
        String separator = "";
        if (self.currentVideo.subtitlePath.contains("vtt")) {
            separator = ".";
        } else if (self.currentVideo.subtitlePath.contains("srt")) {
            separator = ",";
        }
        // The fields show the absolute value; callers strip every "-" and prefix a single one
        // for a negative input.
        ms = Math.abs(ms);
        // Minutes and seconds are reduced modulo 60 and milliseconds modulo 1000, while hours are
        // not wrapped, so 100 hours prints as three digits. toMillis on a millisecond value
        // returns it unchanged.
        return String.format("%02d:%02d:%02d" + separator + "%03d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1),
                TimeUnit.MILLISECONDS.toMillis(ms) % TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * onCreate passes restoreHistory true, and every navigation path passes false, so a video
     * reached by next, previous or the list starts at position 0 with no subtitle even if it has a
     * history row. When the file does not exist locally, for example a stream address, the whole
     * path string becomes the displayed name.
     */
    final void loadVideo(String path, boolean restoreHistory) {
        String name = new File(path).exists() ? new File(path).getName() : path;

        // videoList is reset on every call and then points at the shared AndroidUtils.videoItems
        // list itself when that list has items, so the loaders must publish their results there to
        // keep them across later loads.
        videoList = new ArrayList<>();
        if (AndroidUtils.videoItems != null && AndroidUtils.videoItems.size() != 0) {
            videoList = AndroidUtils.videoItems;
        }

        currentVideo = new VideoItem();
        currentVideo.path = path;
        currentVideo.fileName = name;

        // Read even when history is not restored, so a later saveHistory or reloadVideo deletes
        // this file's existing row before inserting the new one instead of adding a duplicate.
        historyEntries = historyDatabase.findByFile(path);

        // Restores the first stored row and returns early, skipping resetPlaybackState so the
        // stored start position and auto-play value survive. With restoreHistory true but no row,
        // the defaults below apply.
        if (restoreHistory && historyEntries.size() != 0) {
            TrackInfo entry = historyEntries.get(0);
            currentVideo.subtitleFontSize = entry.subtitleFontSize;
            currentVideo.subtitlePath = entry.subtitlePath;
            currentVideo.subtitleDelay = entry.subtitleDelay;
            autoPlay = entry.startAutoPlay == 1;
            resumePosition = entry.startPosition;
            return;
        }

        currentVideo.subtitleDelay = 0;
        currentVideo.subtitlePath = "";
        currentVideo.subtitleFontSize = defaultFontSize;
        resetPlaybackState();
    }

    /**
     * Moves to the item after the current path in videoList, wrapping to the first. saveStateFirst
     * is false only when called from reloadVideo, which has already written this file's row. With
     * an empty list, the loading dialog is shown and NextVideoLoader runs after 500 ms to fill the
     * list from MediaStore.
     */
    private void playNext(boolean saveStateFirst) {
        scaleMode = 0;
        if (videoList != null && videoList.size() != 0) {
            int index = indexOfVideo(currentVideo.path);
            if (saveStateFirst) {
                saveHistory();
            }
            // The subtitle is cleared while currentVideo still describes the old video, since
            // loadVideo replaces currentVideo and resets its subtitle fields.
            if (subtitleLoaded) {
                subtitleHandler.clear();
                videoView.getSubtitle().setText("");
                subtitleLoaded = false;
            }
            int nextIndex = index + 1;
            // Example with three videos: the current index 2 gives nextIndex 3, which is not below
            // 3, so the first video's path is used.
            String nextPath = nextIndex < videoList.size()
                    ? videoList.get(nextIndex).path : videoList.get(0).path;
            loadVideo(nextPath, false);
            // The title update and setupPlayer run 500 ms later through a Handler created here on
            // the main thread, so they read the currentVideo built by loadVideo.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    controlPanel.setTitle(currentVideo.fileName);
                    setupPlayer();
                }
            }, 500);
        } else {
            showLoading(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    new NextVideoLoader(saveStateFirst).execute(new String[0]);
                }
            }, 500);
        }
    }

    /**
     * true builds and shows a new non-cancelable dialog with the loading layout each time. false
     * dismisses the latest one if any exists; earlier dialogs are no longer referenced.
     */
    private void showLoading(boolean show) {
        if (show) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setView(getLayoutInflater().inflate(R.layout.loading, null));
            loadingDialog = builder.create();
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * On the first call, the player is created, published in PlayerManager, and given a
     * SubtitleController bound to the video view's subtitle text. Later calls reuse both and only
     * set up the new path. The order matters: the start position must be given to the player
     * before start, and the subtitle is loaded only when currentVideo has a non-empty
     * subtitlePath, which also sets subtitleLoaded.
     */
    final void setupPlayer() {
        if (player == null) {
            player = new DefaultPlayer();
            PlayerManager.getInstance().player = player;
            subtitleHandler = new SubtitleController(this, videoView.getSubtitle(), player);
        }
        videoView.setUp(currentVideo.path);
        if (!controlsAttached) {
            videoView.setControlPanel(controlPanel);
            controlsAttached = true;
        }
        player.setStartPosition(resumePosition);
        videoView.start();
        // Font size is applied on every setup, because each loadVideo call brings either a
        // restored size or defaultFontSize.
        videoView.getSubtitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, currentVideo.subtitleFontSize);
        if (!currentVideo.subtitlePath.equals("")) {
            subtitleHandler.load(currentVideo.subtitlePath, currentVideo.subtitleDelay);
            subtitleLoaded = true;
        }
    }

    private void resetPlaybackState() {
        autoPlay = true;
        resumePosition = 0;
    }

    /**
     * Without a player the last resumePosition is kept unchanged.
     */
    private void savePosition() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
        }
    }

    /**
     * The path and current position go into the service intent before startService, so the overlay
     * resumes where this screen stopped. History is saved before the database helper is closed
     * because saveHistory writes through it. The player must already exist, since its position is
     * read here.
     */
    private void exitToOverlay() {
        overlayIntent.putExtra("file", currentVideo.path);
        overlayIntent.putExtra("start_position", player.getCurrentPosition());
        startService(overlayIntent);
        saveHistory();
        historyDatabase.helper.close();
        if (subtitleLoaded) {
            subtitleHandler.clear();
            subtitleLoaded = false;
        }
        finish();
        moveTaskToBack(true);
    }

    /**
     * Writes one history row per file. The position is captured first, the first row read for this
     * path at load time is deleted, and a new row is inserted with the current subtitle settings.
     * When more than 100 rows exist after the insert, deleteOldest runs once.
     */
    final void saveHistory() {
        savePosition();

        TrackInfo entry = new TrackInfo();
        entry.path = currentVideo.path;
        entry.subtitlePath = currentVideo.subtitlePath;
        entry.startPosition = resumePosition;
        entry.startAutoPlay = autoPlay ? 1 : 0;
        entry.subtitleDelay = currentVideo.subtitleDelay;
        entry.subtitleFontSize = currentVideo.subtitleFontSize;

        // Only the first row read for this path is deleted, matching the single row loadVideo
        // restores from.
        if (historyEntries.size() != 0) {
            historyDatabase.deleteById(historyEntries.get(0).id);
        }

        historyDatabase.insert(entry);
        if (historyDatabase.countVideos() > 100) {
            historyDatabase.deleteOldest();
        }
    }

    /**
     * Only portrait and landscape are handled; any other orientation value leaves the screen as it
     * is. onWindowFocusChanged applies the same flags again when focus returns.
     */
    @Override
    public final void toggleOrientation() {
        // Each branch switches to the other orientation and sets matching system UI flags.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // The immersive flags are set only on API 19 and above. Older devices switch to
                // landscape with the flags unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // immersive full-screen flags
                    getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Routes the panel's back action through onBackPressed, so it saves history and closes the
     * screen exactly as the system back key does.
     */
    @Override
    public final void goBack() {
        onBackPressed();
    }

    /**
     * The toast appears at once; the capture and the file write run in ScreenshotTask off the main
     * thread, and a second toast reports the result.
     */
    @Override
    public final void takeScreenshot() {
        Toast.makeText(this, "Take Screenshot", Toast.LENGTH_SHORT).show();
        new ScreenshotTask().execute(new String[0]);
    }

    /**
     * Rebuilds the player for the current video from position 0. The PlayerManager context is
     * cleared and player set to null so setupPlayer creates a new DefaultPlayer and
     * SubtitleController. controlsAttached is cleared so the panel is attached to the view again.
     * If subtitlePath is non-empty, setupPlayer reloads the subtitle and sets subtitleLoaded
     * again.
     */
    @Override
    public final void restartPlayer() {
        scaleMode = 0;
        resetPlaybackState();
        PlayerManager.getInstance().setContext(null);
        if (subtitleLoaded) {
            subtitleHandler.clear();
        }
        player = null;
        controlsAttached = false;
        setupPlayer();
    }

    /**
     * Writes this file's row with start position 0 and auto-play on, using the same fields as
     * saveHistory but without reading the player position. It then moves to the next video with
     * playNext(false), so that step does not overwrite the row just written.
     */
    @Override
    public final void reloadVideo() {
        resetPlaybackState();

        TrackInfo entry = new TrackInfo();
        entry.path = currentVideo.path;
        entry.subtitlePath = currentVideo.subtitlePath;
        entry.startPosition = resumePosition;
        entry.startAutoPlay = autoPlay ? 1 : 0;
        entry.subtitleDelay = currentVideo.subtitleDelay;
        entry.subtitleFontSize = currentVideo.subtitleFontSize;

        if (historyEntries.size() != 0) {
            historyDatabase.deleteById(historyEntries.get(0).id);
        }

        historyDatabase.insert(entry);
        // Re-read so that a later saveHistory on this file, when there is no next video, replaces
        // the row just written instead of adding a second one.
        historyEntries = historyDatabase.findByFile(currentVideo.path);
        if (historyDatabase.countVideos() > 100) {
            historyDatabase.deleteOldest();
        }
        playNext(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay-permission screen gives no useful result code, so permission is checked
        // again. Only API 23 and above reach this path, and playback moves to the overlay only
        // when permission was granted; otherwise the player stays here.
        if (requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                exitToOverlay();
            }
        }
    }

    /**
     * The six items have ids 0 to 5: local file, link, resync, font size, font color and disable.
     * The id is the value the click listener switches on.
     */
    @Override
    public void onAddSubtitle(View button) {
        PopupMenu popup = new PopupMenu(this, button);
        Menu menu = popup.getMenu();
        menu.add(0, 0, 0, R.string.popup_subtitle_from_local);
        menu.add(0, 1, 0, R.string.popup_subtitle_from_link);
        menu.add(0, 2, 0, R.string.popup_subtitle_resync);
        menu.add(0, 3, 0, R.string.popup_subtitle_font_size);
        menu.add(0, 4, 0, R.string.popup_subtitle_font_color);
        menu.add(0, 5, 0, R.string.popup_subtitle_disable);

        // Items were added in id order with the same order value, so positions 2 to 5 are the
        // resync, size, color and disable items. Those need a loaded subtitle and are disabled
        // without one.
        if (!subtitleLoaded) {
            menu.getItem(2).setEnabled(false);
            menu.getItem(3).setEnabled(false);
            menu.getItem(4).setEnabled(false);
            menu.getItem(5).setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0: {
                        // A file chooser is built with a list of subtitle file extensions. The
                        // callback assigned below receives the selected path.
                        com.obsez.android.lib.filechooser.ChooserDialog chooser =
                                new com.obsez.android.lib.filechooser.ChooserDialog(PlayerActivity.this)
                                        .a("srt", "vtt", "ass", "ssa",
                                                "ttml", "dfxp", "scc", "stl");
                        chooser.i = new com.obsez.android.lib.filechooser.ChooserDialog.e() {
                            @Override
                            public final void a(String path) {
                                // The delay is reset before loading, so the new file is not
                                // shifted by the previous subtitle's offset. The path is recorded
                                // so saveHistory stores it.
                                currentVideo.subtitleDelay = 0;
                                subtitleHandler.load(path, currentVideo.subtitleDelay);
                                currentVideo.subtitlePath = path;
                                subtitleLoaded = true;
                            }
                        };
                        chooser.j = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            }
                        };
                        chooser.a().b();
                        return true;
                    }
                    // Link entry: the text is accepted only when it contains ".srt" or ".vtt"
                    // anywhere. The trimmed text is then both loaded and saved as subtitlePath.
                    // Any other text, and Cancel, change nothing.
                    case 1: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                PlayerActivity.this, R.style.AlertDialogCustom);
                        final EditText input = new EditText(PlayerActivity.this);
                        input.setSingleLine();
                        input.setTextColor(Color.WHITE);
                        builder.setMessage(R.string.message_popup_subtitle_from_link);
                        builder.setTitle(R.string.popup_subtitle_from_link);
                        builder.setView(input);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (input != null && (input.getText().toString().contains(".srt")
                                        || input.getText().toString().contains(".vtt"))) {
                                    currentVideo.subtitleDelay = 0;
                                    subtitleHandler.load(input.getText().toString().trim(),
                                            currentVideo.subtitleDelay);
                                    currentVideo.subtitlePath = input.getText().toString().trim();
                                    subtitleLoaded = true;
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            }
                        });
                        Dialog subtitleDialog = builder.create();
                        subtitleDialog.show();
                        subtitleDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.parseColor("#3E000000")));
                        return true;
                    }
                    // Resync dialog: the text field holds the delay in milliseconds as an integer,
                    // the preview shows it in subtitle time format, and minus and plus shift it by
                    // 500. Only Ok reloads the subtitle with the new delay; Cancel leaves
                    // currentVideo.subtitleDelay as it was.
                    case 2: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                PlayerActivity.this, R.style.AlertDialogCustom);
                        builder.setTitle(R.string.popup_subtitle_resync);
                        builder.setMessage(R.string.message_popup_subtitle_resync);
                        View resyncView = getLayoutInflater().inflate(R.layout.resync_subtitle, null);
                        AppCompatImageButton minus = (AppCompatImageButton) resyncView.findViewById(R.id.btn_min_resync);
                        AppCompatImageButton plus = (AppCompatImageButton) resyncView.findViewById(R.id.btn_plus_resync);
                        final EditText resyncInput = (EditText) resyncView.findViewById(R.id.txt_resync_subtitle);
                        final TextView preview = (TextView) resyncView.findViewById(R.id.txt_resync_parse);
                        // The field starts from the stored delay, so repeated resyncs adjust from
                        // the current offset rather than from zero.
                        resyncInput.setText(String.valueOf(currentVideo.subtitleDelay));
                        // For -1500 the formatted fields read 00:00:01,500, unsigned; removing all "-" and
                        // adding one in front shows -00:00:01,500.
                        preview.setText(resyncInput.getText().toString().contains("-")
                                ? "-" + formatSubtitleTime(PlayerActivity.this, currentVideo.subtitleDelay).replaceAll("-", "")
                                : formatSubtitleTime(PlayerActivity.this, currentVideo.subtitleDelay));
                        resyncInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The preview only refreshes when the user confirms the typed
                                // value with the IME "done" action.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (resyncInput.getText().toString().equals("")) {
                                        resyncInput.setText("0");
                                    }
                                    // A value that does not parse (a lone "-" or one past the int
                                    // range) leaves the preview as it is.
                                    try {
                                        if (resyncInput.getText().toString().contains("-")) {
                                            preview.setText("-" + formatSubtitleTime(PlayerActivity.this,
                                                    Integer.parseInt(resyncInput.getText().toString())).replaceAll("-", ""));
                                        } else {
                                            preview.setText(formatSubtitleTime(PlayerActivity.this,
                                                    Integer.parseInt(resyncInput.getText().toString())));
                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                return false;
                            }
                        });
                        minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if (resyncInput.getText().toString().equals("")) {
                                    resyncInput.setText("0");
                                }
                                // Each press shifts the delay by 500 ms; the value is applied to
                                // the subtitle only when Ok is pressed. A value that does not
                                // parse is left as it is.
                                int adjusted;
                                try {
                                    adjusted = Integer.parseInt(resyncInput.getText().toString()) - 500;
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                resyncInput.setText(String.valueOf(adjusted));
                                // The sign is read from the text just written, which is the
                                // adjusted value, so for -200 the field shows "-200" and the
                                // preview shows a leading minus.
                                if (resyncInput.getText().toString().contains("-")) {
                                    preview.setText("-" + formatSubtitleTime(PlayerActivity.this, adjusted).replaceAll("-", ""));
                                } else {
                                    preview.setText(formatSubtitleTime(PlayerActivity.this, adjusted));
                                }
                            }
                        });
                        // Mirror of the minus button. Example: "-200" plus 500 gives 300, which
                        // has no "-", so with an srt path the preview shows 00:00:00,300.
                        plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if (resyncInput.getText().toString().equals("")) {
                                    resyncInput.setText("0");
                                }
                                int adjusted;
                                try {
                                    adjusted = Integer.parseInt(resyncInput.getText().toString()) + 500;
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                resyncInput.setText(String.valueOf(adjusted));
                                if (resyncInput.getText().toString().contains("-")) {
                                    preview.setText("-" + formatSubtitleTime(PlayerActivity.this, adjusted).replaceAll("-", ""));
                                } else {
                                    preview.setText(formatSubtitleTime(PlayerActivity.this, adjusted));
                                }
                            }
                        });
                        builder.setView(resyncView);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (resyncInput.getText().toString().equals("")) {
                                    resyncInput.setText("0");
                                }
                                // The delay is taken from the text field, not from the preview,
                                // and the subtitle is reloaded with it; a value that does not
                                // parse keeps the delay it had.
                                try {
                                    currentVideo.subtitleDelay = Integer.parseInt(resyncInput.getText().toString());
                                } catch (NumberFormatException e) {
                                }
                                // The same subtitle path is reloaded, so the new delay takes
                                // effect without choosing the file again.
                                subtitleHandler.load(currentVideo.subtitlePath, currentVideo.subtitleDelay);
                                subtitleLoaded = true;
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        Dialog resyncDialog = builder.create();
                        resyncDialog.show();
                        resyncDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.parseColor("#3E000000")));
                        return true;
                    }
                    // Font size dialog: every change from the buttons or the bar goes straight to
                    // currentVideo.subtitleFontSize and the subtitle view, so there is no Ok step
                    // and Close keeps the last size.
                    case 3: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                PlayerActivity.this, R.style.AlertDialogCustom);
                        builder.setTitle(R.string.popup_subtitle_font_size);
                        builder.setMessage(R.string.message_popup_subtitle_font_resize);
                        View fontView = getLayoutInflater().inflate(R.layout.resize_font_subtitle, null);
                        AppCompatImageButton minus = (AppCompatImageButton) fontView.findViewById(R.id.btn_min_resize);
                        AppCompatImageButton plus = (AppCompatImageButton) fontView.findViewById(R.id.btn_plus_resize);
                        final AppCompatSeekBar seekBar = (AppCompatSeekBar) fontView.findViewById(R.id.seek_value);
                        final TextView sizeLabel = (TextView) fontView.findViewById(R.id.txt_resize_parse);
                        // The starting value is set before the change listener is attached, so
                        // opening the dialog does not trigger an update.
                        seekBar.setProgress(currentVideo.subtitleFontSize);
                        sizeLabel.setText(seekBar.getProgress() + "px");
                        minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // setProgress clamps to the bar's range, so minus at 0 keeps 0. It
                                // also fires onProgressChanged, which repeats the same three
                                // updates.
                                seekBar.setProgress(seekBar.getProgress() - 1);
                                sizeLabel.setText(seekBar.getProgress() + "px");
                                currentVideo.subtitleFontSize = seekBar.getProgress();
                                // The unit is scaled pixels, although the label shows "px".
                                videoView.getSubtitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, seekBar.getProgress());
                            }
                        });
                        plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                seekBar.setProgress(seekBar.getProgress() + 1);
                                sizeLabel.setText(seekBar.getProgress() + "px");
                                currentVideo.subtitleFontSize = seekBar.getProgress();
                                videoView.getSubtitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, seekBar.getProgress());
                            }
                        });
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                                sizeLabel.setText(progress + "px");
                                currentVideo.subtitleFontSize = progress;
                                videoView.getSubtitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, progress);
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seek) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seek) {
                            }
                        });
                        builder.setView(fontView);
                        builder.setNegativeButton("Close", null);
                        Dialog fontDialog = builder.create();
                        fontDialog.show();
                        fontDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.parseColor("#3E000000")));
                        return true;
                    }
                    // The chosen color goes only to the subtitle view. It is not stored in
                    // currentVideo, so history does not keep it and a newly loaded video keeps the
                    // view's current color.
                    case 4: {
                        final a.a.a.b colorPicker = new a.a.a.b(PlayerActivity.this);
                        // builds and shows the color picker dialog
                        colorPicker.show();
                        colorPicker.a_5 = new a.a.a.b.b_2() {
                            @Override
                            public final void a(int color) {
                                videoView.getSubtitle().setTextColor(color);
                            }
                        };
                        a.a.a.b.a_2 defaultListener = new a.a.a.b.a_2() {
                            @Override
                            public final void a() {
                                // The "Default" action sets the subtitle text back to white.
                                videoView.getSubtitle().setTextColor(Color.WHITE);
                                colorPicker.a();
                            }
                        };
                        // adds a "Default" button that resets the subtitle color
                        colorPicker.addListenerButton("Default", defaultListener);
                        return true;
                    }
                    // Clearing subtitlePath and subtitleDelay means the next saveHistory stores no
                    // subtitle for this file. When nothing is loaded, the item is disabled and
                    // this branch does nothing.
                    case 5:
                        if (subtitleLoaded) {
                            subtitleHandler.clear();
                            videoView.getSubtitle().setText("");
                            currentVideo.subtitlePath = "";
                            currentVideo.subtitleDelay = 0;
                            subtitleLoaded = false;
                        }
                        return true;
                }
                // Ids outside 0 to 5 are left unhandled.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed() {
        // A zero openedFromOtherApp means a plain exit that saves history; otherwise MainActivity is
        // reopened and the value is reset before closing. Both close the database and the
        // subtitle.
        if (AndroidUtils.openedFromOtherApp == 0) {
            // History is saved before the helper is closed, since saveHistory writes through the
            // DAO.
            saveHistory();
            historyDatabase.helper.close();
            if (subtitleLoaded) {
                subtitleHandler.clear();
                subtitleLoaded = false;
            }
        } else {
            historyDatabase.helper.close();
            if (subtitleLoaded) {
                subtitleHandler.clear();
                subtitleLoaded = false;
            }
            Intent homeIntent = new Intent(this, MainActivity.class);
            startActivity(homeIntent);
            AndroidUtils.openedFromOtherApp = 0;
        }
        // The default Activity back handling finishes this screen in both branches.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. historyDatabase must exist before loadVideo queries it,
        // loadVideo must fill currentVideo before the title is set, and the control panel must
        // exist before setupPlayer attaches it. The "file" extra must be present, because new
        // File(null) inside loadVideo throws.
        super.onCreate(savedInstanceState);
        // Full screen, and the screen is kept on while playing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The player always opens in landscape; toggleOrientation switches it afterwards.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        startIntent = getIntent();
        historyDatabase = new RecentVideoDao(this);
        loadVideo(startIntent.getStringExtra("file"), true);
        controlPanel = new ControlPanel(this);
        controlPanel.setOnMyControl(this);
        controlPanel.setTitle(currentVideo.fileName);
        controlPanel.bringToFront();
        setupPlayer();
        // overlayIntent is created last, after playback has started, and before any control action
        // can use it.
        overlayIntent = new Intent(this, OverlayVideo.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // PlayerManager receives this activity after the platform teardown, while restartPlayer
        // passes it null.
        PlayerManager.getInstance().setContext(this);
    }

    /**
     * Overflow menu. Ids 1 to 4 reuse the subtitle, scale, overlay and restart handlers, and id 0
     * shows the current list.
     */
    @Override
    public void onMoreVert(View anchor) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        menu.add(0, 0, 0, R.string.vert_list_video);
        menu.add(0, 1, 0, R.string.vert_sub);
        menu.add(0, 2, 0, R.string.vert_scale);
        menu.add(0, 3, 0, R.string.vert_in_background);
        menu.add(0, 4, 0, R.string.vert_refresh);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // With a list, a dialog shows it in a RecyclerView. With none,
                        // MainActivity is opened and this screen finishes.
                        if (videoList != null && videoList.size() != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    anchor.getContext(), R.style.AlertDialogCustom);
                            builder.setTitle("List video");
                            builder.setNegativeButton("Close", null);
                            View dialogView = getLayoutInflater().inflate(R.layout.list_video_player_dialog, null);
                            RecyclerView videoRecycler = (RecyclerView) dialogView.findViewById(R.id.video_rv);
                            builder.setView(dialogView);
                            Dialog listDialog = builder.create();
                            listDialog.show();
                            listDialog.getWindow().setBackgroundDrawable(
                                    new ColorDrawable(Color.parseColor("#3E000000")));
                            // A pick follows the same steps as next and previous: save history,
                            // clear the subtitle, load without history, and start 500 ms later.
                            // The dialog is captured here so it can be dismissed after the pick.
                            PlayerListAdapter.PlayerSelectListener listener =
                                    new PlayerListAdapter.PlayerSelectListener() {
                                        @Override
                                        public void onVideoSelected(VideoItem item) {
                                            scaleMode = 0;
                                            saveHistory();
                                            if (subtitleLoaded) {
                                                subtitleHandler.clear();
                                                videoView.getSubtitle().setText("");
                                                subtitleLoaded = false;
                                            }
                                            loadVideo(item.path, false);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    controlPanel.setTitle(currentVideo.fileName);
                                                    setupPlayer();
                                                }
                                            }, 500);
                                            listDialog.dismiss();
                                        }
                                    };
                            PlayerListAdapter listAdapter = new PlayerListAdapter(anchor.getContext(), videoList, listener);
                            videoRecycler.setAdapter(listAdapter);
                        } else {
                            Intent homeIntent = new Intent(PlayerActivity.this, MainActivity.class);
                            startActivity(homeIntent);
                            finish();
                        }
                        return true;
                    case 1:
                        onAddSubtitle(anchor);
                        return true;
                    case 2:
                        onScale(anchor);
                        return true;
                    case 3:
                        onOverlay(anchor);
                        return true;
                    // The "refresh" item rebuilds the player through restartPlayer.
                    case 4:
                        restartPlayer();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onNext(View button) {
        // History is always saved first; only reloadVideo skips the save.
        playNext(true);
    }

    @Override
    public void onOverlay(View button) {
        // From API 23 on, drawing over other apps needs a runtime-granted permission. Without it,
        // Ok opens the system screen for this package with overlayRequestCode, and
        // onActivityResult continues from there. Older versions go straight to the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this).setTitle(R.string.overlay_title)
                        .setMessage(R.string.overlay_message)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Intent permissionIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(permissionIntent, overlayRequestCode);
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            } else {
                exitToOverlay();
            }
        } else {
            exitToOverlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onStop. Up to API 23, playback pauses here. From API 24, where an activity
        // can be paused but still visible in multi-window mode, it pauses only in onStop. Each
        // version therefore pauses once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && player != null) {
            videoView.pause();
        }
    }

    /**
     * Moves to the item before the current path, wrapping to the last, and always saves history
     * first. Example with four videos: index 0 gives position 3, and index -1 for a path not in
     * the list also gives 3.
     */
    @Override
    public void onPrev(View button) {
        scaleMode = 0;
        if (videoList != null && videoList.size() != 0) {
            int index = indexOfVideo(currentVideo.path);
            saveHistory();
            if (subtitleLoaded) {
                subtitleHandler.clear();
                videoView.getSubtitle().setText("");
                subtitleLoaded = false;
            }
            String prevPath = index > 0
                    ? videoList.get(index - 1).path : videoList.get(videoList.size() - 1).path;
            loadVideo(prevPath, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    controlPanel.setTitle(currentVideo.fileName);
                    setupPlayer();
                }
            }, 500);
        } else {
            showLoading(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() { new PrevVideoLoader().execute(new String[0]); }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks through the running services for OverlayVideo by class name, to tell whether the
        // user came back from the overlay player.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean overlayRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OverlayVideo.class.getName().equals(service.service.getClassName())) {
                overlayRunning = true;
                break;
            }
        }
        // coming back from the overlay player: stop it and continue playback here
        if (overlayRunning) {
            stopService(overlayIntent);
            // Playback restarts here one second after the overlay service is told to stop.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    videoView.start();
                }
            }, 1000);
        }
    }

    /**
     * The six items map ids 0 to 5 to ScaleType values in a single-choice group. scaleMode marks
     * the current choice, so it must stay within 0 to 5 for getItem. A pick stores its id and
     * applies the scale through PlayerManager.
     */
    @Override
    public void onScale(View button) {
        PopupMenu popup = new PopupMenu(this, button);
        Menu menu = popup.getMenu();
        menu.add(0, 0, 0, "Default");
        menu.add(0, 1, 0, "Original");
        menu.add(0, 2, 0, "Scale 16:9");
        menu.add(0, 3, 0, "Scale 4:3");
        menu.add(0, 4, 0, "Scale Full");
        menu.add(0, 5, 0, "Center Crop");
        menu.setGroupCheckable(0, true, true);
        menu.getItem(scaleMode).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                ScaleType scale;
                switch (item.getItemId()) {
                    case 0:
                        scaleMode = item.getItemId();
                        menu.getItem(item.getItemId()).setChecked(true);
                        scale = ScaleType.DEFAULT;
                        break;
                    case 1:
                        scaleMode = item.getItemId();
                        menu.getItem(item.getItemId()).setChecked(true);
                        scale = ScaleType.SCALE_ORIGINAL;
                        break;
                    case 2:
                        scaleMode = item.getItemId();
                        menu.getItem(item.getItemId()).setChecked(true);
                        scale = ScaleType.SCALE_16_9;
                        break;
                    case 3:
                        scaleMode = item.getItemId();
                        menu.getItem(item.getItemId()).setChecked(true);
                        scale = ScaleType.SCALE_4_3;
                        break;
                    case 4:
                        scaleMode = item.getItemId();
                        menu.getItem(item.getItemId()).setChecked(true);
                        scale = ScaleType.SCALE_MATCH_PARENT;
                        break;
                    case 5:
                        scaleMode = item.getItemId();
                        menu.getItem(item.getItemId()).setChecked(true);
                        scale = ScaleType.SCALE_CENTER_CROP;
                        break;
                    default:
                        return false;
                }
                PlayerManager.getInstance().setScaleType(scale);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Covers API 24 and above; see onPause for the other half of the split.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && player != null) {
            videoView.pause();
        }
    }

    /**
     * On gaining focus, when the panel's usingTime flag is off, it is turned on and
     * autoHideControls is called once. The system UI flags are then applied again to match the
     * orientation. Losing focus turns the flag off.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (controlPanel != null && !controlPanel.usingTime) {
                controlPanel.setUsingTime(true);
                controlPanel.autoHideControls();
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Below API 19 the immersive flags are not set, so landscape keeps the flags it
                // had.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    return;
                }
                getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } else {
            if (controlPanel != null) {
                controlPanel.setUsingTime(false);
            }
        }
    }

    /**
     * Runs when previous is pressed with no list. It queries MediaStore in the background, then on
     * the main thread publishes the list and moves to the item before the current path.
     * showLoading(false) runs whether or not a list was found.
     */
    final class PrevVideoLoader extends AsyncTask {
        private PrevVideoLoader() {
        }

        /**
         * Reads every external video, newest first by datetaken, taking all columns as strings. A
         * null date becomes "", a null bucket "Unknown" and a null duration "0". An exception is
         * logged and the rows read so far are kept. Paths listed by HiddenVideoDao are then
         * removed by exact match, and that DAO's helper is closed before returning.
         */
        private List<VideoItem> queryVideos() {
            List<VideoItem> videoItemList = new ArrayList<>();
            try {
                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {"_data", "bucket_display_name", "duration", "width", "height", "datetaken"};
                Cursor cursor = PlayerActivity.this.getContentResolver()
                        .query(videoUri, projection, null, null, "datetaken DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String dateTaken = cursor.getString(cursor.getColumnIndexOrThrow("datetaken"));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        String bucket = cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                        String width = cursor.getString(cursor.getColumnIndexOrThrow("width"));
                        String height = cursor.getString(cursor.getColumnIndexOrThrow("height"));
                        VideoItem video = new VideoItem();
                        video.dateTaken = dateTaken != null ? dateTaken : "";
                        video.path = path;
                        video.folder = bucket != null ? bucket : "Unknown";
                        video.duration = duration != null ? duration : "0";
                        video.width = width;
                        video.height = height;
                        video.fileName = new File(path).getName();
                        videoItemList.add(video);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            HiddenVideoDao hiddenHelper = new HiddenVideoDao(PlayerActivity.this);
            List<String> hiddenPaths = hiddenHelper.getAll();
            List<VideoItem> filtered = new ArrayList<>();
            for (int i = 0; i < videoItemList.size(); i++) {
                if (!hiddenPaths.contains(videoItemList.get(i).path)) {
                    filtered.add(videoItemList.get(i));
                }
            }
            hiddenHelper.helper.close();
            return filtered;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return queryVideos();
        }

        @Override
        protected final void onPostExecute(Object result) {
            List<VideoItem> list = (List<VideoItem>) result;
            super.onPostExecute(list);
            // queryVideos never returns null. An empty list has no previous video, so the current
            // one keeps playing.
            if (list != null && list.size() != 0) {
                // The list is also stored in AndroidUtils.videoItems because loadVideo reassigns
                // videoList from it. Without this, the next load would find an empty list again.
                AndroidUtils.videoItems = list;
                videoList = list;
                int index = indexOfVideo(currentVideo.path);
                // History is saved before loadVideo replaces currentVideo. When the current path
                // is missing from the fresh list, index is -1 and the last item is chosen.
                saveHistory();
                if (subtitleLoaded) {
                    subtitleHandler.clear();
                    videoView.getSubtitle().setText("");
                    subtitleLoaded = false;
                }
                VideoItem target = index > 0
                        ? videoList.get(index - 1) : videoList.get(videoList.size() - 1);
                loadVideo(target.path, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        controlPanel.setTitle(currentVideo.fileName);
                        setupPlayer();
                    }
                }, 500);
            }
            showLoading(false);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Saves the current video frame as a PNG in the background and reports the saved path, or
     * failure, in a toast.
     */
    final class ScreenshotTask extends AsyncTask {
        private ScreenshotTask() {
        }

        /**
         * The file goes to Pictures/Screenshots when that folder exists, otherwise to an OnyVid
         * folder at the external storage root, created when missing. The frame comes from
         * PlayerManager's textureView. The path is returned on success and null on an I/O failure,
         * and the stream is closed in finally either way.
         */
        private String saveScreenshot() {
            OutputStream stream = null;
            try {
                File screenshotDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
                // The name is built from the current time in milliseconds, giving names of the
                // form OnyPlayer_<millis>.png.
                String fileName = String.format("OnyPlayer_%s.png", System.currentTimeMillis());

                File targetFile;
                if (screenshotDir.exists()) {
                    targetFile = new File(screenshotDir, fileName);
                } else {
                    File videoDir = new File(Environment.getExternalStorageDirectory(), "OnyVid");
                    if (!videoDir.exists()) {
                        // The mkdir result is not read. If the folder still does not exist,
                        // opening the stream throws FileNotFoundException and the method returns
                        // null.
                        videoDir.mkdir();
                    }
                    targetFile = new File(videoDir, fileName);
                }

                String filePath = targetFile.getAbsolutePath();
                Bitmap bitmap = PlayerManager.getInstance().textureView.getBitmap();
                stream = new FileOutputStream(new File(filePath));
                // PNG is lossless, so the quality value 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                stream.flush();
                return filePath;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return saveScreenshot();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String savedPath = (String) result;
            super.onPostExecute(savedPath);
            Toast toast = savedPath != null
                    ? Toast.makeText(PlayerActivity.this, "Saved : " + savedPath, Toast.LENGTH_SHORT)
                    : Toast.makeText(PlayerActivity.this, "Sorry, Screenshot failed", Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runs when next is pressed with no list. It uses the same query and hidden-path filter as
     * PrevVideoLoader, then moves forward instead of back.
     */
    final class NextVideoLoader extends AsyncTask {
        /**
         * Passed through from playNext. When false, as after reloadVideo, the current file's row
         * is not written again.
         */
        private final boolean saveFirst;

        private NextVideoLoader(boolean saveFirst) {
            this.saveFirst = saveFirst;
        }

        /**
         * Same MediaStore query, null defaults and hidden-path filter as
         * PrevVideoLoader.queryVideos, returning the filtered list newest first.
         */
        private List<VideoItem> queryVideos() {
            List<VideoItem> videoItemList = new ArrayList<>();
            try {
                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {"_data", "bucket_display_name", "duration", "width", "height", "datetaken"};
                Cursor cursor = PlayerActivity.this.getContentResolver()
                        .query(videoUri, projection, null, null, "datetaken DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String dateTaken = cursor.getString(cursor.getColumnIndexOrThrow("datetaken"));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        String bucket = cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                        String width = cursor.getString(cursor.getColumnIndexOrThrow("width"));
                        String height = cursor.getString(cursor.getColumnIndexOrThrow("height"));
                        VideoItem video = new VideoItem();
                        video.dateTaken = dateTaken != null ? dateTaken : "";
                        video.path = path;
                        video.folder = bucket != null ? bucket : "Unknown";
                        video.duration = duration != null ? duration : "0";
                        video.width = width;
                        video.height = height;
                        video.fileName = new File(path).getName();
                        videoItemList.add(video);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            HiddenVideoDao hiddenHelper = new HiddenVideoDao(PlayerActivity.this);
            List<String> hiddenPaths = hiddenHelper.getAll();
            List<VideoItem> filtered = new ArrayList<>();
            for (int i = 0; i < videoItemList.size(); i++) {
                if (!hiddenPaths.contains(videoItemList.get(i).path)) {
                    filtered.add(videoItemList.get(i));
                }
            }
            hiddenHelper.helper.close();
            return filtered;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return queryVideos();
        }

        @Override
        protected final void onPostExecute(Object result) {
            List<VideoItem> list = (List<VideoItem>) result;
            super.onPostExecute(list);
            // An empty list has no next video, so the current one keeps playing.
            if (list != null && list.size() != 0) {
                // Published in AndroidUtils.videoItems so the loadVideo call below, and later
                // navigation, keep this list.
                AndroidUtils.videoItems = list;
                videoList = list;
                int index = indexOfVideo(currentVideo.path);
                if (saveFirst) {
                    saveHistory();
                }
                if (subtitleLoaded) {
                    subtitleHandler.clear();
                    videoView.getSubtitle().setText("");
                    subtitleLoaded = false;
                }
                // Example with five videos: index 4 gives 5, which is not below 5, so the first
                // video is used; a current path not in the list gives index -1 and also the first
                // video.
                VideoItem target = index + 1 < videoList.size()
                        ? videoList.get(index + 1) : videoList.get(0);
                loadVideo(target.path, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        controlPanel.setTitle(currentVideo.fileName);
                        setupPlayer();
                    }
                }, 500);
            }
            // The loading dialog from playNext is dismissed whether or not a video was found.
            showLoading(false);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }
    }
}
