/*
 * Covers the hidden, recent and stream lists reached from the drawer, with their sort, search and
 * row menus and the links they store. Test data goes into the same tables and fake media store the
 * app reads: HiddenVideoDao, RecentVideoDao and StreamVideoDao, plus file and metadata
 * registrations. The tests then start the main screen, open a list through the drawer and wait on
 * the row count. `count` returns -1 while a list has no adapter, which the stream tests use to
 * tell an empty list from an empty adapter. One test checks that each DAO read closes its cursor.
 */
package com.video.onyvid.videolist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.PlayerActivity;
import com.video.onyvid.R;
import com.video.onyvid.WorkerFilter;
import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.database.StreamVideoDao;
import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The hidden, recent and stream lists, with their toolbar actions. */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest extends ListsTestBase {

    private RecyclerView rows() {
        // The shown fragment differs between tests, so it is read only as a Fragment and its list
        // is found by id.
        return this.<androidx.fragment.app.Fragment>shown().getView().findViewById(R.id.video_rv);
    }

    private int count() {
        return rows().getAdapter() == null ? -1 : rows().getAdapter().getItemCount();
    }

    private void query(String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search field exists only while the action view is expanded; false sets the text
        // without submitting it.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    private void search(String query, int rows) throws Exception {
        query(query);
        await(() -> count() == rows);
    }

    private String withDate(String path, String date) {
        // Registers a date for the file's URI with the shadow retriever, for the date sort to
        // read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(new File(path))), MediaMetadataRetriever.METADATA_KEY_DATE, date);
        return path;
    }

    @Test
    @Config(shadows = WorkerFilter.class)
    public void hiddenListShowsExistingFilesAndUnhideMakesTheDeviceListRequery() throws Exception {
        // early is in the media store and late is only a file on disk; both are hidden below.
        String early = withDate(video("Movies/early.mp4", "Movies", 1000, 640, 1000), "20200101T000000.000Z");
        String late = withDate(file("Movies/late.mp4"), "20240101T000000.000Z");
        HiddenVideoDao hidden = new HiddenVideoDao(app);
        hidden.insert(late);
        hidden.insert(early);
        // A hidden path with no file behind it, which the list must leave out, so two rows are
        // expected.
        hidden.insert("/sdcard/missing.mp4");
        // A pattern is saved in advance, so opening the hidden list asks for it, and drawing 0, 4,
        // 8 matches.
        app.getSharedPreferences("video_key_hide", 0).edit().putString("hide_key", "048").apply();
        // A video that is not hidden; it appears only in the device list at the end.
        video("Movies/open.mp4", "Movies", 500, 640, 1000);
        start();
        drawer(R.id.nav_hide_video);
        draw(0, 4, 8);
        yes();
        idle(400);
        await(() -> count() == 2);
        assertEquals("early.mp4", text(row(rows(), 0), R.id.txt_title));

        shadowOf(main).clickMenuItem(R.id.action_sort_date);
        // The date sort puts late first because its metadata date is the later one.
        assertEquals(late, ((HideVideoFragment) shown()).videos.get(0).path);
        // The search ignores case: "EARLY" finds early.mp4.
        search("EARLY", 1);
        // The full list comes back on the main thread, not from the filter's worker.
        query("");
        // Real time passes but the looper does not run, so the full list posted to the main thread
        // has not arrived yet and the count is still 1.
        Thread.sleep(100);
        assertEquals(1, count());
        // Once `await` runs the looper, the posted full list arrives.
        search("", 2);

        menu(rows(), 0, 0);
        assertEquals(late, next().getStringExtra("file"));
        menu(rows(), 0, 1);
        assertEquals("Movies", next().getStringExtra("folder"));
        // Item 3 shares; the started intent is a chooser.
        menu(rows(), 0, 3);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        // Row 1 is early after the date sort; unhiding removes it from the list and from the
        // table.
        assertEquals("Unhide", menu(rows(), 1, 2));
        assertEquals(1, count());
        assertFalse(hidden.getAll().contains(early));

        drawer(R.id.nav_video);
        // The device list shows both store videos again, including the unhidden early.mp4.
        await(() -> ((VideoListFragment) shown()).videos != null && ((VideoListFragment) shown()).videos.size() == 2);
        // The reload counter is 0 again after the device list has reloaded.
        assertEquals(0, AndroidUtils.reloadDeviceList);
    }

    @Test
    public void anUnreadableHiddenOrRecentFileIsStillListed() throws Exception {
        String bad = file("Movies/bad.mp4");
        // Reading this file's metadata throws, so the list must still show it without its details.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(new File(bad))), new IllegalArgumentException());
        new HiddenVideoDao(app).insert(bad);
        played(file("Movies/good.mp4"));
        played(bad);
        app.getSharedPreferences("video_key_hide", 0).edit().putString("hide_key", "048").apply();
        start();
        drawer(R.id.nav_hide_video);
        draw(0, 4, 8);
        yes();
        await(() -> count() == 1);
        assertEquals("bad.mp4", text(row(rows(), 0), R.id.txt_title));
        // The hidden table is emptied so that bad.mp4 is not filtered out of the recent list,
        // where both played files are then expected.
        new HiddenVideoDao(app).database.delete("tb_hide_video", null, null);
        drawer(R.id.nav_recent);
        await(() -> count() == 2);
    }

    @Test
    public void theSavedListsCloseTheCursorsTheyRead() {
        List<Cursor> cursors = new ArrayList<>();
        // Records every cursor the DAOs create, so the test can check afterwards that each one was
        // closed.
        SQLiteDatabase.CursorFactory factory = (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        };
        HiddenVideoDao hidden = new HiddenVideoDao(app);
        RecentVideoDao recent = new RecentVideoDao(app);
        StreamVideoDao stream = new StreamVideoDao(app);
        // All three DAOs are given one database opened with the recording factory, replacing their
        // own.
        hidden.database = recent.database = stream.database = app.openOrCreateDatabase("onyvid001", 0, factory);
        hidden.getAll();
        recent.findByFile("/sdcard/a.mp4");
        recent.getLatest();
        recent.getRecentFiles();
        stream.getAll();
        // Five reads produce five cursors, one each, so none of them bypasses the factory.
        assertEquals(5, cursors.size());
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
    }

    private void played(String path) {
        TrackInfo track = new TrackInfo();
        track.path = path;
        new RecentVideoDao(app).insert(track);
    }

    @Test
    public void recentListShowsPlayedFilesNewestFirstRemovesOneAndClearsAll() throws Exception {
        String older = file("Movies/alpha.mp4");
        String newer = file("Movies/zeta.mp4");
        String secret = file("Movies/secret.mp4");
        // Four plays in this order; the missing path and the hidden secret are left out, so two
        // rows remain.
        for (String path : new String[]{older, "/sdcard/gone.mp4", secret, newer}) played(path);
        new HiddenVideoDao(app).insert(secret);
        start();
        drawer(R.id.nav_recent);
        await(() -> count() == 2);
        // Newest first: zeta was played last.
        assertEquals("zeta.mp4", text(row(rows(), 0), R.id.txt_title));
        View clearAll = main.findViewById(R.id.btn_clear_all);
        assertEquals(View.VISIBLE, clearAll.getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_sort_name);
        // The name sort puts alpha.mp4 before zeta.mp4.
        assertEquals(older, ((RecentVideoFragment) shown()).videos.get(0).path);
        row(rows(), 0).performClick();
        idle(300);
        assertEquals(older, next().getStringExtra("file"));
        search("ZET", 1);
        search("", 2);

        // Item 2 removes the row from the list and its path from the recent table.
        assertEquals("Remove from recent", menu(rows(), 0, 2));
        assertEquals(1, count());
        assertFalse(new RecentVideoDao(app).getRecentFiles().contains(older));

        clearAll.performClick();
        // Clear all asks first; accepting empties the list and the table.
        yes();
        assertEquals(0, count());
        assertEquals(0, new RecentVideoDao(app).getRecentFiles().size());
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    private void loaded(int rows) throws Exception {
        // Waits for the list to be visible as well as for the count, since an empty stream list
        // reports -1, not 0.
        await(() -> rows().getVisibility() == View.VISIBLE && count() == rows);
    }

    private void add(String link) {
        ((StreamVideoFragment) shown()).getView().findViewById(R.id.btn_add_new).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(link);
        yes();
    }

    private List<String> links() {
        List<String> links = new ArrayList<>();
        for (VideoItem item : new StreamVideoDao(app).getAll()) links.add(item.path);
        return links;
    }

    @Test
    public void streamListAddsPlaysShowsEditsDeletesAndSharesLinks() throws Exception {
        start();
        drawer(R.id.nav_stream);
        // No links are saved, so the list has no adapter and the count is -1.
        loaded(-1);
        add("https://b.example.org/live.m3u8");
        loaded(1);
        add("http://a.example.org/clip.mp4");
        loaded(2);
        shadowOf(main).clickMenuItem(R.id.action_sort_name);
        assertEquals("http://a.example.org/clip.mp4", text(row(rows(), 0), R.id.txt_title));
        // A stream row shows "Created" where file rows show the duration.
        assertEquals("Created", text(row(rows(), 0), R.id.txt_duration));

        row(rows(), 0).performClick();
        idle(300);
        Intent play = next();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://a.example.org/clip.mp4", play.getStringExtra("file"));

        menu(rows(), 0, 1);
        Intent detail = next();
        // A link has no file size, so the detail screen gets "Unknown".
        assertEquals("Unknown", detail.getStringExtra("size"));
        // The detail screen's modified value is the same text the row shows in its resolution
        // field.
        assertEquals(text(row(rows(), 0), R.id.txt_resolution), detail.getStringExtra("modified"));

        menu(rows(), 0, 2);
        ((EditText) ((FrameLayout) shadowOf(dialog()).getView()).getChildAt(0)).setText("https://c.example.net/x.mp4");
        yes();
        assertTrue(links().contains("https://c.example.net/x.mp4"));
        assertEquals("https://c.example.net/x.mp4", text(row(rows(), 0), R.id.txt_title));

        menu(rows(), 0, 4);
        // Item 4 shares the link as text inside a chooser.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://c.example.net/x.mp4", send.getStringExtra(Intent.EXTRA_TEXT));

        // Item 3 deletes after the confirm dialog, leaving one link.
        menu(rows(), 0, 3);
        yes();
        assertEquals(1, count());
        assertFalse(links().contains("https://c.example.net/x.mp4"));
    }

    @Test
    public void aStreamLinkNeedsHttpAndADotAndLosesItsSpaces() throws Exception {
        start();
        drawer(R.id.nav_stream);
        loaded(-1);
        // Each is refused: empty, a scheme other than http or https, and a host with no dot.
        for (String bad : new String[]{"", "ftp://files.example.org/a.mp4", "http://localhost"}) {
            add(bad);
            assertEquals("Link not support", ShadowToast.getTextOfLatestToast());
        }
        // Spaces are removed at the ends and also inside the link, so "a b.mp4" becomes "ab.mp4".
        add(" http://example.org/a b.mp4 ");
        assertEquals(1, links().size());
        assertEquals("http://example.org/ab.mp4", links().get(0));
    }
}
