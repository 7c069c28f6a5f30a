/*
 * Exercises the device video list in MainActivity: its rows, its folder chips and every action in
 * a row's popup menu. Each test inserts rows into the fake media store through `video`, starts the
 * main screen and waits until the RecyclerView holds the expected number of children. The tests
 * then act through the shared helpers, such as `chip`, `menu`, `dialog` and `yes`, and check the
 * started intents, the files on disk, the store rows and the list contents. Loading runs off the
 * main thread, so waits use `await` rather than a single idle.
 */
package com.video.onyvid.videolist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.PlayerActivity;
import com.video.onyvid.R;
import com.video.onyvid.TrimActivity;
import com.video.onyvid.VideoDetailActivity;
import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The device list and its row menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends ListsTestBase {

    private VideoListFragment list() {
        // The element type comes from the return type, so the current fragment is cast to
        // VideoListFragment here.
        return shown();
    }

    private RecyclerView rows() {
        return list().videoRv;
    }

    private void startWith(int count) throws Exception {
        start();
        // Both conditions are needed: the adapter is set once loading ends, but the children exist
        // only after layout.
        await(() -> list().videoAdapter != null && rows().getChildCount() == count);
    }

    private RecyclerView chips() {
        return list().getView().findViewById(R.id.hmenu_rv);
    }

    private void chip(String label) throws Exception {
        RecyclerView chips = chips();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Labels are matched exactly, so a folder chip must be asked for by its upper-case
            // label; the idle lets the filter's posted work finish.
            if (text(chips.getChildAt(i), R.id.txt_folder).equals(label)) chips.getChildAt(i).performClick();
        }
        idle(600);
    }

    @Test
    public void rowsShowNameDurationSizeAndFolderChipsFilterThenTapPlaysTheShownList() throws Exception {
        String alpha = video("Movies/alpha.mp4", "Movies", 1000, 640, 61000);
        video("DCIM/beta.mp4", "Camera", 2000, null, 3725000);
        startWith(2);
        // beta has the later taken time (2000 against 1000), so it comes first.
        assertEquals("beta.mp4", text(row(rows(), 0), R.id.txt_title));
        // 3725000 ms is 1 h 2 min 5 s, shown with two digits each.
        assertEquals("01:02:05", text(row(rows(), 0), R.id.txt_duration));
        // beta was stored with no width or height, so its resolution is unknown; alpha's 640 with
        // the helper's height 360 gives "640x360".
        assertEquals("unknown", text(row(rows(), 0), R.id.txt_resolution));
        assertEquals("640x360", text(row(rows(), 1), R.id.txt_resolution));
        assertNotNull(((ImageView) row(rows(), 1).findViewById(R.id.image_view)).getDrawable());
        assertEquals("ALL VIDEO", text(chips().getChildAt(0), R.id.txt_folder));
        // One chip for all videos plus one per folder: "ALL VIDEO", then the Movies and Camera
        // folders.
        assertEquals(3, chips().getChildCount());

        chip("MOVIES");
        await(() -> list().videos.size() == 1 && rows().getChildCount() == 1);
        assertEquals("alpha.mp4", text(row(rows(), 0), R.id.txt_title));
        row(rows(), 0).performClick();
        idle(300);
        Intent play = next();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(alpha, play.getStringExtra("file"));
        // The player gets the very list object that was shown, so it plays through the filtered
        // items only.
        assertSame(list().videos, AndroidUtils.videoItems);

        chip("ALL VIDEO");
        await(() -> rows().getChildCount() == 2);
    }

    @Test
    public void menuPlayDetailShareAndTrimReachTheirScreens() throws Exception {
        String clip = video("Movies/clip.mp4", "Movies", 2000, 640, 61000);
        // A file without an extension and a 500 ms duration, used below as the row that the
        // trimmer refuses.
        video("Movies/raw", "Movies", 1000, 640, 500);
        startWith(2);
        assertEquals("Play", menu(rows(), 0, 0));
        // `menu` returns the item title; the Play item starts the player with the first row's
        // file.
        assertEquals(clip, next().getStringExtra("file"));

        menu(rows(), 0, 1);
        Intent detail = next();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(clip, detail.getStringExtra("file"));
        assertEquals("Movies", detail.getStringExtra("folder"));

        menu(rows(), 0, 6);
        // The share item starts a chooser; the actual send intent is carried inside it as its
        // extra.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // 1024 is the size the helper writes, so the content URI resolves to the shared file
        // itself.
        assertEquals(1024, app.getContentResolver().openInputStream(stream).available());

        menu(rows(), 0, 5);
        Intent trim = next();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(clip, trim.getStringExtra("file"));
        // The trimmer receives the duration in whole seconds: 61000 ms becomes 61.
        assertEquals(61, trim.getIntExtra("duration", 0));

        menu(rows(), 1, 5);
        // For the second row no screen starts; an error dialog opens instead.
        assertNull(next());
        assertEquals("Error", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void hideAsksForAPatternFirstThenHidesAtOnce() throws Exception {
        String first = video("Movies/first.mp4", "Movies", 2000, 640, 1000);
        String second = video("Movies/second.mp4", "Movies", 1000, 640, 1000);
        startWith(2);
        assertEquals("Hide", menu(rows(), 0, 2));
        // With no pattern saved yet, hiding first asks for one, and the confirm button stays off
        // until one is drawn.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        draw(0, 1, 2);
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        yes();
        // The pattern is stored as the dot indices in the order they were drawn.
        assertEquals("012", app.getSharedPreferences("video_key_hide", 0).getString("hide_key", null));
        await(() -> list().videos.size() == 1 && rows().getChildCount() == 1);
        assertEquals(second, list().videos.get(0).path);

        menu(rows(), 0, 2);
        idle(300);
        // With a pattern now saved, the second hide goes straight through without a dialog, so
        // both paths are in the hidden table.
        assertTrue(new HiddenVideoDao(app).getAll().containsAll(java.util.Arrays.asList(first, second)));
    }

    private int storeRows(String path) {
        // Counts the media store rows whose data column equals the path, so a removed row counts 0
        // and a renamed one 1.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void deleteInAFolderRemovesFileStoreRowAndRowAlsoFromAllVideos() throws Exception {
        String gone = video("Movies/gone.mp4", "Movies", 2000, 640, 1000);
        video("DCIM/kept.mp4", "Camera", 1000, 640, 1000);
        startWith(2);
        chip("MOVIES");
        await(() -> list().videos.size() == 1 && rows().getChildCount() == 1);
        // Item 3 deletes, after the confirm dialog that `yes` accepts.
        menu(rows(), 0, 3);
        yes();
        assertFalse(new File(gone).exists());
        assertEquals(0, storeRows(gone));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The folder view is empty now; switching back to all videos then shows only the kept
        // file, which shows the row also left the full list.
        assertEquals(0, list().videoAdapter.getItemCount());
        chip("ALL VIDEO");
        assertEquals(1, rows().getChildCount());
        assertEquals("kept.mp4", text(row(rows(), 0), R.id.txt_title));
    }

    private void rename(String typed) {
        // Item 4 opens a rename dialog whose view is the text field itself.
        menu(rows(), 0, 4);
        EditText field = (EditText) shadowOf(dialog()).getView();
        field.setText(typed);
        yes();
        idle(100);
    }

    @Test
    public void renameStripsDotsKeepsTheExtensionAndAnUnchangedNameDoesNothing() throws Exception {
        String old = video("Movies/my.clip.mp4", "Movies", 1000, 640, 1000);
        startWith(1);
        // Dots in the typed name are removed and the old extension is put back: "new.na.me"
        // becomes "newname.mp4".
        rename("new.na.me");
        String renamed = new File(new File(old).getParent(), "newname.mp4").getAbsolutePath();
        assertTrue(new File(renamed).exists());
        assertFalse(new File(old).exists());
        assertEquals(1, storeRows(renamed));
        assertEquals("newname.mp4", text(row(rows(), 0), R.id.txt_title));
        assertEquals(renamed, list().videos.get(0).path);

        int toasts = ShadowToast.shownToastCount();
        rename("newname");
        // Typing the current base name changes nothing, so no toast appears and the file stays.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(new File(renamed).exists());
    }

    @Test
    public void renameOntoAnotherVideosNameKeepsBothFiles() throws Exception {
        String mine = video("Movies/mine.mp4", "Movies", 2000, 640, 1000);
        String theirs = video("Movies/theirs.mp4", "Movies", 1000, 640, 1000);
        startWith(2);
        // "theirs.mp4" already exists in the folder, so the rename fails, both files stay and the
        // row keeps its old path.
        rename("theirs");
        assertTrue(new File(mine).exists());
        assertTrue(new File(theirs).exists());
        assertEquals(mine, list().videos.get(0).path);
        assertEquals("Failed rename file", ShadowToast.getTextOfLatestToast());
    }
}
