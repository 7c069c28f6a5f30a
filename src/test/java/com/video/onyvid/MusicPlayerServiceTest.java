/*
 * Tests the playback and queue rules of MusicPlayerService, driven from MusicActivity's buttons,
 * notification actions, broadcasts, and phone and audio-focus callbacks. library() makes three
 * empty files that Robolectric's media player treats as one-minute songs and publishes them as the
 * shared library list in AndroidUtils. open() makes bindService return the service's own binder
 * before building the activity. play() opens the activity for one path, runs the start command the
 * activity asked for and leaves svc set for the checks. SessionLink and ControlsLink forward media
 * transport-control calls to the session callback the service registered.
 */
package com.video.onyvid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Playback in MusicPlayerService and its queue rules, on files made here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicPlayerServiceTest.SessionLink.class, MusicPlayerServiceTest.ControlsLink.class})
public class MusicPlayerServiceTest {

    /** The system's part of a media session: a controller's commands reach the session's callback. */
    @Implements(MediaSession.class)
    public static class SessionLink {
        /**
         * Static, so it holds the last callback registered in the process across tests. It stays
         * null until setCallback runs, and the forwarding methods below would then throw.
         */
        static MediaSession.Callback callback;

        /**
         * Replaces the platform method and ignores the handler, so forwarded commands run on
         * whatever thread calls the transport control.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
            callback = sessionCallback;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ControlsLink {
        /**
         * Each control calls the matching callback method at once, on the caller's thread.
         */
        @Implementation
        protected void play() {
            SessionLink.callback.onPlay();
        }

        @Implementation
        protected void pause() {
            SessionLink.callback.onPause();
        }

        @Implementation
        protected void skipToNext() {
            SessionLink.callback.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            SessionLink.callback.onSkipToPrevious();
        }
    }

    private List<Song> queue;
    private ServiceController<MusicPlayerService> service;
    private MusicPlayerService svc;

