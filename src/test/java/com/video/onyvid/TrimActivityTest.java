package com.video.onyvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The trim screen as the device list's Trim opens it: save a cut, cancel, back, a bad file. */
@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {

    /** A 10 s MP4 holding one timed-text track, one sample a second. */
    private static File clip() throws Exception {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < 10; i++) {
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, i * 1000L + 1000, "line " + i));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        File file = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    private static long durationMs(File file) throws Exception {
        try (IsoFile iso = new IsoFile(file.getAbsolutePath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            return header.getDuration() * 1000 / header.getTimescale();
        }
    }

    private static TrimActivity start(File file) {
        Intent intent = new Intent().putExtra("file", file.getAbsolutePath()).putExtra("duration", 10);
        return Robolectric.buildActivity(TrimActivity.class, intent).setup().get();
    }

    private static void assertResult(Activity activity, int result) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(result, shadowOf(activity).getResultIntent().getIntExtra("result", -1));
    }

    @Test
    public void saveCutsTheRangeIntoOnyVidRegistersItAndCloseReportsIt() throws Exception {
        FakeMediaStore.install();
        TrimActivity activity = start(clip());
        ((SeekBar) activity.findViewById(R.id.trim_start)).setProgress(4000);
        activity.findViewById(R.id.trim_save).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < 200 && dialog instanceof ProgressDialog; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestDialog();
        }
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        File folder = new File(Environment.getExternalStorageDirectory(), "OnyVid");
        assertTrue(message, message.startsWith("File saved at " + folder.getAbsolutePath() + "/"));
        File out = new File(message.substring("File saved at ".length()));
        assertEquals(6000, durationMs(out));
        try (Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{out.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, 1);
    }

    @Test
    public void cancelAndBackReturnNothingSaved() throws Exception {
        File file = clip();
        TrimActivity activity = start(file);
        activity.findViewById(R.id.trim_cancel).performClick();
        assertResult(activity, 0);
        activity = start(file);
        activity.onBackPressed();
        assertResult(activity, 0);
    }

    @Test
    public void unreadableFileToastsNotSupported() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a video at all".getBytes("US-ASCII"));
        }
        start(file);
        assertEquals("Not supported file...", ShadowToast.getTextOfLatestToast());
    }
}
