/*
 * Drives TrimActivity through Robolectric on mp4parser-built clips. Each test writes an MP4 of
 * back-to-back timed-text samples to the emulated external storage. It launches the activity with
 * that path, then clicks its buttons or presses back. Saving clicks trim_save and pumps the main
 * looper until a dialog other than the progress dialog is the latest one. The saved path is read
 * from that dialog's message, and the output's length comes from its movie header. Results are
 * read from the finishing activity's "result" extra: 1 after the save dialog's OK, 0 after cancel
 * or back.
 */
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
import com.googlecode.mp4parser.authoring.WrappingTrack;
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
        // 10 samples of 1000 ms each give the 10 s clip, and a null sync table is passed through
        // unchanged.
        return clip(10, 1000, null);
    }

    /** An MP4 of count timed-text samples of ms each, with the given sync samples (or none). */
    private static File clip(int count, long ms, final long[] sync) throws Exception {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < count; i++) {
            // Sample i spans i*ms to i*ms+ms, so the samples touch with no gaps. For example, ms
            // 40 and i 3 span 120 to 160 ms.
            track.getSubs().add(new TextTrackImpl.Line(i * ms, i * ms + ms, "line " + i));
        }
        Movie movie = new Movie();
        // Wrapping the track overrides only getSyncSamples, so the builder is handed exactly the
        // given table.
        movie.addTrack(new WrappingTrack(track) {
            @Override
            public long[] getSyncSamples() {
                return sync;
            }
        });
        // Every call writes the same clip.mp4 and replaces the previous one, so a test that needs
        // one file twice must reuse the returned File.
        File file = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    private static long durationMs(File file) throws Exception {
        try (IsoFile iso = new IsoFile(file.getAbsolutePath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            // The header duration is in timescale units. Multiplying before dividing keeps integer
            // precision. For example, 60000 units at timescale 10000 gives 60000*1000/10000 = 6000
            // ms.
            return header.getDuration() * 1000 / header.getTimescale();
        }
    }

    private static TrimActivity start(File file) {
        Intent intent = new Intent().putExtra("file", file.getAbsolutePath()).putExtra("duration", 10);
        return Robolectric.buildActivity(TrimActivity.class, intent).setup().get();
    }

    private static void assertResult(Activity activity, int result) {
        // RESULT_OK is expected for both save and cancel; only the "result" extra tells them
        // apart. Its default of -1 makes a missing extra fail the check.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(result, shadowOf(activity).getResultIntent().getIntExtra("result", -1));
    }

    /** Saves and waits for the cut to end: the dialog that tells where it went. */
    private static AlertDialog save(TrimActivity activity) throws Exception {
        activity.findViewById(R.id.trim_save).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // Polls for at most 200 rounds of a 25 ms sleep plus a looper idle. The sleep gives time
        // to work done off the main thread, and the idle runs the dialog change it posts.
        for (int i = 0; i < 200 && dialog instanceof ProgressDialog; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestDialog();
        }
        return (AlertDialog) dialog;
    }

    @Test
    public void saveCutsTheRangeIntoOnyVidRegistersItAndCloseReportsIt() throws Exception {
        FakeMediaStore.install();
        TrimActivity activity = start(clip());
        ((SeekBar) activity.findViewById(R.id.trim_start)).setProgress(4000);
        AlertDialog dialog = save(activity);
        String message = shadowOf(dialog).getMessage().toString();
        File folder = new File(Environment.getExternalStorageDirectory(), "OnyVid");
        assertTrue(message, message.startsWith("File saved at " + folder.getAbsolutePath() + "/"));
        // The message text after the prefix is taken as the output file's path.
        File out = new File(message.substring("File saved at ".length()));
        assertEquals(6000, durationMs(out));
        // Querying the fake media store by _data shows the saved file was registered exactly once.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{out.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, 1);
    }

    @Test
    public void aCutFromASyncSampleStartsThere() throws Exception {
        // 25 samples a second, a sync sample each second: 1 s to 3 s holds 50 samples.
        FakeMediaStore.install();
        // Sync sample numbers count from 1, so i*25+1 marks the first sample of each second: 1,
        // 26, 51, and so on. Sample 26 starts at 25*40 = 1000 ms.
        long[] sync = new long[10];
        for (int i = 0; i < sync.length; i++) {
            sync[i] = i * 25 + 1;
        }
        // A start of 1000 ms falls on a sync sample, so the cut begins there and runs to the 3000
        // ms end: 2000 ms.
        TrimActivity activity = start(clip(250, 40, sync));
        ((SeekBar) activity.findViewById(R.id.trim_end)).setProgress(3000);
        ((SeekBar) activity.findViewById(R.id.trim_start)).setProgress(1000);
        String message = shadowOf(save(activity)).getMessage().toString();
        assertEquals(2000, durationMs(new File(message.substring("File saved at ".length()))));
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
        // ASCII text that no MP4 parser can read as boxes.
        File file = new File(Environment.getExternalStorageDirectory(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a video at all".getBytes("US-ASCII"));
        }
        // The toast is raised while the activity is set up; no click is needed.
        start(file);
        assertEquals("Not supported file...", ShadowToast.getTextOfLatestToast());
    }
}
