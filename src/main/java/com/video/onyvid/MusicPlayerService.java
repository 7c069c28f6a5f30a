/*
 * Runs audio playback as a foreground Android service: it plays songs from a queue through one
 * MediaPlayer, mirrors play state, times and track info into static views of MusicActivity, and
 * publishes them to a media session and a notification. The first start command requests audio
 * focus, builds currentTrack from AndroidUtils.lastPath and the queue from
 * AndroidUtils.folderList, and creates the session. It then starts playback, the notification, a
 * 100 ms progress loop and the button listeners, in that order. Notification buttons restart the
 * service with an action that goes through the session's transport controls, so they share the
 * callbacks used by system media buttons. New-folder and noisy-audio broadcasts, audio focus
 * changes and phone call states all drive the same pause, resume and skip methods, which share the
 * playing flag, the saved position and the current playlist.
 */
package com.video.onyvid;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;
import com.video.onyvid.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service implements the player and focus listener interfaces itself, so startPlayback and
 * requestAudioFocus register this instance as the listener.
 */
public class MusicPlayerService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Created lazily by startPlayback and reused afterwards; buttons, session callbacks,
     * receivers, focus handling and call handling all drive this one player, and onDestroy
     * releases it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Holds either AndroidUtils.folderList itself, a shuffled copy of it, or a one-element list
     * while repeat-one is on; next and previous step through whichever list is current.
     */
    List<Song> playlist;
    /**
     * Replaced by loadTrack with a fresh Song on each next or previous step; its path is what
     * indexOfTrack looks up in the playlist.
     */
    Song currentTrack;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * Written only by updatePlayButton, so it records what the controls last showed rather than
     * the player's own state; a transient focus loss pauses without touching it, which is how
     * focus gain knows to restart.
     */
    private boolean playing = false;
    private boolean singleTrackMode = false;
    /**
     * Read by playNewAudioReceiver so that a newly chosen folder is shuffled as well.
     */
    private boolean shuffleMode = false;
    // Binder given to clients
    private final IBinder binder = new LocalBinder(this);
    private AudioManager audioManager;
    /**
     * Millisecond offset that resumePlayback seeks to; it is set when a pause actually happens and
     * when the user releases the seek bar.
     */
    private int position;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when a call interrupts active playback, so a return to idle resumes only playback
     * the call paused and leaves a user pause alone.
     */
    boolean pausedByCall = false;
    private MediaSessionManager sessionManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * service, the same thread that touches the MusicActivity views.
     */
    private Handler handler = new Handler();
    /**
     * Refreshes the time labels and seek bar, then reposts itself every 100 ms; the loop ends when
     * removeCallbacks is called or when the player throws IllegalStateException, since the catch
     * does not repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            try {
                int mDuration = mediaPlayer.getDuration();
                int mCurrentPosition = mediaPlayer.getCurrentPosition();
                MusicActivity.txtTotalTime.setText(TimeFormatter.formatDuration(mDuration));
                MusicActivity.txtCurrentTime.setText(TimeFormatter.formatDuration(mCurrentPosition));

                // Percent from whole seconds: at 90500 ms of 181000 ms this is 90 / 181.0 * 100 =
                // 49.7, cast to 49. A duration under one second divides by 0.0, and a NaN result
                // casts to 0.
                int progress = (int) (((mCurrentPosition / 1000L) / (double) (mDuration / 1000L)) * 100);
                MusicActivity.seekBar.setProgress(progress);

                handler.postDelayed(this, 100);
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY, which is sent when output is about to fall back
     * to the speaker, such as when headphones are removed; playback pauses and the notification
     * and buttons switch to paused.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            pausePlayback();
            showNotification(PlaybackState.PAUSED);
            updatePlayButton(false);
        }
    };

    /**
     * Handles the "onyvid.PlayNewAudio" broadcast by re-reading AndroidUtils.folderList and
     * AndroidUtils.lastPath, rebuilding the queue, then repeating the playback and UI start
     * sequence used by onStartCommand.
     */
    private BroadcastReceiver playNewAudioReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            playlist = AndroidUtils.folderList;
            // Shuffle stays on for the new queue, on a copy as the shuffle button makes.
            if (shuffleMode) {
                playlist = new ArrayList<>(playlist);
                Collections.shuffle(playlist);
            }
            // The whole queue is back, so repeat one is off.
            singleTrackMode = false;
            MusicActivity.btnRepeatOff.setVisibility(View.VISIBLE);
            MusicActivity.btnRepeatOn.setVisibility(View.GONE);
            // indexOfTrack gives -1 for an empty list or a path not in it; nothing can then be
            // played, so the service stops and removes its foreground notification.
            int track = indexOfTrack(AndroidUtils.lastPath);
            if (track != -1 && track < playlist.size()) {
                // Here currentTrack is the playlist's own Song, not one built by loadTrack.
                currentTrack = playlist.get(track);
            } else {
                stopSelf();
                stopForeground(true);
                return;
            }
            // The track is already in currentTrack, so startPlayback is called without loadTrack;
            // startPlayback resets the player again before setting the new source.
            stopPlayer();
            mediaPlayer.reset();
            startPlayback();
            updateMetadata();
            showNotification(PlaybackState.PLAYING);
            // Start position
            MusicActivity.seekBar.setProgress(0);
            // A max of 100 matches the percent scale used by progressUpdater and
            // onStopTrackingTouch.
            MusicActivity.seekBar.setMax(100);
            startProgressUpdates();
            setupControls();
        }
    };

    /**
     * From API 26 a notification must name a channel; this creates a low-importance channel, which
     * makes no sound and is public on the lock screen, and returns a builder tied to it. Creating
     * a channel whose id already exists makes no second channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationCompat.Builder createNotificationBuilder(Context context) {
        String channelId = "com.video.onyvid_1";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, "demo_music", importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * Builds a new Song for the path and stores it in currentTrack; a missing file keeps the full
     * path as title and "Unknown" for artist and album.
     */
    private void loadTrack(String path) {
        File mFile = new File(path);
        String title = path;
        String artist = "Unknown";
        String album = "Unknown";
        if (mFile.exists()) {
            // File
            title = mFile.getName();
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

            try {
                metaRetriever.setDataSource(path);
                // extractMetadata returns null when a tag is absent; such nulls become "Unknown"
                // further down.
                artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                // If setDataSource throws, the defaults stay in place.
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever is freed whether reading succeeded or
                    // not; the catch is there because release declares IOException.
                    metaRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        currentTrack = new Song();
        currentTrack.path = path;
        currentTrack.title = title;
        currentTrack.artist = artist == null ? "Unknown" : artist;
        currentTrack.album = album == null ? "Unknown" : album;
    }

    /**
     * The single place that writes playing, keeping the flag, the toggle icon and the separate
     * play and pause buttons consistent; afterwards exactly one of btnPlay and btnPause is
     * visible.
     */
    private void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            playing = true;
            MusicActivity.btnPlayPause.setImageResource(R.drawable.ic_pause_white_24dp);
            MusicActivity.btnPlay.setVisibility(View.GONE);
            MusicActivity.btnPause.setVisibility(View.VISIBLE);
        } else {
            playing = false;
            MusicActivity.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            MusicActivity.btnPlay.setVisibility(View.VISIBLE);
            MusicActivity.btnPause.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by path equality that returns the first match, so with duplicate paths the
     * earliest index wins; -1 means an empty list or no match.
     */
    private int indexOfTrack(String path) {
        if (playlist.size() == 0) {
            return -1;
        }

        for (int i = 0; i < playlist.size(); i++) {
            if (path.equals(playlist.get(i).path)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Maps 0 to play, 1 to pause, 2 to next and 3 to previous, giving an intent that starts this
     * service again with that action, which onStartCommand routes through transportControls; any
     * other code gives null.
     */
    private PendingIntent buildActionIntent(int action) {
        Intent playbackAction = new Intent(this, MusicPlayerService.class);
        String playbackActionString;

        switch (action) {
            case 0:
                // Play
                playbackActionString = "onyvid.ACTION_PLAY";
                break;
            case 1:
                // Pause
                playbackActionString = "onyvid.ACTION_PAUSE";
                break;
            case 2:
                // Next track
                playbackActionString = "onyvid.ACTION_NEXT";
                break;
            case 3:
                // Previous track
                playbackActionString = "onyvid.ACTION_PREVIOUS";
                break;
            default:
                return null;
        }

        playbackAction.setAction(playbackActionString);
        // The action number doubles as the request code, so each action gets its own
        // PendingIntent.
        return PendingIntent.getService(this, action, playbackAction, 0);
    }

    /**
     * Marks playback as running and binds the seek bar and buttons of MusicActivity to this
     * service; each set call replaces the earlier listener, so calling this again for a new queue
     * does not stack handlers.
     */
    private void setupControls() {
        updatePlayButton(true);

        // Seek Bar seek
        MusicActivity.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // On start seeking
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The updater is stopped during a drag so it cannot move the thumb away from the
                // finger.
                handler.removeCallbacks(progressUpdater);
            }

            // On stop seeking
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                // Converts percent back to whole seconds: a duration of 200500 ms gives total 200,
                // and progress 25 gives 50 s, so the player seeks to 50000 ms.
                int total = mediaPlayer.getDuration() / 1000;
                int current = (int) (seekBar.getProgress() / 100.0 * total);
                mediaPlayer.seekTo(current * 1000);
                // Saved so that a later resumePlayback, which seeks to position, keeps this place.
                position = current * 1000;
                startProgressUpdates();
            }
        });

        // Play / Pause
        MusicActivity.btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playing) {
                    pausePlayback();
                    showNotification(PlaybackState.PAUSED);
                    updatePlayButton(false);
                } else {
                    resumePlayback();
                    showNotification(PlaybackState.PLAYING);
                    updatePlayButton(true);
                }
            }
        });

        // Play
        MusicActivity.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumePlayback();
                showNotification(PlaybackState.PLAYING);
                updatePlayButton(true);
            }
        });

        // Pause
        MusicActivity.btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlayback();
                showNotification(PlaybackState.PAUSED);
                updatePlayButton(false);
            }
        });

        // Next
        MusicActivity.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipToNextSong();
            }
        });

        // Previous
        MusicActivity.btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous wraps around: index 0 and a not-found -1 both pick the last song, so
                // with 5 songs index 0 goes to index 4.
                int currentIndex = indexOfTrack(currentTrack.path);

                Song previousTrack;
                if (currentIndex > 0) {
                    previousTrack = playlist.get(currentIndex - 1);
                } else {
                    previousTrack = playlist.get(playlist.size() - 1);
                }

                // loadTrack replaces currentTrack, so the player below reads the new path from it.
                loadTrack(previousTrack.path);

                try {
                    // reset returns the player to the idle state that setDataSource needs; prepare
                    // is synchronous, so start follows as soon as it returns.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(currentTrack.path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                updateMetadata();
                showNotification(PlaybackState.PLAYING);
                updatePlayButton(true);
            }
        });

        // Turns repeat-one on: the queue becomes a list holding only the current song, so next,
        // previous and completion all wrap back to it.
        MusicActivity.btnRepeatOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Song singleTrack = playlist.get(indexOfTrack(currentTrack.path));
                playlist = new ArrayList<>();
                playlist.add(singleTrack);
                singleTrackMode = true;
                MusicActivity.btnRepeatOff.setVisibility(View.GONE);
                MusicActivity.btnRepeatOn.setVisibility(View.VISIBLE);
            }
        });

        MusicActivity.btnRepeatOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the folder list in its stored order, so a shuffled queue is not kept
                // once repeat-one is turned off.
                playlist = AndroidUtils.folderList;
                singleTrackMode = false;
                MusicActivity.btnRepeatOff.setVisibility(View.VISIBLE);
                MusicActivity.btnRepeatOn.setVisibility(View.GONE);
            }
        });

        MusicActivity.btnShuffleOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffles a copy, so AndroidUtils.folderList keeps its order.
                playlist = new ArrayList<>(playlist);
                Collections.shuffle(playlist);
                shuffleMode = true;
                MusicActivity.btnShuffleOff.setVisibility(View.GONE);
                MusicActivity.btnShuffleOn.setVisibility(View.VISIBLE);
            }
        });

        MusicActivity.btnShuffleOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the shuffled copy with AndroidUtils.folderList, in its own order.
                playlist = AndroidUtils.folderList;
                shuffleMode = false;
                MusicActivity.btnShuffleOff.setVisibility(View.VISIBLE);
                MusicActivity.btnShuffleOn.setVisibility(View.GONE);
            }
        });
    }

    // Send tracks to the media player and start
    private void startPlayback() {
        // Lazy creation lets onAudioFocusChange call this before any player exists.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // Attach listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        // Moves the player back to idle so setDataSource is allowed even if the player has played
        // before.
        mediaPlayer.reset();

        // Play on the music stream
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // Set path with current track
            mediaPlayer.setDataSource(currentTrack.path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed source the service asks to stop, but the rest of this method still runs.
            stopSelf();
        }

        Log.e("session", String.valueOf(mediaPlayer.getAudioSessionId()));
        // Publishes the session id to the rest of the app through AndroidUtils.
        AndroidUtils.audioSessionId = mediaPlayer.getAudioSessionId();
    }

    /**
     * Wraps at the end: with 5 songs, index 4 gives 5, which is not below 5, so index 0 plays; a
     * current path missing from the list (-1) also leads to index 0. In repeat-one the single
     * entry replays.
     */
    private void playNextSong() {
        int currentIndex = indexOfTrack(currentTrack.path);

        Song nextTrack;
        if (currentIndex + 1 < playlist.size()) {
            nextTrack = playlist.get(currentIndex + 1);
        } else {
            nextTrack = playlist.get(0);
        }

        loadTrack(nextTrack.path);

        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(currentTrack.path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the next button, the media session and onCompletion; it changes the track, then
     * updates metadata, notification and buttons.
     */
    final void skipToNextSong() {
        playNextSong();
        updateMetadata();
        showNotification(PlaybackState.PLAYING);
        updatePlayButton(true);
    }

    // Cover art and song names
    final void updateMetadata() {
        // Loads embedded cover art into MusicActivity.imageSong and pushes artist, album and title
        // to the media session and text views; mediaSession must already exist, which
        // onStartCommand ensures by creating it first.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(currentTrack.path);
            // Null when the file has no embedded picture; the placeholder drawable then shows, as
            // it also does on a load error.
            byte[] coverBitmap = mmr.getEmbeddedPicture();
            Glide.with(this)
                    .load(coverBitmap)
                    .placeholder(R.drawable.ic_placeholder_audio)
                    .error(R.drawable.ic_placeholder_audio)
                    .into(MusicActivity.imageSong);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Update the current metadata
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentTrack.album)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title)
                .build());
        MusicActivity.txtDesc.setText(currentTrack.artist + " ~ " + currentTrack.album);
        MusicActivity.txtTitle.setText(currentTrack.title);
    }

    /**
     * Uses id 101, the same id passed to startForeground, so this removes the playback
     * notification.
     */
    final void cancelNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(101);
    }

    /**
     * Removing first keeps a single update loop, so repeated calls never make it tick more often
     * than every 100 ms.
     */
    public final void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * PLAYING shows a pause action and PAUSED a play action; any other value keeps the pause icon
     * with no action attached.
     */
    public final void showNotification(int playbackState) {
        // Which button and handler
        PendingIntent playPauseAction = null;
        int icon = R.drawable.ic_pause_white_48dp;
        NotificationCompat.Builder builder;

        //Build a new notification according to the current state of the MediaPlayer
        if (playbackState == PlaybackState.PLAYING) {
            icon = R.drawable.ic_pause_white_48dp;
            // Pause button
            playPauseAction = buildActionIntent(1);
        } else if (playbackState == PlaybackState.PAUSED) {
            icon = R.drawable.ic_play_arrow_white_48dp;
            // Play button
            playPauseAction = buildActionIntent(0);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_placeholder_audio);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = createNotificationBuilder(this);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setShowWhen(false);
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setMediaSession(mediaSession.getSessionToken());
        // Indices follow the addAction order below, so previous, play/pause and next all show in
        // the compact view.
        style.setShowActionsInCompactView(0, 1, 2);
        builder = builder.setStyle(style);
        builder.setColor(getResources().getColor(R.color.colorPrimary));

        builder.setLargeIcon(largeIcon).setSmallIcon(R.drawable.ic_stat_music)
                .setContentText(currentTrack.artist + " - " + currentTrack.album)
                .setContentTitle(currentTrack.title)
                .setContentInfo(currentTrack.title)
                .addAction(R.drawable.ic_skip_previous_white_24dp, "previous", buildActionIntent(3))
                .addAction(icon, "pause", playPauseAction)
                .addAction(R.drawable.ic_skip_next_white_24dp, "next", buildActionIntent(2));

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // startForeground with id 101 both posts or replaces the notification and keeps the
            // service in the foreground, which is why every state change calls this method.
            startForeground(101, builder.build());
        }
    }

    /**
     * Only a playing player is stopped; a paused one is left as it is.
     */
    public final void stopPlayer() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * position is recorded only when a pause actually happens, so calling this while already
     * paused keeps the earlier offset.
     */
    public final void pausePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            position = mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Seeks to the saved offset before starting: if paused at 42000 ms, playback restarts at 42000
     * ms; with nothing saved it starts from 0.
     */
    public final void resumePlayback() {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        }
    }

    // Service playback states
    public static final class PlaybackState {
        /**
         * Int codes passed to showNotification to choose the play or pause action.
         */
        public static final int PLAYING = 1;
        public static final int PAUSED = 2;

        protected PlaybackState() {
            super();
        }

        private static final int[] STATES = new int[]{PLAYING, PAUSED};
    }

    @Override
    // Audio focus changes
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume or begin
                if (mediaPlayer == null) {
                    startPlayback();
                } else if (playing && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (mediaPlayer.isPlaying()) {
                    // Ducks to a tenth of full volume while another app briefly holds focus.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses without updatePlayButton, so playing stays true and the next focus gain
                // restarts playback.
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                    break;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
                // A permanent loss also shows paused and clears playing, so regaining focus later
                // does not restart playback.
                showNotification(PlaybackState.PAUSED);
                updatePlayButton(false);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the LocalBinder, whose service field holds this instance.
        return binder;
    }

    @Override
    // Progress
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    // On song completion
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advancing here keeps the queue playing on, and in repeat-one replays its single song.
        skipToNextSong();
    }

    public final class LocalBinder extends Binder {
        MusicPlayerService service;

        public LocalBinder(MusicPlayerService service) {
            super();
            this.service = service;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Manage incoming phone calls during playback. Pause on ringing, resume on disconnected.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // OFFHOOK and RINGING both pause, but only when the controls show playing,
                        // and only then is pausedByCall set.
                        if (mediaPlayer != null && playing) {
                            pausePlayback();
                            pausedByCall = true;
                            showNotification(PlaybackState.PAUSED);
                            updatePlayButton(false);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (pausedByCall) {
                                pausedByCall = false;
                                resumePlayback();
                                showNotification(PlaybackState.PLAYING);
                                updatePlayButton(true);
                            }
                        }
                        break;
                }
            }
        };
        // Call state changes start arriving here; onDestroy removes the listener with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Both receivers are registered here and unregistered in onDestroy, so the two steps must
        // stay paired.
        registerReceiver(noisyReceiver, intentFilter);
        IntentFilter newAudioIntentFilter = new IntentFilter("onyvid.PlayNewAudio");
        registerReceiver(playNewAudioReceiver, newAudioIntentFilter);
    }

    @Override
    public void onDestroy() {
        // Teardown runs through notification, player, audio focus, call listener, receivers,
        // progress loop and session.
        cancelNotification();
        stopSelf();

        if (mediaPlayer != null) {
            stopPlayer();
            mediaPlayer.release();
        }

        // audioManager is assigned in onStartCommand when focus is requested.
        audioManager.abandonAudioFocus(this);

        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        unregisterReceiver(noisyReceiver);
        unregisterReceiver(playNewAudioReceiver);

        // Removed so the loop stops polling the released player.
        handler.removeCallbacks(progressUpdater);

        if (mediaSession != null) {
            mediaSession.release();
        }

        super.onDestroy();
    }

    @Override
    // For mediaPlayer errors
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false for every code lets the player go on to call onCompletion, so an error
        // moves to the next song; known codes are logged with the extra value.
        String error = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                error = "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK ";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                error = "MEDIA ERROR SERVER DIED ";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                error = "MEDIA ERROR UNKNOWN ";
                break;
            default:
                return false;
        }

        Log.e("MediaPlayer Error", error + extra);
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves info events unhandled.
        return false;
    }

    @Override
    // Starting play once ready
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reads the field rather than the parameter and starts only if the player is not already
        // playing.
        if (!this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get audio focus first
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Requests permanent focus on the music stream; if it is denied, stopSelf is requested but
        // the method still continues.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stopSelf();
        }

        // sessionManager is assigned only on Lollipop and later, so this first-start setup runs
        // once there, and on every start command on older versions.
        if (sessionManager == null) {
            loadTrack(AndroidUtils.lastPath);
            // The initial queue is the shared folder list in its stored order.
            playlist = AndroidUtils.folderList;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (sessionManager == null) {
                    sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                }
            }

            // The session must exist before updateMetadata and showNotification, which both use
            // it; transportControls comes from its own controller, so notification actions reach
            // the callback below.
            mediaSession = new MediaSessionCompat(getApplicationContext(), "MusicPlayer");
            transportControls = mediaSession.getController().getTransportControls();
            mediaSession.setActive(true);
            // Lets the session receive media buttons and transport controls from the system.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            updateMetadata();

            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public final void onPlay() {
                    super.onPlay();
                    resumePlayback();
                    showNotification(PlaybackState.PLAYING);
                    updatePlayButton(true);
                }

                @Override
                public final void onPause() {
                    super.onPause();
                    pausePlayback();
                    showNotification(PlaybackState.PAUSED);
                    updatePlayButton(false);
                }

                @Override
                public final void onSkipToNext() {
                    super.onSkipToNext();
                    skipToNextSong();
                }

                @Override
                public final void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    // Same wrap as the previous button: index 0 or -1 picks the last song.
                    int currentIndex = indexOfTrack(currentTrack.path);

                    Song previousTrack;
                    if (currentIndex > 0) {
                        previousTrack = playlist.get(currentIndex - 1);
                    } else {
                        previousTrack = playlist.get(playlist.size() - 1);
                    }

                    loadTrack(previousTrack.path);

                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(currentTrack.path);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    updateMetadata();
                    showNotification(PlaybackState.PLAYING);
                    updatePlayButton(true);
                }

                @Override
                public final void onStop() {
                    super.onStop();
                    // Stop notification, stop service
                    cancelNotification();
                    stopSelf();
                }
            });

            // Start the player
            startPlayback();
            // Same start order as playNewAudioReceiver: play, notify, reset the seek bar, start
            // polling, then bind the controls.
            showNotification(PlaybackState.PLAYING);
            MusicActivity.seekBar.setProgress(0);
            MusicActivity.seekBar.setMax(100);
            startProgressUpdates();
            setupControls();

        }

        // Handle the notification actions
        if (intent != null && intent.getAction() != null) {
            // Actions come from the notification buttons built by buildActionIntent, are compared
            // case-insensitively, and pass through transportControls so they take the same path as
            // system media buttons.
            String actionString = intent.getAction();

            if (actionString.equalsIgnoreCase("onyvid.ACTION_PLAY")) {
                transportControls.play();
            } else if (actionString.equalsIgnoreCase("onyvid.ACTION_PAUSE")) {
                transportControls.pause();
            } else if (actionString.equalsIgnoreCase("onyvid.ACTION_NEXT")) {
                transportControls.skipToNext();
            } else if (actionString.equalsIgnoreCase("onyvid.ACTION_PREVIOUS")) {
                transportControls.skipToPrevious();
            } else if (actionString.equalsIgnoreCase("onyvid.ACTION_STOP")) {
                transportControls.stop();
            }
        }

        // Returns the base Service result, its default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The base implementation returns false, so onRebind is not called on later binds.
        return super.onUnbind(intent);
    }
}