    /** Three one-minute songs a, b, c as the library queue; a is tagged with artist and album. */
    static List<Song> library() throws Exception {
        // Resets the static session id to -1 each time the library is built.
        AndroidUtils.audioSessionId = -1;
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        // The results of mkdirs and createNewFile are ignored, so a folder or file left from an
        // earlier test is reused.
        dir.mkdirs();
        List<Song> songs = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            File file = new File(dir, name);
            file.createNewFile();
            // Registers a 60000 ms duration for the path, so Robolectric's media player can
            // prepare and play the empty file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            Song song = new Song();
            song.path = file.getPath();
            song.title = name;
            songs.add(song);
        }
        // Only a gets artist and album tags; b and c have none.
        ShadowMediaMetadataRetriever.addMetadata(songs.get(0).path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(songs.get(0).path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        // folderList, folderItems and the returned list are one object, so a change through any of
        // them shows in all three.
        AndroidUtils.folderList = AndroidUtils.folderItems = songs;
        return songs;
    }

    /** The activity as Android opens it, bound to the service when it starts one. */
    static MusicActivity open(Intent intent, ServiceController<MusicPlayerService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the service component now returns the binder of the controller's instance,
        // even before that service is created. The activity therefore talks to the same object
        // that create and the start command later run on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayerService.class), service.get().onBind(null));
        return Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
    }

    static Intent musicIntent(String file) {
        // The path goes in the "file" extra; MusicActivityTest passes an empty string to open the
        // activity without a song.
        return new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("file", file);
    }

    /** Plays the path from the activity; the service it starts runs its start command. */
    private void play(String path) {
        MusicActivity activity = open(musicIntent(path), service);
        // getNextStartedService must not be null here: play() only works if the activity started
        // the service. Its intent becomes start command 1.
        svc = service.create().withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 1).get();
        // Drains the main looper so work the start command posted has run before the checks.
        shadowOf(getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        queue = library();
        service = Robolectric.buildService(MusicPlayerService.class);
    }

    private String playing() {
        // Fails the test if nothing is playing, so a title read while paused cannot pass as
        // playing.
        assertTrue(svc.mediaPlayer.isPlaying());
        return MusicActivity.txtTitle.getText().toString();
    }

    private void fire(Notification.Action action) {
        // Delivers the pending intent's saved intent to the running service as start command 2.
        service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsWithPanelControlsSeekTimesAndNotification() {
        play(queue.get(0).path);
        assertEquals("a.mp3", playing());
        // The description joins a's artist and album tags with " ~ ".
        assertEquals("Ann ~ Hits", MusicActivity.txtDesc.getText().toString());
        assertNotNull(MusicActivity.imageSong.getDrawable());

        // Pausing swaps the panel's pause button for play; the small play/pause button then
        // resumes.
        MusicActivity.btnPause.performClick();
        assertFalse(svc.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, MusicActivity.btnPlay.getVisibility());
        MusicActivity.btnPlayPause.performClick();
        assertEquals("a.mp3", playing());

        SeekBar bar = MusicActivity.seekBar;
        // Seeking to half of the 60000 ms song puts the player at 30000 ms. 2500 ms later it is at
        // 32500 ms, shown as 0:32, and the bar has moved on from 50.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:32", MusicActivity.txtCurrentTime.getText().toString());
        assertEquals("1:00", MusicActivity.txtTotalTime.getText().toString());
        assertEquals(53, bar.getProgress());

        // 28 more seconds take the position to 60500 ms, past a's end, so the queue moves on to b.
        ShadowLooper.idleMainLooper(28, TimeUnit.SECONDS);
        assertEquals("b.mp3", playing());

        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertNotNull(n.getSmallIcon());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // Actions by index: 0 goes back (b to a), 1 toggles play and pause, 2 goes forward (a to
        // b).
        assertEquals(3, n.actions.length);
        fire(n.actions[0]);
        assertEquals("a.mp3", playing());
        // The notification is read again before each press, so the action comes from the latest
        // one the service posted.
        fire(shadowOf(svc).getLastForegroundNotification().actions[1]);
        assertFalse(svc.mediaPlayer.isPlaying());
        // The first press of action 1 paused; this one resumes, then action 2 skips forward.
        fire(shadowOf(svc).getLastForegroundNotification().actions[1]);
        fire(shadowOf(svc).getLastForegroundNotification().actions[2]);
        assertEquals("b.mp3", playing());
    }

    @Test
    public void queueWrapsAndRepeatOneAndShuffleChangeIt() {
        // Starts at c, the last song, so next and prev test wrapping: c to a and back to c.
        play(queue.get(2).path);
        MusicActivity.btnNext.performClick();
        assertEquals("a.mp3", playing());
        MusicActivity.btnPrev.performClick();
        assertEquals("c.mp3", playing());

        // The button shown while repeat is off turns it on. The playlist then holds only the
        // current song, so next and prev stay on c.
        MusicActivity.btnRepeatOff.performClick();
        assertEquals(View.VISIBLE, MusicActivity.btnRepeatOn.getVisibility());
        MusicActivity.btnNext.performClick();
        MusicActivity.btnPrev.performClick();
        assertEquals("c.mp3", playing());
        assertEquals(1, svc.playlist.size());
        // Turning repeat off puts back the library list object itself, not a copy.
        MusicActivity.btnRepeatOn.performClick();
        assertSame(AndroidUtils.folderList, svc.playlist);
        // Repeat is on again when the broadcast below picks a new song.
        MusicActivity.btnRepeatOff.performClick();
        // a song chosen while the service runs comes as the activity's broadcast
        AndroidUtils.lastPath = queue.get(1).path;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("onyvid.PlayNewAudio"));
        shadowOf(getMainLooper()).idle();
        // Choosing b switches the playlist back to the library list and turns repeat off.
        assertEquals("b.mp3", playing());
        assertSame(AndroidUtils.folderList, svc.playlist);
        assertEquals(View.VISIBLE, MusicActivity.btnRepeatOff.getVisibility());

        // Shuffle on keeps the same three songs; their order is not checked.
        MusicActivity.btnShuffleOff.performClick();
        assertEquals(View.VISIBLE, MusicActivity.btnShuffleOn.getVisibility());
        assertEquals(3, svc.playlist.size());
        assertTrue(svc.playlist.containsAll(queue));
        // Shuffle off likewise restores the library list object itself.
        MusicActivity.btnShuffleOn.performClick();
        assertSame(AndroidUtils.folderList, svc.playlist);
        assertEquals(View.VISIBLE, MusicActivity.btnShuffleOff.getVisibility());
        // Shuffle works on a copy: turning it off gives back the library's order.
        List<Song> order = new ArrayList<>(queue);
        // Each of four rounds checks the library order again after shuffle on and off.
        for (int i = 0; i < 4; i++) {
            MusicActivity.btnShuffleOff.performClick();
            MusicActivity.btnShuffleOn.performClick();
            assertEquals(order, svc.playlist);
        }
    }

    @Test
    public void unplugCallAndFocusLossPauseAndACallResumes() {
        play(queue.get(0).path);
        // Headphone unplugging pauses playback and shows the play button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertFalse(svc.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, MusicActivity.btnPlay.getVisibility());
        MusicActivity.btnPlayPause.performClick();
        assertEquals("a.mp3", playing());

        TelephonyManager phone = svc.getSystemService(TelephonyManager.class);
        // The call-state change reaches the service's listener at once, with no looper idle
        // needed.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(svc.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, MusicActivity.btnPlay.getVisibility());
        // Going back to idle resumes the playback that the call paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("a.mp3", playing());
        // a pause by the user outlasts a call
        MusicActivity.btnPause.performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The user's pause is kept: the end of the call does not resume playback.
        assertFalse(svc.mediaPlayer.isPlaying());

        MusicActivity.btnPlay.performClick();
        // The focus listener is taken from the last focus request the service made.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(svc.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(svc.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("a.mp3", playing());
        // A full loss also pauses, after one second of idling lets it run, and then the user has
        // to press play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(svc.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, MusicActivity.btnPlay.getVisibility());
        MusicActivity.btnPlayPause.performClick();
        assertEquals("a.mp3", playing());
    }
}
