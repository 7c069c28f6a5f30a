/*
 * Plays a video in a small floating window drawn over other apps, starting from a "file" path
 * extra. Each start command opens a fresh RecentVideoDao, loadVideo builds the playlist from
 * AndroidUtils.videoItems and restores or resets position, autoPlay and subtitle settings for the
 * path, and startPlayback hands these to the player. The buttons step through the playlist or
 * pause it. Before the video changes, the overlay closes or the full player screen opens,
 * saveRecord writes the current state back to the database. The PlayerListener saves the same way
 * when a video completes and then moves to the next video, and touches on the root layout drag the
 * window.
 */
package com.video.onyvid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.playerbackground.lib.PlayerController;
import com.video.onyvid.playerbackground.lib.PlayerListener;
import com.video.onyvid.playerbackground.lib.PlayerManager;
import com.video.onyvid.playerbackground.lib.VideoView;
import com.video.onyvid.playerbackground.player.BackgroundPlayer;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OverlayVideo extends Service {
    /**
     * Inflated once in onCreate and added to the window manager; onDestroy removes it when it is
     * non-null.
     */
    private View overlayView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton fullscreenButton;
    private AppCompatImageButton playButton;
    private AppCompatImageButton pauseButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton prevButton;
    private RelativeLayout rootLayout;
    private VideoView videoView;
    private RecentVideoDao database;
    /**
     * Rebuilt by every loadVideo for the path being played; saveRecord and onCompletion copy its
     * subtitle fields into the stored row.
     */
    private VideoItem currentItem;
    /**
     * Rebuilt by every loadVideo from AndroidUtils.videoItems minus wmv files; prev, next and
     * completion move through it by index and wrap at both ends.
     */
    private List<VideoItem> playlist;
    /**
     * Created by the first startPlayback and kept for the life of the service; while it is still
     * null, saveRecord keeps the position from loadVideo.
     */
    private PlayerController player;
    /**
     * Rows stored for the current path, read again by every loadVideo; saveRecord and onCompletion
     * delete only the first one before inserting.
     */
    private List<TrackInfo> records;
    /**
     * Chosen in onCreate from the SDK level and passed into layoutParams.
     */
    int windowType;
    /**
     * Handed to seekTo on the next startPlayback and stored as the record's startPosition; zero
     * starts from the beginning.
     */
    private long position = 0;
    /**
     * Stored in the record as startAutoPlay 1 when true and 0 when false.
     */
    private boolean autoPlay = true;
    /**
     * Subtitle font size for files that have no stored record.
     */
    private int defaultFontSize = 20;
    /**
     * The window position and raw touch point saved on ACTION_DOWN; each ACTION_MOVE adds the
     * finger's travel since then to this saved position.
     */
    int dragStartX;
    int dragStartY;
    float touchStartRawX;
    float touchStartRawY;
    private String pendingPath = "";

    @Override
    public IBinder onBind(Intent intent){
        // Returning null means no client can bind, so the service is driven only through start
        // intents.
        return null;
    }

    /**
     * Points currentItem at path and rebuilds the playlist. When fromRecord is true and a row
     * exists, that row restores the subtitle fields, autoPlay and position; otherwise subtitles
     * are cleared and playback goes back to position zero with autoPlay on. It starts nothing, so
     * each caller follows it with startPlayback.
     */
    private void loadVideo(String path, boolean fromRecord) {
        // A path with no existing file behind it is used whole as the display name.
        String fileName = new File(path).exists() ? new File(path).getName() : path;

        playlist = new ArrayList<>();
        if (AndroidUtils.videoItems != null && AndroidUtils.videoItems.size() != 0) {
            for(VideoItem vi : AndroidUtils.videoItems) {
                String videoPath = vi.path;
                String ext = null;
                if (videoPath != null && videoPath.length() > 0) {
                    int dotIndex = videoPath.lastIndexOf('.');
                    // The text after the last dot, for example "mp4" for "/a/b.mp4". A path with
                    // no dot, or one ending in a dot, keeps a null ext and stays in the list, and
                    // the test is case-sensitive, so "clip.WMV" is kept.
                    if (dotIndex >= 0 && dotIndex < videoPath.length() - 1) ext = videoPath.substring(dotIndex + 1);
                }
                // wmv files are left out of the overlay playlist
                if(!"wmv".equals(ext)) {
                    playlist.add(vi);
                }
            }
        }
        currentItem = new VideoItem();
        currentItem.path = path;
        currentItem.fileName = fileName;

        if (fromRecord) {
            records = database.findByFile(path);
            TrackInfo record;

            // Only the first matching row is used when several exist.
            if (records.size() != 0) {
                record = records.get(0);
                currentItem.subtitleFontSize = record.subtitleFontSize;
                currentItem.subtitlePath = record.subtitlePath;
                currentItem.subtitleDelay = record.subtitleDelay;
                autoPlay = record.startAutoPlay == 1;
                position = record.startPosition;
            } else {
                currentItem.subtitleDelay = 0;
                currentItem.subtitlePath = "";
                currentItem.subtitleFontSize = defaultFontSize;
                resetState();
            }
        } else {
            // Read even though the stored state is ignored, so that a later saveRecord deletes
            // this path's old row instead of adding a second one.
            records = database.findByFile(path);
            currentItem.subtitleDelay = 0;
            currentItem.subtitlePath = "";
            currentItem.subtitleFontSize = defaultFontSize;
            resetState();
        }
    }

    /**
     * The default start state, used for files with no row, for loads that skip the record, and
     * after a video completes.
     */
    private void resetState() {
        autoPlay = true;
        position = 0;
    }

    /**
     * Builds one row from currentItem, autoPlay and position. It deletes the row that the last
     * loadVideo found for this path, inserts the new one, and drops the oldest row once the count
     * passes 100.
     */
    private void saveRecord() {
        if (this.player != null) {
            // Captures where playback stands now, so this path's row resumes there.
            this.position = this.player.getCurrentPosition();
        }

        TrackInfo entry = new TrackInfo();
        entry.path = this.currentItem.path;
        entry.subtitlePath = this.currentItem.subtitlePath;
        entry.startAutoPlay = this.autoPlay ? 1 : 0;
        entry.startPosition = this.position;
        entry.subtitleDelay = this.currentItem.subtitleDelay;
        entry.subtitleFontSize = this.currentItem.subtitleFontSize;

        if (this.records.size() != 0) {
            TrackInfo existing = this.records.get(0);
            this.database.deleteById(existing.id);
        }

        this.database.insert(entry);

        // keep at most 100 stored records
        if (this.database.countVideos() > 100) {
            // One deletion per call is enough, because each call inserts exactly one row.
            this.database.deleteOldest();
        }
    }

    /**
     * Creates the player on first use, then loads currentItem.path into the view and seeks to the
     * position chosen by loadVideo before starting. A restored record therefore resumes at its
     * stored point, and any other load starts at zero.
     */
    private void startPlayback() {
        if (player == null) {
            player = new BackgroundPlayer();
            player.setListener(playerListener);
            // Registered in PlayerManager so that the pause button reaches this same controller.
            PlayerManager.getInstance().controller = player;
        }
        videoView.setUp(currentItem.path);
        player.seekTo(position);
        videoView.start();
    }

    /**
     * Linear search on exact path strings. It returns -1 when the path is absent, for example for
     * a wmv file, which loadVideo keeps out of the playlist.
     */
    private int indexOfPath(String path) {
        for (int i = 0; i < playlist.size(); i++) {
            if (path.equals(playlist.get(i).path)) return i;
        }
        return -1;
    }

    private PlayerListener playerListener = new PlayerListener() {
        @Override
        public final void onCompletion() {
            // Clears position before the row is built, so the finished video's row stores zero and
            // autoPlay on, and reopening it starts over.
            resetState();
            TrackInfo entry = new TrackInfo();
            entry.path = currentItem.path;
            entry.subtitlePath = currentItem.subtitlePath;
            entry.startAutoPlay = autoPlay ? 1 : 0;
            entry.startPosition = position;
            entry.subtitleDelay = currentItem.subtitleDelay;
            entry.subtitleFontSize = currentItem.subtitleFontSize;

            if (records.size() != 0) {
                TrackInfo existing = records.get(0);
                database.deleteById(existing.id);
            }

            database.insert(entry);
            // Re-read so that a later saveRecord, when there is no next video, replaces the row
            // just written instead of adding a second one.
            records = database.findByFile(currentItem.path);

            if (database.countVideos() > 100) {
                database.deleteOldest();
            }

            // An empty playlist has no next video; the finished one stays.
            if (playlist.size() == 0) return;
            // With 3 items and the current one at index 2, index becomes 3 and playback wraps to
            // item 0. A path missing from the list gives -1, then 0, so the first item plays.
            int index = indexOfPath(currentItem.path);
            VideoItem nextVideo = null;

            index++;
            if (index < playlist.size()) {
                nextVideo = playlist.get(index);
            } else {
                nextVideo = playlist.get(0);
            }
            // Loaded with fromRecord false, so the next video starts at zero even if it has a
            // stored position.
            loadVideo(nextVideo.path, false);
            startPlayback();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Inflated with no parent, because the window manager rather than an activity hosts it.
        overlayView = LayoutInflater.from(this).inflate(R.layout.layout_overlay, null);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // application overlay window type from API 26 on, phone window type before
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        // Sized to wrap its content. It is not focusable, so key input still goes to the app
        // underneath, and it is translucent, so transparent parts of the layout show through.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag code adds to; the window starts 100 pixels down.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 100;

        closeButton = overlayView.findViewById(R.id.btn_close);
        fullscreenButton = overlayView.findViewById(R.id.btn_fullscreen);
        playButton = overlayView.findViewById(R.id.btn_play);
        pauseButton = overlayView.findViewById(R.id.btn_pause);
        nextButton = overlayView.findViewById(R.id.btn_next);
        prevButton = overlayView.findViewById(R.id.btn_prev);
        rootLayout = overlayView.findViewById(R.id.root_view);
        videoView = overlayView.findViewById(R.id.video_view);
        // The window appears before any video is set; onStartCommand loads and plays one
        // afterwards.
        windowManager.addView(overlayView, layoutParams);

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the current position to this path's row before the player screen is
                // started with the same path. The DAO and player are then closed and the service
                // stops itself.
                saveRecord();
                database.helper.close();
                Intent playerIntent = new Intent(overlayView.getContext(), PlayerActivity.class);
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                playerIntent.putExtra("file", currentItem.path);
                player.release();
                overlayView.getContext().startActivity(playerIntent);
                stopSelf();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves state and frees the DAO and player before stopping; onDestroy then removes
                // the window.
                saveRecord();
                database.helper.close();
                player.release();
                stopSelf();
            }
        });

        // dragging the root view moves the overlay window
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // DOWN and UP return true so the view keeps receiving the gesture; MOVE breaks out
                // and returns false after moving the window.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        dragStartX = layoutParams.x;
                        dragStartY = layoutParams.y;
                        touchStartRawX = motionEvent.getRawX();
                        touchStartRawY = motionEvent.getRawY();
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Example: the window sits at x 0 and the finger goes down at raw x 300,
                        // then moves to 350; x becomes 0 + 50 = 50.
                        layoutParams.x = dragStartX + (int)(motionEvent.getRawX() - touchStartRawX);
                        layoutParams.y = dragStartY + (int)(motionEvent.getRawY() - touchStartRawY);
                        // Applies the new position at once, so the window follows the finger.
                        windowManager.updateViewLayout(overlayView, layoutParams);
                        break;
                    }
                }
                return false;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resumes through the view and swaps the buttons so that only pause shows.
                videoView.start();
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses only when both the view and PlayerManager report playing; the buttons
                // swap back either way.
                if (videoView.isPlaybackActive() && PlayerManager.getInstance().state == PlayerManager.PlayerState.PLAYING) {
                    PlayerManager manager = PlayerManager.getInstance();
                    if (manager.state == PlayerManager.PlayerState.PLAYING && manager.controller.isPlaying())
                        manager.controller.pause();
                }
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty playlist has no previous video; the current one goes on as it is.
                if (playlist.size() == 0) return;
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                // At index 0, or at -1 when the path is not listed, the last item is chosen. The
                // current video is saved before currentItem is replaced.
                int index = indexOfPath(currentItem.path);
                VideoItem prevVideo = null;
                saveRecord();

                if (index > 0) {
                    prevVideo = playlist.get(index - 1);
                } else {
                    prevVideo = playlist.get(playlist.size() - 1);
                }
                loadVideo(prevVideo.path, false);
                startPlayback();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty playlist has no next video; the current one goes on as it is.
                if (playlist.size() == 0) return;
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                // Saves first, then wraps: past the last item, or from -1 when the path is not
                // listed, index lands back on item 0.
                int index = indexOfPath(currentItem.path);
                VideoItem nextVideo = null;
                saveRecord();
                index++;
                if (index < playlist.size()) nextVideo = playlist.get(index);
                else nextVideo = playlist.get(0);
                loadVideo(nextVideo.path, false);
                startPlayback();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the window, player and DAO whenever the service is destroyed, whatever stopped it.
        if (overlayView != null) windowManager.removeView(overlayView);
        player.release();
        // Also closed here for a stop from outside, such as the player screen's stopService.
        database.helper.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The DAO must exist before loadVideo queries it. A new one is made on every start
        // command, so the previous one is closed first.
        if (database != null) database.helper.close();
        database = new RecentVideoDao(overlayView.getContext());
        // The "file" extra is the path to play; fromRecord true restores its stored position and
        // subtitle state.
        String path = intent.getStringExtra("file");
        loadVideo(path, true);
        startPlayback();
        // Restarted after its process is killed, the service gets this intent back, since it
        // cannot play without its "file" extra.
        return START_REDELIVER_INTENT;
    }
}
